/*
 * Callback that reports which bottom navigation menu item id was clicked.
 */
package com.bririnex.trucksmart.Interface;

public interface BottomNavigationListener {

    void stateBottomItemClicked(int menuId);

}
