/*
 * Sets the RxBus field of AccountPinSignUpAuth0. injectMembers pulls a bus from the Provider on
 * each call and hands it to the static injectBus, which assigns the field directly.
 */
package com.bririnex.trucksmart.dialogfragment;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountPinSignUpAuth0_MembersInjector implements MembersInjector<AccountPinSignUpAuth0> {
  private final Provider<RxBus> busProvider;

  public AccountPinSignUpAuth0_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<AccountPinSignUpAuth0> create(Provider<RxBus> busProvider) {
    return new AccountPinSignUpAuth0_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(AccountPinSignUpAuth0 instance) {
    injectBus(instance, busProvider.get());
  }

  /**
   * Writes the field directly, so the field must stay non-private and in this package.
   */
  public static void injectBus(AccountPinSignUpAuth0 instance, RxBus bus) {
    instance.bus = bus;
  }
}
