/*
 * Gives a PumpSmartUserEntry its RxBus: injectMembers takes a bus from the provider held since
 * construction and hands it to injectBus, which assigns the field.
 */
package com.bririnex.trucksmart.fragments.pumpSmart;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PumpSmartUserEntry_MembersInjector implements MembersInjector<PumpSmartUserEntry> {
  private final Provider<RxBus> busProvider;

  public PumpSmartUserEntry_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<PumpSmartUserEntry> create(Provider<RxBus> busProvider) {
    return new PumpSmartUserEntry_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(PumpSmartUserEntry instance) {
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(PumpSmartUserEntry instance, RxBus bus) {
    // Assigns the field directly, so bus cannot be private in PumpSmartUserEntry and must be
    // reachable from this package.
    instance.bus = bus;
  }
}
