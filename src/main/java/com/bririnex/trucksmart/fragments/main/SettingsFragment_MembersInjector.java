/*
 * Dagger members injector that sets a SettingsFragment's bus field to the RxBus the stored
 * provider returns, through the shared static injectBus helper.
 */
package com.bririnex.trucksmart.fragments.main;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<RxBus> busProvider;

  public SettingsFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<SettingsFragment> create(Provider<RxBus> busProvider) {
    return new SettingsFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // The provider is asked again on each call; this class keeps no bus of its own.
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(SettingsFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
