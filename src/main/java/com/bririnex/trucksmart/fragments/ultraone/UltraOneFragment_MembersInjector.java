/*
 * Dagger members injector for UltraOneFragment that fills its bus field. injectMembers takes a
 * value from the provider on each call, and injectBus assigns the field directly, which needs that
 * field to be visible within the package.
 */
package com.bririnex.trucksmart.fragments.ultraone;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UltraOneFragment_MembersInjector implements MembersInjector<UltraOneFragment> {
  private final Provider<RxBus> busProvider;

  public UltraOneFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<UltraOneFragment> create(Provider<RxBus> busProvider) {
    return new UltraOneFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(UltraOneFragment instance) {
    // Each injection asks the provider again, so the provider's scope decides whether instances
    // share one bus.
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(UltraOneFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
