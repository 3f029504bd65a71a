/*
 * Callback reporting a clicked view together with its position in a list.
 */
package com.bririnex.trucksmart.Interface;

import android.view.View;

public interface onItemClickListener {
    void onItemClick(View v, int position);
}
