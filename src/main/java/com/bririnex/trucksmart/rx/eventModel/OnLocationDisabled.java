package com.bririnex.trucksmart.rx.eventModel;

public class OnLocationDisabled {
}
