/*
 * Declares the singleton-scoped Dagger component built from CoreModule. Each inject overload fills
 * the @Inject fields of one listed activity, fragment, dialog fragment or the application. Dagger
 * selects the overload by the argument's declared type, so a new screen type needs its own
 * overload before it can be injected. bus exposes the RxBus binding to code that holds the
 * component but is not itself injected.
 */
package com.bririnex.trucksmart.di.component

import com.bririnex.trucksmart.TruckSmartApplication
import com.bririnex.trucksmart.activities.FrontActivity
import com.bririnex.trucksmart.di.module.CoreModule
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpAuth0
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment
import com.bririnex.trucksmart.dialogfragment.BecomeMemberDialogFragment
import com.bririnex.trucksmart.fragments.main.MapFragment
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment
import com.bririnex.trucksmart.fragments.main.SettingsFragment
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment
import com.bririnex.trucksmart.fragments.parking.SiteFragment
import com.bririnex.trucksmart.fragments.payment.WebViewFragment
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment
import com.bririnex.trucksmart.fragments.pumpSmart.ManageFleetPaymentCards
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment
import com.bririnex.trucksmart.rx.RxBus
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = arrayOf(CoreModule::class))
interface AppComponent {
    /**
     * Members injection only fills fields on an instance that already exists, so the caller passes
     * itself and may read injected fields only after this returns.
     */
    fun inject(frontActivity: FrontActivity)
    fun inject(truckSmartApplication: TruckSmartApplication)
    fun inject(accontPinSignUpAuth0: AccountPinSignUpAuth0)
    fun inject(accountPinSignUpDialogFragment: AccountPinSignUpDialogFragment)
    fun inject(becomeMemberDialogFragment: BecomeMemberDialogFragment)
    fun inject(callReserveParkingFragment: CallReserveParkingFragment)
    fun inject(siteFragment: SiteFragment)
    fun inject(mapFragment: MapFragment)
    fun inject(serviceMenuFragment: ServicesMenuFragment)
    fun inject(settingsFragment: SettingsFragment)
    fun inject(pumpSmartUserEntry: PumpSmartUserEntry)
    fun inject(addFleetCardFragment: AddFleetCardFragment)
    fun inject(manageFleetPaymentCards: ManageFleetPaymentCards)
    fun inject(webViewFragment: WebViewFragment)
    fun inject(ultraOneFragment: UltraOneFragment)


    /**
     * Provision method returning the same RxBus that provideBus supplies.
     */
    fun bus(): RxBus
}
