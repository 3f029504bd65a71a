/*
 * Shows the saved payment cards as a sectioned list. Row 0 always holds the default card under the
 * default-card heading, or a "no default" message when defaultCard is null. Rows 1 to n show
 * list_otherPayments[row - 1], and only row 1 carries the otherCardsHeading header. Each row's
 * remove button opens a confirmation dialog. Confirming calls settingsNewActivity.removeCard with
 * the row position, this adapter and settings, so the caller must assign settingsNewActivity
 * before a removal is confirmed.
 */
package com.bririnex.trucksmart.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.model.Payment;
import com.bririnex.trucksmart.util.Settings;

import java.util.ArrayList;

public class CreditCardAdapter extends BaseAdapter {


	private String otherCardsHeading;

	private static final int SECTIONED_STATE = 1;
	private static final int REGULAR_STATE = 2;
	private int[] rowStates;

	private Context context;
	public ArrayList<Payment> list_otherPayments;
	public SettingsFragment settingsNewActivity;

	public Payment defaultCard;

	private Settings settings;

	public static class ViewHolder {
		TextView header, cardNumber, paymentType;
		Button btnRemove;
	}

	public CreditCardAdapter(Context context, Payment defaultCard,
	                         ArrayList<Payment> list_otherPayments, String otherCardsHeading, Settings settings) {
		this.context = context;
		this.defaultCard = defaultCard;
		this.list_otherPayments = list_otherPayments;
		this.otherCardsHeading = otherCardsHeading;
		this.settings = settings;
	}

	@Override
	public int getCount() {
		// One extra row for the default card, shown even when there is none, so an empty
		// list_otherPayments still yields one row.
		return list_otherPayments.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return list_otherPayments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CreditCardAdapter.ViewHolder holder = null;
		// Tracks whether this row shows a section header. Only row 0 and row 1 keep it true; every
		// later card row hides the header.
		boolean sectionedState = true;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_row_card, null);
			holder = new CreditCardAdapter.ViewHolder();

			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.cardNumber = (TextView) convertView.findViewById(R.id.card_number_value);
			holder.paymentType = (TextView) convertView.findViewById(R.id.payment_type_value);
			holder.btnRemove = (Button) convertView.findViewById(R.id.remove_button);

			convertView.setTag(holder);
		} else {
			holder = (CreditCardAdapter.ViewHolder) convertView.getTag();
		}
		// Reset because a recycled row may have hidden the payment type or the remove button.
		holder.paymentType.setVisibility(View.VISIBLE);
		holder.btnRemove.setVisibility(View.VISIBLE);
		holder.btnRemove.setEnabled(true);
		if(position == 0){
			holder.header.setText(context.getResources().getString(R.string.default_card_heading));
			// With no default card, the type and remove button are hidden and disabled, leaving
			// only the message.
			if(defaultCard == null){
				holder.paymentType.setVisibility(View.GONE);
				holder.cardNumber.setText(context.getResources().getString(R.string.no_default_available_msg));
				holder.btnRemove.setVisibility(View.GONE);
				holder.btnRemove.setEnabled(false);
			} else {
				holder.paymentType.setText(defaultCard.getPaymentType());
				holder.cardNumber.setText(Payment.getTokenFormatted(defaultCard.getCardNumber()));
			}
		}else if (list_otherPayments.size() != 0 && position <= list_otherPayments.size()) {
			if(position == 1){
				holder.header.setText(otherCardsHeading);
			}else{
				sectionedState = false;
			}
			Payment p = list_otherPayments.get(position-1);
			holder.paymentType.setText(p.getPaymentType());
			holder.cardNumber.setText(Payment.getTokenFormatted(p.getCardNumber()));
		}else {
			sectionedState = false;
		}
		if (!sectionedState) {
			holder.header.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.VISIBLE);
		}

		// The listener is set again on every bind so that a recycled view's button acts on the row
		// it now shows. The position it passes counts the default row, so 0 is the default card
		// and n is list_otherPayments[n-1].
		holder.btnRemove.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDeleteCardConfirmDialog(position);
			}
		});

		return convertView;

	}
	/**
	 * The dialog's yes button dismisses it and then delegates removal to the fragment; no closes
	 * it with no other effect.
	 */
	private void showDeleteCardConfirmDialog(final int position){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getResources().getString(R.string.reserve_it));
		alert.setMessage(context.getResources().getString(R.string.remove_confirm_msg));

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				settingsNewActivity.removeCard(position, CreditCardAdapter.this, settings);
			}


		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}
}
