/*
 * Dagger members injector for ServicesMenuFragment: it keeps an RxBus provider and writes a bus
 * from it into the fragment's bus field when injectMembers runs.
 */
package com.bririnex.trucksmart.fragments.main;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServicesMenuFragment_MembersInjector implements MembersInjector<ServicesMenuFragment> {
  private final Provider<RxBus> busProvider;

  public ServicesMenuFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<ServicesMenuFragment> create(Provider<RxBus> busProvider) {
    return new ServicesMenuFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(ServicesMenuFragment instance) {
    // Calls the provider on every injection rather than caching the bus here.
    injectBus(instance, busProvider.get());
  }

  /**
   * Works only because bus is not private and this class is in the fragment's package.
   */
  public static void injectBus(ServicesMenuFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
