/*
 * Supplies FirebaseAnalytics from a CoreModule. Both get() and the static proxyProvideAnalytics
 * call provideAnalytics on the module and reject a null result, so callers never receive null
 * analytics.
 */
package com.bririnex.trucksmart.di;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bririnex.trucksmart.di.module.CoreModule;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

class CoreModule_ProvideAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final CoreModule module;

  public CoreModule_ProvideAnalyticsFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public FirebaseAnalytics get() {
    // Each call reaches the module again. The single shared instance comes from the DoubleCheck
    // wrapper the component puts around this factory.
    return Preconditions.checkNotNull(
        module.provideAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CoreModule_ProvideAnalyticsFactory create(CoreModule module) {
    return new CoreModule_ProvideAnalyticsFactory(module);
  }

  public static FirebaseAnalytics proxyProvideAnalytics(CoreModule instance) {
    return Preconditions.checkNotNull(
        instance.provideAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
