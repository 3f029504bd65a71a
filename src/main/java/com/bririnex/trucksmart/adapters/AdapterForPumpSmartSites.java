/*
 * Binds a list of SiteInfo records to RecyclerView rows showing the name, three address lines,
 * idle and pumping lane counts and up to two fuel prices. Selection is tracked in two ways. The
 * itemSelected index, set through giveItemClicked, paints the yellow highlight at bind time. A row
 * click instead repaints every layout remembered in rlItem blue, paints the clicked row yellow and
 * reports the position and site to the OnItemClickListener. Because the click does not update
 * itemSelected, the caller has to call giveItemClicked for the highlight to survive a rebind.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.SiteInfo;

import java.util.ArrayList;
import java.util.List;

public class AdapterForPumpSmartSites extends RecyclerView.Adapter<AdapterForPumpSmartSites.MyViewHolder>{

	Context context;
	ArrayList<SiteInfo> siteInfoArrayList;
	Long selectedSiteId;
	OnItemClickListener itemClickListener;
	/**
	 * Each bind appends the holder's layout, rebinds of recycled holders included, so this list
	 * can hold the same layout more than once. The click handler walks all of it to clear old
	 * highlights.
	 */
	List<ConstraintLayout> rlItem = new ArrayList<>();
	/**
	 * Java starts this at 0, so row 0 is highlighted until giveItemClicked sets another index; a
	 * value of -1 means no row is highlighted.
	 */
	int itemSelected;

	public AdapterForPumpSmartSites(Context context, ArrayList<SiteInfo> siteInfoArrayList,
	                                Long selectedSiteId, OnItemClickListener itemClickListener) {

		this.context = context;
		this.siteInfoArrayList = siteInfoArrayList;
		this.selectedSiteId = selectedSiteId;
		this.itemClickListener = itemClickListener;
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.list_item_pumpsmart,  parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
		rlItem.add(holder.completeLayout);
		SiteInfo siteInfo = siteInfoArrayList.get(position);

		holder.location.setText(siteInfo.getName());
		holder.address1.setText(siteInfo.getMailAddress());
		holder.address2.setText(siteInfo.getDirections());
		// Joins city and state with " , ", so "Springfield" and "IL" show as "Springfield , IL".
		holder.address3.setText(siteInfo.getCity() + " , " + siteInfo.getState());
		// Lane counts get a " Lanes" suffix, so an idle count of 3 reads "3 Lanes".
		holder.idleCount.setText(siteInfo.getIdlePumps() + " Lanes");
		holder.pumpingCount.setText(siteInfo.getPumpingPumps() + " Lanes");
		holder.bind(siteInfo, itemClickListener, position);

		// At most the first two fuelPrice entries are shown. Slots without a price are set to
		// empty text, so a recycled holder does not keep the previous site's prices. An empty list
		// shows the "unavailable" text in the first type slot.
		if (siteInfo.fuelPrice.size() > 0) {
			holder.fuelPrice1.setText(context.getResources().getString(R.string.locations_format_price,
					String.valueOf(siteInfo.fuelPrice.get(0).getPrice())));
			holder.fuelType1.setText(context.getResources().getString(R.string.locations_fueltype,
					siteInfo.fuelPrice.get(0).getProduct()));

			if (siteInfo.fuelPrice.size() > 1) {
				holder.fuelPrice2.setText(context.getResources().getString(R.string.locations_format_price,
						String.valueOf(siteInfo.fuelPrice.get(1).getPrice())));
				holder.fuelType2.setText(context.getResources().getString(R.string.locations_fueltype,
						siteInfo.fuelPrice.get(1).getProduct()));
			}
			else {
				holder.fuelPrice2.setText("");
				holder.fuelType2.setText("");
			}
		}
		else {
			holder.fuelPrice1.setText("");
			holder.fuelType1.setText(context.getResources().getString(R.string.locations_fuelunavailable));
			holder.fuelPrice2.setText("");
			holder.fuelType2.setText("");
		}

		// Every bind first resets the background to blue, because a recycled holder may still
		// carry the yellow highlight. Only the row equal to itemSelected is then painted yellow.
		holder.completeLayout.setBackgroundColor(context.getResources().getColor(R.color.color_site_blue));
		if (position != -1 && itemSelected != -1) {
			if (position == itemSelected) {
				holder.completeLayout.setBackground(context.getResources()
						.getDrawable(R.drawable.yellow_selector_recycle_first_item));
			}
		}

	}

	public void setSiteInfoArrayList(ArrayList<SiteInfo> siteInfoArrayList) {
		this.siteInfoArrayList = siteInfoArrayList;
	}

	public void giveItemClicked(int itemClicked) {
		itemSelected = itemClicked;
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty, so setSiteInfoArrayList(null) shows no rows.
		return siteInfoArrayList == null ? 0 : siteInfoArrayList.size();
	}

	public interface OnItemClickListener{
		void onItemCLick(int position, SiteInfo siteInfo);
	}

	public class MyViewHolder extends RecyclerView.ViewHolder{

		TextView location, address1, address2, address3, fuelType1, fuelType2,
				fuelPrice1, fuelPrice2, idleCount, pumpingCount;

		ConstraintLayout completeLayout;

		public MyViewHolder(@NonNull View itemView) {
			super(itemView);

			location = itemView.findViewById(R.id.tv_pump_smart_site_name);
			address1 = itemView.findViewById(R.id.tv_pump_smart_site_address1);
			address2 = itemView.findViewById(R.id.tv_pump_smart_site_address2);
			address3 = itemView.findViewById(R.id.tv_pump_smart_site_address3);
			fuelType1 = itemView.findViewById(R.id.tv_pumpSmart_fueltype_1);
			fuelPrice1 = itemView.findViewById(R.id.tv_pumpSmart_fuelprice_1);
			fuelType2 = itemView.findViewById(R.id.tv_pumpSmart_fueltype_2);
			fuelPrice2 = itemView.findViewById(R.id.tv_pumpSmart_fuelprice_2);
			idleCount = itemView.findViewById(R.id.tv_pumpSmart_Idle_value);
			pumpingCount = itemView.findViewById(R.id.tv_pumpSmart_pumping_value);

			completeLayout = itemView.findViewById(R.id.cl_pumpSmart_site);

		}

		/**
		 * The position is captured when the row is bound and passed to the listener unchanged when
		 * the row is clicked.
		 */
		public void bind(final SiteInfo siteInfo, final OnItemClickListener listener, int position) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clears every remembered row back to blue before highlighting this one, so
					// only the clicked row is yellow among the rows this adapter has bound.
					for (ConstraintLayout r:rlItem){r.setBackgroundColor(context.getResources().getColor(R.color.color_site_blue));}
					completeLayout.setBackground(context.getResources().getDrawable(R.drawable.yellow_selector_recycle_first_item));
					listener.onItemCLick(position, siteInfo);
				}
			});
		}
	}
}
