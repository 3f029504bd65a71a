/*
 * The same four choices as SpinnerValue preceded by a prompt entry, so each shared choice's
 * ordinal is one higher here.
 */
package com.bririnex.trucksmart.model.enums;

import com.bririnex.trucksmart.R;

public enum SpinnerValueAmen {
    SelectOptionFromSpinner( R.string.select_loc ),
    FiftyMiles( R.string.locations_in50 ),
    HundredMiles( R.string.locations_in100 ),
    OnHighway( R.string.locations_onHighway ),
    State( R.string.locations_inState );

    SpinnerValueAmen( int text ) {
        this.text = text;
    }

    public int text;

}
