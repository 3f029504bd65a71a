// Stand-in for Play services' LocationSettingsStates: read from a settings-dialog result (nothing to read here).
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {
    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates();
    }
}
