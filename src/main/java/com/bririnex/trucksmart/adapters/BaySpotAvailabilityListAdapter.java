/*
 * Lists parking availability, one row per BaySpotAvailability, showing its time and number of free
 * spaces. An empty list still yields one row with blank text rather than an empty list view. Rows
 * reuse a ViewHolder stored in the view's tag.
 */
package com.bririnex.trucksmart.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.BaySpotAvailability;

import java.util.List;

public class BaySpotAvailabilityListAdapter extends BaseAdapter {
   private Activity activity;
	private List<BaySpotAvailability> myBayList;

	public BaySpotAvailabilityListAdapter(Activity activity, List<BaySpotAvailability> myBayList) {
		this.activity = activity;
		this.myBayList = myBayList;
	}

	@Override
	public int getCount() {
		if(myBayList.isEmpty()){
			// Reporting one row for an empty list keeps a single blank row on screen; getView
			// fills it with empty strings.
			return 1;
		}else{
			return myBayList.size();
		}
	}

	@Override
	public Object getItem(int i) {
		return myBayList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// For an empty list, the position is returned without calling getItem, which would index
		// an empty list. Otherwise indexOf returns the first equal element's index, which matches
		// the position when the items are distinct.
		return myBayList.isEmpty() ? i : myBayList.indexOf(getItem(i));
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem_parking_availability, null);
			holder = new ViewHolder();

			holder.timeValue = (TextView) convertView
					.findViewById(R.id.time_value);
			holder.slotsAvail = (TextView) convertView
					.findViewById(R.id.spaces_value);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This is the blank placeholder row produced by the count of 1 for an empty list.
		if(myBayList.size() <= 0) {
			holder.timeValue.setText("");
			holder.slotsAvail.setText("");
		}else{
			BaySpotAvailability bsa = myBayList.get(i);
			holder.timeValue.setText(bsa.getTime());
			// Concatenating with "" turns the numeric space count into text; for example, 12 shows
			// as "12".
			holder.slotsAvail.setText(bsa.getSpaces()+"");

		}
		return convertView;
	}

	public static class ViewHolder
	{
		TextView timeValue;
		TextView slotsAvail;
	}
}
