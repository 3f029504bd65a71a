/*
 * Dagger members injector for FrontActivity: injectMembers asks the RxBus provider for an instance
 * and writes it into the activity's bus field.
 */
package com.bririnex.trucksmart.activities;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FrontActivity_MembersInjector implements MembersInjector<FrontActivity> {
  private final Provider<RxBus> busProvider;

  public FrontActivity_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<FrontActivity> create(Provider<RxBus> busProvider) {
    return new FrontActivity_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(FrontActivity instance) {
    injectBus(instance, busProvider.get());
  }

  /**
   * Assigns the field directly, so bus in FrontActivity cannot be private.
   */
  public static void injectBus(FrontActivity instance, RxBus bus) {
    instance.bus = bus;
  }
}
