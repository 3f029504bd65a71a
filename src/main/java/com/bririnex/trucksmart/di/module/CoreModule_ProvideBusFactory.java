/*
 * Supplies the RxBus to Dagger from CoreModule.provideBus(). get() and provideInstance both route
 * through proxyProvideBus, so the null check applies to every path.
 */
package com.bririnex.trucksmart.di.module;

import com.bririnex.trucksmart.rx.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreModule_ProvideBusFactory implements Factory<RxBus> {
  private final CoreModule module;

  public CoreModule_ProvideBusFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public RxBus get() {
    return provideInstance(module);
  }

  public static RxBus provideInstance(CoreModule module) {
    return proxyProvideBus(module);
  }

  public static CoreModule_ProvideBusFactory create(CoreModule module) {
    return new CoreModule_ProvideBusFactory(module);
  }

  /**
   * Throws NullPointerException with this message when provideBus() returns null, rather than
   * handing null to consumers.
   */
  public static RxBus proxyProvideBus(CoreModule instance) {
    return Preconditions.checkNotNull(instance.provideBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
