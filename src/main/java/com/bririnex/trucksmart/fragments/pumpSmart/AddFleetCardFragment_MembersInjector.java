/*
 * Dagger members injector that fills the RxBus field of an AddFleetCardFragment from a provider,
 * either through injectMembers or through the static injectBus helper.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddFleetCardFragment_MembersInjector implements MembersInjector<AddFleetCardFragment> {
  private final Provider<RxBus> busProvider;

  public AddFleetCardFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<AddFleetCardFragment> create(Provider<RxBus> busProvider) {
    return new AddFleetCardFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(AddFleetCardFragment instance) {
    // The provider is queried on every injection, so whether fragments share one bus depends on
    // its binding scope.
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(AddFleetCardFragment instance, RxBus bus) {
    // This is a direct field write, so the field cannot be private.
    instance.bus = bus;
  }
}
