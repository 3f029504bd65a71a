/*
 * Four spinner choices, each holding in text the string resource id of its label.
 */
package com.bririnex.trucksmart.model.enums;

import com.bririnex.trucksmart.R;

public enum SpinnerValue {
    FiftyMiles( R.string.locations_in50 ),
    HundredMiles( R.string.locations_in100 ),
    OnHighway( R.string.locations_onHighway ),
    State( R.string.locations_inState );

    SpinnerValue( int text ) {
        this.text = text;
    }

    public int text;

}
