/*
 * Base for dialog fragments that keeps the hosting CustomActivity between onAttach and onDetach
 * and routes back presses through the child fragment stack. Subclasses must set progressBar and
 * fireBaseAnalytics before calling the helpers that use them. Back handling defers to
 * backClickForAuth0 when an AccountPinSignUpAuth0 child is present, otherwise pops one child
 * entry, or dismisses the dialog when nothing was popped.
 */
package com.bririnex.trucksmart.dialogfragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.bririnex.trucksmart.activities.CustomActivity

abstract class BaseDialogFragment:DialogFragment(){
    open var progressBar: ContentLoadingProgressBar? = null
    /**
     * Null when the host is not a CustomActivity or after detach.
     */
    var customActivity: CustomActivity? = null
        private set
    lateinit var fireBaseAnalytics: FirebaseAnalytics
    var mainDialogFragment: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CustomActivity) {
            customActivity = context
        }
    }

    override fun onDetach() {
        customActivity = null
        super.onDetach()
    }

    protected abstract fun init()

    protected abstract fun backClickForAuth0()

    open fun onBackPressed() {
        val fragment = childFragmentManager.findFragmentByTag("AccountPinSignUpAuth0")

        if (fragment is AccountPinSignUpAuth0) {
            backClickForAuth0()
        } else {
            // Returns false on an empty child back stack, which is the case that dismisses the
            // dialog.
            val result = childFragmentManager.popBackStackImmediate()
            if (result) {
                val list = childFragmentManager.getFragments()
                val visibleFragment = list.lastOrNull() as? DialogFragment
            }
            else {
                this.dismiss()
            }
        }


    }

    open fun onBackPressedMe() {
        // Throws if no CustomActivity is attached.
        customActivity!!.finish()
    }

    open fun showProgressBar() {
        progressBar!!.show()
    }

    open fun hideProgressBar() {
        progressBar!!.hide()
    }

    open fun setFirebaseAnalytics(screenNameId: Int) {
        // The cast fails when customActivity is null.
        fireBaseAnalytics.setCurrentScreen((customActivity as Activity), getString(screenNameId), null /* class override */)
    }

    fun hideKeyboard() {
        customActivity?.let { it.hideKeyBoard() }
    }

}
