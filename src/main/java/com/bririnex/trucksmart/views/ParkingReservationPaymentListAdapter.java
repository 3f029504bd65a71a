/*
 * Fills a list of payment choices for a reservation: row 0 is the default card, or a message when
 * none is set, and each later row is one of the other payments in list order. getView reuses rows
 * through a ViewHolder, resets shared views on every call, and shows a group heading only on the
 * first row of each group. Points and credits rows show the totals given to the constructor in
 * place of a card number.
 */
package com.bririnex.trucksmart.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.util.Settings;

import java.util.ArrayList;

public class ParkingReservationPaymentListAdapter extends BaseAdapter {

	/**
	 * Point and credit totals are formatted with Settings.getNumberFormat and shown on the points
	 * and credits rows.
	 */
	private int pointsTotalCost;
	private int creditsTotalCost;
    public ArrayList<Payment> list_otherPayments;
    private Context context;

    /**
     * May be null, in which case row 0 shows the no-default message.
     */
    public Payment defaultCard;

	public ParkingReservationPaymentListAdapter(Context context, Payment defaultCard, ArrayList<Payment> otherPayments, int pointsTotalCost, int creditsTotalCost) {
		this.context = context;
		this.defaultCard = defaultCard;
		this.list_otherPayments = otherPayments;
		this.pointsTotalCost = pointsTotalCost;
		this.creditsTotalCost = creditsTotalCost;
	}
	
	public int getCount() {
        // One more than the list size, because row 0 always exists for the default card, even when
        // defaultCard is null.
        return this.list_otherPayments.size()+1;
    }

    public Object getItem(int position) {
        // Later rows are shifted by one, so position 3 reads list index 2.
        return position == 0 ? this.defaultCard : this.list_otherPayments.get(position - 1);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row is not searched with
     * findViewById again.
     */
    public static class ViewHolder {
        TextView header;
        TextView cardNumber;
        TextView paymentType;
        Button btnRemove;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Payment currentPayment = null;
        Payment previousPayment;
        boolean activateHeading  = false;

        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_row_card, null);

            holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.cardNumber = (TextView) convertView.findViewById(R.id.card_number_value);
            holder.paymentType = (TextView) convertView.findViewById(R.id.payment_type_value);
            holder.btnRemove = (Button) convertView.findViewById(R.id.remove_button);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may keep the visibility it had at another position, so these views are
        // reset first; nothing in this adapter shows the remove button again.
        holder.paymentType.setVisibility(View.VISIBLE);
        holder.btnRemove.setVisibility(View.GONE);
        holder.btnRemove.setEnabled(false);

        if(position == 0) {
            //Default Card
            holder.header.setText(this.context.getResources().getString(R.string.default_card_heading));
            if(this.defaultCard == null) {
                //Show no card message
                holder.paymentType.setVisibility(View.GONE);
                holder.cardNumber.setText(this.context.getResources().getString(R.string.no_default_available_msg));
                holder.btnRemove.setVisibility(View.GONE);
                holder.btnRemove.setEnabled(false);
            } else {
                holder.paymentType.setText(this.defaultCard.getPaymentType());
                holder.cardNumber.setText(Payment.getTokenFormatted(this.defaultCard.getCardNumber()));
            }
            activateHeading = true;
        } else if(list_otherPayments.size()!=0 && position <= list_otherPayments.size()) {
            //Other cards
            currentPayment = this.list_otherPayments.get(position-1);
            // Index position-1 is valid because of the size check just above.
            holder.paymentType.setText(currentPayment.getPaymentType());

            // A points or credits row gets the other-methods heading only when it is first in the
            // list or follows an entry that is neither. For entries card, points, credits, the
            // heading appears on points but not on credits.
            if(currentPayment.isPoints() || currentPayment.isCredits()) {
                previousPayment = null;
                if(position-2 >= 0)
                    previousPayment = this.list_otherPayments.get(position-2);
                if(previousPayment == null || !(previousPayment.isPoints() || previousPayment.isCredits() )) {
                    holder.header.setText(this.context.getResources().getString(R.string.other_methods_heading));
                    activateHeading = true;
                } else {
                    activateHeading = false;
                }
            } else {
                // Position 1 is the first entry of the other list, so the other-card heading can
                // only appear there.
                if(position == 1) {
                    holder.header.setText(this.context.getResources().getString(R.string.other_card_reservation_heading));
                    activateHeading = true;
                } else {
                    activateHeading = false;
                }
            }

            if(currentPayment.isPoints()) {
                holder.cardNumber.setText(this.context.getResources().getString(R.string.x_points, Settings.getNumberFormat(pointsTotalCost)));
            } else if(currentPayment.isCredits()) {
                holder.cardNumber.setText(this.context.getResources().getString(R.string.x_credits, Settings.getNumberFormat(creditsTotalCost)));
            } else {
                holder.cardNumber.setText(Payment.getTokenFormatted(currentPayment.getCardNumber()));
            }

        }

        // The heading is hidden on any row that did not set activateHeading, which also covers
        // recycled rows that showed a heading before.
        if(!activateHeading) {
            holder.header.setVisibility(View.GONE);
        } else {
            holder.header.setVisibility(View.VISIBLE);
        }

        return convertView;

    }
}
