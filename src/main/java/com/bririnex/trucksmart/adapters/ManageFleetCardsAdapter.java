/*
 * Lists saved fleet cards for management, with edit, make-default and delete actions on each row
 * reported through OnItemClickListener. A default card shows the default-card title and hides the
 * make-default action. A non-default card shows that action, and one non-default row also shows
 * the "other cards" header. Whether a default card exists is judged only from the card at index 0,
 * so the header lands at position 1 after a default card and at position 0 otherwise. Each action
 * button disables itself for 3 seconds after a click.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.FleetCards;

import java.util.ArrayList;

public class ManageFleetCardsAdapter extends RecyclerView.Adapter<ManageFleetCardsAdapter.MyViewHolder> {
    Context context;
    ArrayList<FleetCards> fleetCardList;
    ManageFleetCardsAdapter.OnItemClickListener itemClickListener;
    private FleetCards fleetCard;
    /**
     * Set during a bind when index 0 is a default card, and never set back to false afterwards.
     */
    private boolean isDefaultCardPresent =false;


    public ManageFleetCardsAdapter(Context context, ArrayList<FleetCards> fleetCardList, ManageFleetCardsAdapter.OnItemClickListener itemClickListener) {
        this.context = context;
        this.fleetCardList = fleetCardList;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ManageFleetCardsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(context).inflate(R.layout.manage_fleet_cards_item, parent, false);
        return new MyViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ManageFleetCardsAdapter.MyViewHolder holder, int position) {

        // Runs on every bind; no bind happens for an empty list, because getItemCount is then 0.
        if(fleetCardList.get(0).isDefault()){
            isDefaultCardPresent =true;
        }

        FleetCards item = fleetCardList.get(position);
        // Hidden first so a recycled holder that showed the header does not keep it.
        holder.otherCard.setVisibility(View.GONE);

        if(item.isDefault()){
            holder.cardTitle.setVisibility(View.VISIBLE);
            holder.makeCardDefault.setVisibility(View.GONE);
        }
        else{
            if(isDefaultCardPresent){
                if(position == 1){
                    // Adds 90 pixels of top padding above the header text.
                    holder.otherCard.setPadding(0,90,0,0);
                    holder.otherCard.setVisibility(View.VISIBLE);
                }
            }
            else{
                if(position == 0){
                    holder.otherCard.setPadding(0,90,0,0);
                    holder.otherCard.setVisibility(View.VISIBLE);

                }
            }
            holder.cardTitle.setVisibility(View.GONE);
            holder.makeCardDefault.setVisibility(View.VISIBLE);
        }

        // A nickname that is null, empty or the literal text "null" falls back to the ending_txt
        // string, a space and the last four digits.
        if(item.getFriendlyName()!=null && !item.getFriendlyName().isEmpty() && !item.getFriendlyName().equalsIgnoreCase("null"))
        {
            holder.cardName.setText(item.getFriendlyName());
        }
        else{
            holder.cardName.setText(context.getString(R.string.ending_txt) + " " + item.getLastFour());
        }
        holder.bind(item, itemClickListener);
    }


    @Override
    public int getItemCount() {
        return fleetCardList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView cardName,editCard,makeCardDefault,cardTitle,otherCard;
        ImageButton deleteCard;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            cardTitle = itemView.findViewById(R.id.tv_your_default_card);
            cardName = itemView.findViewById(R.id.tr_main_card_name);
            editCard = itemView.findViewById(R.id.tv_edit_option);
            makeCardDefault = itemView.findViewById(R.id.tv_make_this_default_option);
            deleteCard = itemView.findViewById(R.id.tr_remove_card_symbol);
            otherCard = itemView.findViewById(R.id.tv_your_other_card);
        }

        public void bind(final FleetCards fleetCard, final ManageFleetCardsAdapter.OnItemClickListener itemClickListener) {
            editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled before the listener runs and re-enabled 3000 ms later
                    // through a Handler, so repeated taps within that window are ignored.
                    editCard.setEnabled(false);
                    itemClickListener.onEditClick(fleetCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editCard.setEnabled(true);
                        }
                    }, 3000);
                }
            });

            // Uses the same 3-second lockout as the edit action.
            makeCardDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeCardDefault.setEnabled(false);
                    itemClickListener.onMakeDefaultClick(fleetCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            makeCardDefault.setEnabled(true);
                        }
                    }, 3000);
                }
            });

            // Uses the same 3-second lockout, which keeps the delete callback from firing twice
            // for a quick double tap.
            deleteCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteCard.setEnabled(false);
                    itemClickListener.deleteThisCard(fleetCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteCard.setEnabled(true);
                        }
                    }, 3000);
                }
            });
        }

    }


    public interface OnItemClickListener {
        void onEditClick(FleetCards fleetCard);

        void onMakeDefaultClick(FleetCards fleetCard);

        void deleteThisCard(FleetCards fleetCard);
    }
}
