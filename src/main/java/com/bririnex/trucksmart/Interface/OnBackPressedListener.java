/*
 * Callback letting a receiver react when the back action is pressed.
 */
package com.bririnex.trucksmart.Interface;

public interface OnBackPressedListener {

    void onBackPressed();

}
