/*
 * Sets the bus field of BecomeMemberDialogFragment. injectMembers takes a fresh Provider.get()
 * result per call and delegates to the static injectBus.
 */
package com.bririnex.trucksmart.dialogfragment;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BecomeMemberDialogFragment_MembersInjector implements MembersInjector<BecomeMemberDialogFragment> {
  private final Provider<RxBus> busProvider;

  public BecomeMemberDialogFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<BecomeMemberDialogFragment> create(Provider<RxBus> busProvider) {
    return new BecomeMemberDialogFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(BecomeMemberDialogFragment instance) {
    injectBus(instance, busProvider.get());
  }

  /**
   * Plain field write, so the field must not be private or moved out of this package.
   */
  public static void injectBus(BecomeMemberDialogFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
