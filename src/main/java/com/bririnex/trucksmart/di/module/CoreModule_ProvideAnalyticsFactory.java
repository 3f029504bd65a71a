/*
 * Supplies a FirebaseAnalytics instance to Dagger by calling CoreModule.provideAnalytics(). Both
 * get() and the static provideInstance go through proxyProvideAnalytics, which rejects a null
 * result.
 */
package com.bririnex.trucksmart.di.module;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreModule_ProvideAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final CoreModule module;

  public CoreModule_ProvideAnalyticsFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public FirebaseAnalytics get() {
    return provideInstance(module);
  }

  public static FirebaseAnalytics provideInstance(CoreModule module) {
    return proxyProvideAnalytics(module);
  }

  public static CoreModule_ProvideAnalyticsFactory create(CoreModule module) {
    return new CoreModule_ProvideAnalyticsFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws NullPointerException with the given message if the module
   * returns null, so a null never reaches an injection site.
   */
  public static FirebaseAnalytics proxyProvideAnalytics(CoreModule instance) {
    return Preconditions.checkNotNull(instance.provideAnalytics(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
