/*
 * Wires a single RxBus into the app's activities and fragments from one CoreModule. The static
 * builder() returns a Builder that must receive a module before build(). The private constructor
 * then runs initialize, which wraps the module's bus factory in a memoizing provider. Every screen
 * overload of inject forwards to a private helper that passes that one bus to the type's members
 * injector. bus() returns the same object, so all screens injected by one component share it.
 */
package com.bririnex.trucksmart.di.component;

import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.activities.FrontActivity_MembersInjector;
import com.bririnex.trucksmart.di.module.CoreModule;
import com.bririnex.trucksmart.di.module.CoreModule_ProvideBusFactory;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpAuth0;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpAuth0_MembersInjector;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment_MembersInjector;
import com.bririnex.trucksmart.dialogfragment.BecomeMemberDialogFragment;
import com.bririnex.trucksmart.dialogfragment.BecomeMemberDialogFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.fragments.main.SettingsFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.parking.SiteFragment;
import com.bririnex.trucksmart.fragments.parking.SiteFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment_MembersInjector;
import com.bririnex.trucksmart.fragments.pumpSmart.ManageFleetPaymentCards;
import com.bririnex.trucksmart.fragments.pumpSmart.ManageFleetPaymentCards_MembersInjector;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry_MembersInjector;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment_MembersInjector;
import com.bririnex.trucksmart.rx.RxBus;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * The component's only state, set once in initialize and read by bus() and by every inject
   * helper.
   */
  private Provider<RxBus> provideBusProvider;

  /**
   * Private, so components come only from Builder.build, which has already checked the module.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs once from the constructor, so the provider exists before any inject or bus() call can
   * reach it.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck caches the factory's first result. Without it, each get() would call the
    // module's bus method again, and screens would not be guaranteed the same object.
    this.provideBusProvider = DoubleCheck.provider(CoreModule_ProvideBusFactory.create(builder.coreModule));
  }

  /**
   * Overloads resolve by the argument's declared type at compile time, so each screen must be
   * passed as its own class to reach its helper.
   */
  @Override
  public void inject(FrontActivity frontActivity) {
    injectFrontActivity(frontActivity);
  }

  /**
   * Each screen overload only injects the bus, so adding a dependency for a screen means extending
   * its matching helper.
   */
  @Override
  public void inject(MapFragment mapFragment) {
    injectMapFragment(mapFragment);
  }

  @Override
  public void inject(ServicesMenuFragment servicesMenuFragment) {
    injectServicesMenuFragment(servicesMenuFragment);
  }

  @Override
  public void inject(CallReserveParkingFragment callReserveParkingFragment) {
    injectCallReserveParkingFragment(callReserveParkingFragment);
  }

  @Override
  public void inject(UltraOneFragment ultraOneFragment) {
    injectUltraOneFragment(ultraOneFragment);
  }

  @Override
  public void inject(AccountPinSignUpDialogFragment accountPinSignUpDialogFragment) {
    injectAccountPinSignUpDialogFragment(accountPinSignUpDialogFragment);
  }

  @Override
  public void inject(AccountPinSignUpAuth0 accountPinSignUpAuth0) {
    injectAccountPinSignUpAuth0(accountPinSignUpAuth0);
  }

  @Override
  public void inject(BecomeMemberDialogFragment becomeMemberDialogFragment) {
    injectBecomeMemberDialogFragment(becomeMemberDialogFragment);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  @Override
  public void inject(WebViewFragment webViewFragment) {
    injectWebViewFragment(webViewFragment);
  }

  @Override
  public void inject(SiteFragment siteFragment) {
    injectSiteFragment(siteFragment);
  }

  /**
   * Gives code outside injection the same memoized bus that the inject helpers use.
   */
  @Override
  public RxBus bus() {
    return provideBusProvider.get();
  }

  @Override
  public void inject(ManageFleetPaymentCards manageFleetPaymentCards) {
    injectManageFleetPaymentCards(manageFleetPaymentCards);
  }

  @Override
  public void inject(PumpSmartUserEntry pumpSmartUserEntry) {
    injectPumpSmartUserEntry(pumpSmartUserEntry);
  }

  @Override
  public void inject(AddFleetCardFragment addFleetCardFragment) {
    injectAddFleetCardFragment(addFleetCardFragment);
  }

  /**
   * Helpers return the instance, but callers here ignore it. The bus is fetched on each call, yet
   * DoubleCheck makes every fetch return the same object.
   */
  private FrontActivity injectFrontActivity(FrontActivity instance) {
    FrontActivity_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private MapFragment injectMapFragment(MapFragment instance) {
    MapFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private ServicesMenuFragment injectServicesMenuFragment(ServicesMenuFragment instance) {
    ServicesMenuFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private CallReserveParkingFragment injectCallReserveParkingFragment(CallReserveParkingFragment instance) {
    CallReserveParkingFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private UltraOneFragment injectUltraOneFragment(UltraOneFragment instance) {
    UltraOneFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * Dialog fragments read the same provider as regular fragments, so they share the bus with them.
   */
  private AccountPinSignUpDialogFragment injectAccountPinSignUpDialogFragment(AccountPinSignUpDialogFragment instance) {
    AccountPinSignUpDialogFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private AccountPinSignUpAuth0 injectAccountPinSignUpAuth0(AccountPinSignUpAuth0 instance) {
    AccountPinSignUpAuth0_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private BecomeMemberDialogFragment injectBecomeMemberDialogFragment(BecomeMemberDialogFragment instance) {
    BecomeMemberDialogFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * The web view fragment gets the bus like every other screen, and no further dependency is set
   * on it.
   */
  private WebViewFragment injectWebViewFragment(WebViewFragment instance) {
    WebViewFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private SiteFragment injectSiteFragment(SiteFragment instance) {
    SiteFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * This helper and the two after it read the same provider, so all three share the component's
   * bus.
   */
  private ManageFleetPaymentCards injectManageFleetPaymentCards(ManageFleetPaymentCards instance) {
    ManageFleetPaymentCards_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private PumpSmartUserEntry injectPumpSmartUserEntry(PumpSmartUserEntry instance) {
    PumpSmartUserEntry_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  private AddFleetCardFragment injectAddFleetCardFragment(AddFleetCardFragment instance) {
    AddFleetCardFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * Empty body: the application receives no fields from this component, and no provider is
   * touched.
   */
  @Override
  public void inject(TruckSmartApplication truckSmartApplication) {
  }

  /**
   * Holds the one required module until build(). The private constructor forces use of
   * DaggerAppComponent.builder().
   */
  public static final class Builder {
    private CoreModule coreModule;

    private Builder() {
    }

    public AppComponent build() {
      // A missing module stops construction with IllegalStateException naming CoreModule, so
      // initialize never sees a null module.
      if (coreModule == null) {
        throw new IllegalStateException(CoreModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder coreModule(CoreModule coreModule) {
      // A null module fails immediately with NullPointerException, and a second call replaces the
      // first module.
      this.coreModule = Preconditions.checkNotNull(coreModule);
      // Returns the builder so the module call and build() can be chained.
      return this;
    }
  }
}
