/*
 * Snaps a RecyclerView so that the item nearest its leading edge lines up with the start of the
 * padded area, instead of the centre alignment the base class uses. The RecyclerView asks
 * findSnapView for a target view, then asks calculateDistanceToFinalSnap for the x and y scroll
 * that aligns it. Both methods read positions through orientation helpers that are built on first
 * use and kept for later calls. Layout managers that are not linear fall back to the base
 * behaviour.
 */
package com.bririnex.trucksmart.views;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class StartSnapHelper extends LinearSnapHelper {

	/**
	 * Both helpers are created lazily by the getters below and reused on every later call.
	 */
	private OrientationHelper mVerticalHelper;
	private OrientationHelper mHorizontalHelper;

	public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
		super.attachToRecyclerView(recyclerView);
	}

	@Nullable
	public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
		// An axis the manager cannot scroll stays 0. For example, a horizontal list whose target
		// starts at 120 px with 16 px of left padding yields {104, 0}.
		int[] out = new int[2];

		if (layoutManager.canScrollHorizontally()) {
			out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
		} else {
			out[0] = 0;
		}

		if (layoutManager.canScrollVertically()) {
			out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
		} else {
			out[1] = 0;
		}

		return out;
	}

	@Nullable
	public View findSnapView(RecyclerView.LayoutManager layoutManager) {
		if (layoutManager instanceof LinearLayoutManager) {
			if (layoutManager.canScrollHorizontally()) {
				return getStartView(layoutManager, getHorizontalHelper(layoutManager));
			}
			return getStartView(layoutManager, getVerticalHelper(layoutManager));
		} else {
			return super.findSnapView(layoutManager);
		}
	}

	private int distanceToStart(View targetView, OrientationHelper helper) {
		return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
	}

	private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
		if (layoutManager instanceof LinearLayoutManager) {
			LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
			int firstChild = linearManager.findFirstVisibleItemPosition();

			// Returning null once the last item is fully visible stops any snap at the end of the
			// list, so the final items are not pulled back to the start.
			boolean isLastItem = linearManager.findLastCompletelyVisibleItemPosition()
					== layoutManager.getItemCount() - 1;
			if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
				return null;
			}

			View child = layoutManager.findViewByPosition(firstChild);

			// The first visible item is kept if at least half of it still shows. With a 200 px
			// item, an end at 120 keeps it, while an end at 80 snaps to the next position instead.
			if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
				return child;
			} else {
				if (linearManager.findLastCompletelyVisibleItemPosition()
						== layoutManager.getItemCount() - 1) {
					return null;
				} else {
					return layoutManager.findViewByPosition(firstChild + 1);
				}
			}
		} else {
			return super.findSnapView(layoutManager);
		}
	}

	@NonNull
	private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
		if (mVerticalHelper == null) {
			mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
		}
		return mVerticalHelper;
	}

	@NonNull
	private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
		if (mHorizontalHelper == null) {
			mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
		}
		return mHorizontalHelper;
	}

}
