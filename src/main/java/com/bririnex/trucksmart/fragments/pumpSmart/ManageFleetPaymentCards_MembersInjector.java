/*
 * Sets the bus field of a ManageFleetPaymentCards instance, either through injectMembers, which
 * draws a value from the stored provider, or through the static injectBus with a bus the caller
 * supplies.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManageFleetPaymentCards_MembersInjector implements MembersInjector<ManageFleetPaymentCards> {
  private final Provider<RxBus> busProvider;

  public ManageFleetPaymentCards_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<ManageFleetPaymentCards> create(Provider<RxBus> busProvider) {
    return new ManageFleetPaymentCards_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(ManageFleetPaymentCards instance) {
    // get() is called on every injection, so the provider decides whether instances share one
    // RxBus.
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(ManageFleetPaymentCards instance, RxBus bus) {
    instance.bus = bus;
  }
}
