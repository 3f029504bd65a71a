/*
 * Abstract base for the app's fragments that keeps a reference to the host CustomActivity from
 * onAttach until onDetach and forwards navigation, back-stack and analytics calls to it. It also
 * stores a requesting fragment and request code for the update-listener contract, and offers
 * progress helpers. Methods that dereference customActivity need the fragment to be attached to a
 * CustomActivity first.
 */
package com.bririnex.trucksmart.fragments.main

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import com.bririnex.trucksmart.Interface.OnRequestUpdateListener
import com.bririnex.trucksmart.R
import com.bririnex.trucksmart.activities.CustomActivity
import com.bririnex.trucksmart.util.DialogsForApp

/**
 * A simple [Fragment] subclass.
 */
abstract class BaseFragment : Fragment(), OnRequestUpdateListener {

    private var dialogApp: DialogsForApp? = null

    /**
     * Set only when the attached context is a CustomActivity and reset to null in onDetach; the
     * navigation helpers dereference it with !!, so they must run while attached to one.
     */
    var customActivity: CustomActivity? = null
        private set

    private var fireBaseAnalytics: FirebaseAnalytics? = null

    /**
     * Filled together with requestCode by setRequestFragment; both getters use !!, so
     * setRequestFragment must be called before either of them.
     */
    private var requestFragment: BaseFragment? = null

    private var requestCode: Int? = null

    private var progressBar: ContentLoadingProgressBar? = null

    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null


    protected abstract fun init()

    fun givesDialogClass(): DialogsForApp? {
        return dialogApp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    fun getFusedLocationProviderClient(context: Context?): FusedLocationProviderClient {
        // A new client is fetched and cached on every call; a null context fails at the !! before
        // any client is made.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!)
        return mFusedLocationProviderClient!!
    }

    fun setFireBaseAnalytics(fireBaseAnalytics: FirebaseAnalytics) {
        this.fireBaseAnalytics = fireBaseAnalytics
    }

    fun navigateToFragment(fragment: BaseFragment) {
        customActivity!!.navigateToFragment(fragment)
    }

    fun navigateToFragmentForService(fragment: BaseFragment, goService: Boolean) {
        customActivity!!.navigateToFragmentForService(fragment, goService)
    }

    fun removeTheFragment(fragment: BaseFragment) {
        customActivity!!.supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    fun navigateToFragmentReplaceBackStack(fragment: BaseFragment) {
        customActivity!!.navigateToFragmentReplaceBackStack(fragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CustomActivity) {
            customActivity = context
        }
        // A fresh DialogsForApp is made on every attach, so givesDialogClass returns null before
        // the first onAttach.
        dialogApp = DialogsForApp()
    }

    override fun onDetach() {
        customActivity = null
        super.onDetach()
    }

    fun showProgressBar() {
        progressBar?.show()
    }

    fun hideProgressBar() {
        progressBar?.hide()
    }

    fun popbackStack() {
        // Pops only when the back stack has entries, so calling this on an empty stack does
        // nothing.
        if (customActivity!!.supportFragmentManager.backStackEntryCount > 0) {
            customActivity!!.supportFragmentManager.popBackStack()
        }
    }

    fun setFirebaseAnalytics(screenNameId: Int) {
        // Needs setFireBaseAnalytics called first and the fragment attached; screenNameId is a
        // string resource resolved to the screen name.
        fireBaseAnalytics!!.setCurrentScreen(customActivity!!, getString(screenNameId), null)
    }

    override fun onRequestUpdate(requestCode: Int, resultCode: Int, data: Intent?) {
        TODO("not implemented") // TODO needs implementation

    }

    override fun setRequestFragment(requestFragment: BaseFragment, requestCode: Int) {
        this.requestFragment = requestFragment
        this.requestCode = requestCode
    }

    override fun getRequestFragment() : BaseFragment {
        return requestFragment!!
    }

    override fun getRequestCode(): Int {
        return requestCode!!
    }


    fun showProgressForMillis(millis: Long) {
        val pd = ProgressDialog(context)
        pd.setMessage(getString(R.string.special_loading))
        pd.show()
        // Closes the dialog on the main thread after millis; if it was already dismissed,
        // isShowing is false and nothing happens.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                if (pd.isShowing) {
                    pd?.dismiss()
                }
            }
        }, millis)
    }

}
