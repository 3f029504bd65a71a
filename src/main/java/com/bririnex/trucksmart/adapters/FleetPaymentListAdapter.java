/*
 * Shows fleet payment cards in a RecyclerView and highlights the one the user picks.
 * onBindViewHolder fills each row with a nickname and a "type, ending text, last four" line. It
 * paints the row yellow when its position equals itemSelected and site blue otherwise. Every bound
 * row container is collected in rlItem, so a tap can reset all of them to blue, highlight the
 * tapped row and report its position and card to the OnItemClickListener. setFleetCardList swaps
 * the backing list without notifying, so the caller must trigger a refresh.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.FleetCards;

import java.util.ArrayList;
import java.util.List;

public class FleetPaymentListAdapter extends RecyclerView.Adapter<FleetPaymentListAdapter.MyViewHolder> {

    Context context;
    List<FleetCards> fields;
    /**
     * Holds whichever card onBindViewHolder bound most recently.
     */
    FleetCards item;
    /**
     * Row containers seen by onBindViewHolder; the click handler recolors all of them blue so a
     * previously highlighted row loses its highlight without a rebind.
     */
    List<RelativeLayout> rlItem = new ArrayList<>();
    /**
     * Position drawn highlighted on bind. It defaults to 0, so the first row is highlighted until
     * giveItemClicked changes it, and -1 turns the highlight off for every row.
     */
    int itemSelected;



    FleetPaymentListAdapter.OnItemClickListener itemClickListener;


    public FleetPaymentListAdapter(Context context, List<FleetCards> fields, FleetPaymentListAdapter.OnItemClickListener itemClickListener) {
        this.context = context;
        this.fields = fields;
        this.itemClickListener = itemClickListener;

    }

    @NonNull
    @Override
    public FleetPaymentListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(context).inflate(R.layout.list_item_pumpsmart_payment_cards, parent, false);

        return new MyViewHolder(listItem);
    }


    /**
     * Only records the position; rows already on screen keep their colors until they are bound
     * again.
     */
    public void giveItemClicked(int position){
        itemSelected = position;
    }

    /**
     * getItemCount reports 0 while the list is null.
     */
    public void setFleetCardList(List<FleetCards> fleetCardList) {
        this.fields = fleetCardList;
    }

    @Override
    public void onBindViewHolder(@NonNull FleetPaymentListAdapter.MyViewHolder holder, int position) {
        // Registered here so the click handler in MyViewHolder.bind can reach every row container
        // bound so far.
        rlItem.add(holder.selectedCard);



        // A nickname that is null, empty or the literal text "null" in any letter case falls back
        // to the n_a string.
        if(fields.get(position).getFriendlyName()!=null && !fields.get(position).getFriendlyName().isEmpty() && !fields.get(position).getFriendlyName().equalsIgnoreCase("null"))
        {
            holder.cardNickName.setText(fields.get(position).getFriendlyName());
        }
        else{
            holder.cardNickName.setText(context.getString(R.string.n_a));
        }

        // The payment type description, the ending_txt string and the last four digits are joined
        // by single spaces.
        holder.cardNameAndLastFour.setText(fields.get(position).getPaymentTypeDescription()+ " " + context.getString(R.string.ending_txt)+ " " + fields.get(position).getLastFour());
        item = fields.get(position);
        holder.bind(fields.get(position), itemClickListener,position);

        // Both branches set a background, so a recycled view never keeps the highlight of the row
        // it showed before.
        if(position!=-1 && itemSelected !=-1 && position ==itemSelected){
            holder.selectedCard.setBackground(context.getResources().getDrawable(R.drawable.yellow_selector_recycle_first_item));
        }
        else{
            holder.selectedCard.setBackgroundColor(context.getResources().getColor(R.color.color_site_blue));
        }

    }

    @Override
    public int getItemCount() {
        return (fields == null) ? 0 : fields.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView cardNickName,cardType,cardNameAndLastFour;
        public RelativeLayout selectedCard;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            cardNickName = itemView.findViewById(R.id.main_card);
            cardType= itemView.findViewById(R.id.fleet_txt);
            cardNameAndLastFour = itemView.findViewById(R.id.card_name_lastfour);
            selectedCard = itemView.findViewById(R.id.rl_card_selected);

        }

        /**
         * position is captured at bind time, so the listener receives the index the row had when
         * it was last bound.
         */
        public void bind(final FleetCards fleetCards, final FleetPaymentListAdapter.OnItemClickListener itemClickListener, int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every known row before highlighting this one, which leaves a single
                    // yellow row without a rebind. itemSelected is not changed here.
                    for(RelativeLayout rl: rlItem){
                        rl.setBackgroundColor(context.getResources().getColor(R.color.color_site_blue));
                    }
                    selectedCard.setBackground(context.getResources().getDrawable(R.drawable.yellow_selector_recycle_first_item));
                    itemClickListener.onItemCLick(position, fleetCards);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemCLick(int position, FleetCards fleetCard);

    }

}
