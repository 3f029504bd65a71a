/*
 * Shows a list of parking reservations, one row per reservation, with its confirmation number,
 * location, start and end dates, wide-load flag, parking type and cost. getView inflates a row
 * once and keeps its text views in a ViewHolder stored as the view's tag, so a recycled row is
 * filled again without new findViewById lookups. When the list is empty, the adapter still reports
 * one row, which shows an empty confirmation number.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.Reservation;
import com.bririnex.trucksmart.util.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReservationListAdapter extends BaseAdapter {

    /**
     * The reservations shown; getCount and getView read this list on each call, so changes to it
     * show after the list is redrawn.
     */
    private List<Reservation> data;
    private Context activity;

    public ReservationListAdapter(Context context, List<Reservation> data) {
        this.activity = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // An empty list still counts as one row, so the list view draws one placeholder row and
        // never shows nothing.
        return data.isEmpty() ? 1 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Reservation at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder = null;
        // A null convertView means no row can be reused, so one is inflated and its views are
        // looked up once and kept in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listitem_reservations, null);
            holder = new ViewHolder();
            holder.confirmationNumber = (TextView) vi.findViewById(R.id.confirmation_number_value);
            holder.location = (TextView) vi.findViewById(R.id.location_value);
            holder.fromTime = (TextView) vi.findViewById(R.id.from_time_value);
            holder.toTime = (TextView) vi.findViewById(R.id.to_time_value);
            holder.wideLoad = (TextView) vi.findViewById(R.id.wide_load_value);
            holder.cost = (TextView) vi.findViewById(R.id.cost_value);
            holder.parkingType = (TextView) vi.findViewById(R.id.parkingtype_value);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // This branch handles the single placeholder row that getCount reports for an empty list;
        // only the confirmation number is cleared.
        if (data.size() <= 0) {
            holder.confirmationNumber.setText("");
        } else {
            Reservation reservation = data.get(position);
            holder.confirmationNumber.setText(reservation.getConfirmationNumber());
            holder.location.setText(String.format(activity.getString(R.string.full_location_format), reservation.getLocation(), reservation.getCity(), reservation.getState()));
            // HEADER, FROM
            Calendar cal = Calendar.getInstance();
            // The start time is held as epoch milliseconds, and Calendar turns it into local date
            // fields.
            cal.setTimeInMillis(Long.valueOf(reservation.getFromTime()));
            // Calendar.MONTH counts from zero, so one is added: a January date gives 0 and is
            // shown as 1.
            holder.fromTime.setText(String.format(activity.getString(R.string.parking_from_format), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR), cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())));
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTimeInMillis(Long.valueOf(reservation.getToTime()));
            holder.toTime.setText(String.format(activity.getString(R.string.parking_to_format), toCalendar.get(Calendar.MONTH) + 1, toCalendar.get(Calendar.DAY_OF_MONTH), toCalendar.get(Calendar.YEAR), toCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())));

            holder.wideLoad.setText(reservation.isWideLoad() ? "Yes" : "No");
            holder.parkingType.setText(reservation.getParkingType());
            // The cost is shown in points, then credits, and otherwise as a currency amount from
            // the total, depending on how the reservation was paid.
            if (reservation.getPayment().isPoints())
                holder.cost.setText(activity.getResources().getString(R.string.x_points, Settings.getNumberFormat(reservation.getPointsTotal())));
            else if (reservation.getPayment().isCredits())
                holder.cost.setText(activity.getResources().getString(R.string.x_credits, Settings.getNumberFormat(reservation.getCreditsTotal())));
            else holder.cost.setText(Settings.getCurrencyFormat(Double.valueOf(reservation.getTotal())));
        }
        return vi;
    }

    public static class ViewHolder {
        TextView confirmationNumber;
        TextView location;
        TextView fromTime;
        TextView toTime;
        TextView wideLoad;
        TextView cost;
        TextView parkingType;
    }
}
