/*
 * Dagger members injector for CallReserveParkingFragment; it writes an RxBus from the stored
 * provider into the fragment's bus field, which the fragment needs before it subscribes to bus
 * events.
 */
package com.bririnex.trucksmart.fragments.parking;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CallReserveParkingFragment_MembersInjector implements MembersInjector<CallReserveParkingFragment> {
  private final Provider<RxBus> busProvider;

  public CallReserveParkingFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<CallReserveParkingFragment> create(Provider<RxBus> busProvider) {
    return new CallReserveParkingFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(CallReserveParkingFragment instance) {
    // Must run before onViewCreated, because registerForBusEvents subscribes through this bus.
    injectBus(instance, busProvider.get());
  }

  /**
   * Sets the package-visible field directly; nothing is checked, so a null bus is stored as is.
   */
  public static void injectBus(CallReserveParkingFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
