/*
 * Sets the RxBus field of AccountPinSignUpDialogFragment. Each injectMembers call fetches one bus
 * from the Provider and passes it to the static injectBus, which callers can also use directly.
 */
package com.bririnex.trucksmart.dialogfragment;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountPinSignUpDialogFragment_MembersInjector implements MembersInjector<AccountPinSignUpDialogFragment> {
  private final Provider<RxBus> busProvider;

  public AccountPinSignUpDialogFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<AccountPinSignUpDialogFragment> create(Provider<RxBus> busProvider) {
    return new AccountPinSignUpDialogFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(AccountPinSignUpDialogFragment instance) {
    injectBus(instance, busProvider.get());
  }

  /**
   * Direct assignment requires the field to stay non-private and in this package.
   */
  public static void injectBus(AccountPinSignUpDialogFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
