/*
 * Builds the object graph around one CoreModule and pushes the shared RxBus into activities and
 * fragments. Builder.build checks that the module is set, and the constructor then runs
 * initialize, which wraps the module's bus and analytics factories in memoizing providers. Each
 * inject overload forwards to a private helper that hands the bus to that type's members injector.
 * Because the providers are created once in initialize, every injected screen and every bus() call
 * get the same RxBus from this component.
 */
package com.bririnex.trucksmart.di;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.activities.FrontActivity_MembersInjector;
import com.bririnex.trucksmart.di.component.AppComponent;
import com.bririnex.trucksmart.di.module.CoreModule;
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

public class DaggerAppComponent implements AppComponent {
  /**
   * Module passed to the builder, kept as the same instance the factories below read from.
   */
  private CoreModule coreModule;

  /**
   * Memoizing provider: the first get() calls the module's bus method, and later calls return that
   * same object.
   */
  private Provider<RxBus> provideBusProvider;

  /**
   * Same memoizing pattern for analytics, so the module's method runs at most once per component,
   * on the first get().
   */
  private Provider<FirebaseAnalytics> provideAnalyticsProvider;

  /**
   * All wiring happens in initialize, and nothing is resolved until a provider's get() is called.
   */
  public DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Entry point: call coreModule(...) on the returned Builder before build(), or build() throws.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Runs from the constructor, so both providers exist before any inject or bus() call can reach
   * them.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.coreModule = builder.coreModule;
    // DoubleCheck wraps the plain factory so repeated get() calls share one RxBus; without it,
    // each get() would call the module's bus method again.
    this.provideBusProvider = DoubleCheck.provider(CoreModule_ProvideBusFactory.create(builder.coreModule));
    this.provideAnalyticsProvider = DoubleCheck.provider(CoreModule_ProvideAnalyticsFactory.create(builder.coreModule));
  }

  /**
   * Returns the same memoized RxBus that the inject helpers hand out.
   */
  @Override
  public RxBus bus() {
    return provideBusProvider.get();
  }

  /**
   * Each public overload delegates to a private helper. The helper returns the instance, but the
   * value is discarded here, so callers see only the side effect on the argument.
   */
  @Override
  public void inject(FrontActivity frontActivity) {
    injectFrontActivity(frontActivity);
  }

  private FrontActivity injectFrontActivity(FrontActivity instance) {
    // The members injector sets the bus on an object that already exists; injection fills fields
    // rather than creating the activity.
    FrontActivity_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(MapFragment mapFragment) {
    injectMapFragment(mapFragment);
  }

  private MapFragment injectMapFragment(MapFragment instance) {
    MapFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(ServicesMenuFragment servicesMenuFragment) {
    injectServiceMenuActivity(servicesMenuFragment);
  }

  private ServicesMenuFragment injectServiceMenuActivity(ServicesMenuFragment instance) {
    ServicesMenuFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(CallReserveParkingFragment callReserveParkingFragment) {
    injectCallReserveParkingFragment(callReserveParkingFragment);
  }

  private CallReserveParkingFragment injectCallReserveParkingFragment(CallReserveParkingFragment instance) {
    CallReserveParkingFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(UltraOneFragment ultraOneFragment) {
    injectUltraOneFragment(ultraOneFragment);
  }

  private UltraOneFragment injectUltraOneFragment(UltraOneFragment instance) {
    UltraOneFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(AccountPinSignUpDialogFragment accountPinSignUpDialogFragment) {
    injectAccountPinSignUpDialogFragment(accountPinSignUpDialogFragment);
  }

  private AccountPinSignUpDialogFragment injectAccountPinSignUpDialogFragment(AccountPinSignUpDialogFragment instance) {
    // Dialog fragments read the same provider as full-screen fragments, so a dialog and its
    // hosting screen hold one bus object.
    AccountPinSignUpDialogFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(AccountPinSignUpAuth0 accountPinSignUpAuth0) {
    injectAccountPinSignUpAuth0(accountPinSignUpAuth0);
  }

  private AccountPinSignUpAuth0 injectAccountPinSignUpAuth0(AccountPinSignUpAuth0 instance) {
    AccountPinSignUpAuth0_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(BecomeMemberDialogFragment becomeMemberDialogFragment) {
    injectBecomeMemberDIalogFragment(becomeMemberDialogFragment);
  }

  private BecomeMemberDialogFragment injectBecomeMemberDIalogFragment(BecomeMemberDialogFragment instance) {
    BecomeMemberDialogFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  /**
   * Same pattern as the other helpers: fetch the memoized bus and pass it to this fragment's
   * members injector.
   */
  private WebViewFragment injectWebviewFragment(WebViewFragment instance){
      WebViewFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
      return instance;
  }

    @Override
    public void inject(WebViewFragment webViewFragment) {
        injectWebviewFragment(webViewFragment);
    }

    private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(SiteFragment siteFragment) {
    injectSiteFragment(siteFragment);
  }

  private SiteFragment injectSiteFragment(SiteFragment instance) {
    SiteFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(TruckSmartApplication truckSmartApplication) {
    injectTruckSmartApplication(truckSmartApplication);
  }

  /**
   * Sets nothing on the application and returns it unchanged, so inject(TruckSmartApplication)
   * leaves its fields as they were.
   */
  private TruckSmartApplication injectTruckSmartApplication(TruckSmartApplication instance) {
    return instance;
  }

  @Override
  public void inject(ManageFleetPaymentCards manageFleetPaymentCards) {
    injectManageFleetPaymentCards(manageFleetPaymentCards);
  }

  private ManageFleetPaymentCards injectManageFleetPaymentCards(ManageFleetPaymentCards instance) {
    ManageFleetPaymentCards_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(AddFleetCardFragment addFleetCardFragment) {
    injectAddFleetCardFragment(addFleetCardFragment);
  }

  private AddFleetCardFragment injectAddFleetCardFragment(AddFleetCardFragment instance) {
    // Fleet card screens receive the bus the same way, sharing the component-wide instance.
    AddFleetCardFragment_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  @Override
  public void inject(PumpSmartUserEntry pumpSmartUserEntry) {
    injectPumpSmartUserEntry(pumpSmartUserEntry);
  }

  private PumpSmartUserEntry injectPumpSmartUserEntry(PumpSmartUserEntry instance) {
    PumpSmartUserEntry_MembersInjector.injectBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * Collects the one required module. Its constructor is private, so instances come only from
   * DaggerAppComponent.builder().
   */
  public static final class Builder {
    private CoreModule coreModule;

    private Builder() {
    }

    public AppComponent build() {
      // A missing module stops construction here with IllegalStateException naming the module
      // class, so a component never starts without its module.
      if (coreModule == null) {
        throw new IllegalStateException(CoreModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder coreModule(CoreModule coreModule) {
      // A null module is rejected at once with NullPointerException, and a second call keeps the
      // last module given.
      this.coreModule = Preconditions.checkNotNull(coreModule);
      // Returns this so calls chain as builder().coreModule(m).build().
      return this;
    }
  }
}
