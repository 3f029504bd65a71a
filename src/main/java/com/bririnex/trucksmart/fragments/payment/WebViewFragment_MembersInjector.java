/*
 * Dagger members injector for WebViewFragment. injectMembers takes one RxBus from the provider
 * supplied at construction and assigns it to the fragment's bus field through the static
 * injectBus, which can also be called directly.
 */
package com.bririnex.trucksmart.fragments.payment;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebViewFragment_MembersInjector implements MembersInjector<WebViewFragment> {
  private final Provider<RxBus> busProvider;

  public WebViewFragment_MembersInjector(Provider<RxBus> busProvider) {
    this.busProvider = busProvider;
  }

  public static MembersInjector<WebViewFragment> create(Provider<RxBus> busProvider) {
    return new WebViewFragment_MembersInjector(busProvider);
  }

  @Override
  public void injectMembers(WebViewFragment instance) {
    injectBus(instance, busProvider.get());
  }

  public static void injectBus(WebViewFragment instance, RxBus bus) {
    instance.bus = bus;
  }
}
