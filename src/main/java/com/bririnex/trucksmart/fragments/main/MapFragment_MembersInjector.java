/*
 * Dagger members injector that fills the bus field of a MapFragment with an RxBus taken from the
 * provider passed at construction.
 */
package com.bririnex.trucksmart.fragments.main;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MapFragment_MembersInjector implements MembersInjector<MapFragment> {
  private final Provider<RxBus> busProvider;

  public MapFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<MapFragment> create(Provider<RxBus> busProvider) {
    return new MapFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(MapFragment instance) {
    // Calls the provider each time, so whether fragments share one bus depends on how that
    // provider is scoped.
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(MapFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
