/*
 * A Dagger MembersInjector for SiteFragment: on each injectMembers call it takes one RxBus from
 * the provider and assigns it to the fragment's bus field.
 */
package com.bririnex.trucksmart.fragments.parking;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SiteFragment_MembersInjector implements MembersInjector<SiteFragment> {
  private final Provider<RxBus> busProvider;

  public SiteFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<SiteFragment> create(Provider<RxBus> busProvider) {
    return new SiteFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(SiteFragment instance) {
    injectBus(instance, busProvider.get());
  }

  /**
   * Static so that callers can set the field directly with a bus they already hold.
   */
  public static void injectBus(SiteFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
