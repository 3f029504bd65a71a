package com.bririnex.trucksmart.rx.eventModel;

public class OnLocationPermission {
    private final boolean permissionGranted;

    public OnLocationPermission(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }
}
