package com.bririnex.trucksmart.rx.eventModel;

import com.bririnex.trucksmart.model.FleetCards;

public class OnFleetCardOldNickNameNotChanged {
    private final FleetCards fleetCard;

    public OnFleetCardOldNickNameNotChanged(FleetCards fleetCard) {
        this.fleetCard = fleetCard;
    }

    public FleetCards getFleetCard() {
        return fleetCard;
    }
}
