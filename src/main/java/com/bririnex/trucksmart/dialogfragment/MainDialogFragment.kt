/*
 * A full-screen dialog that hosts a single container, R.id.fragment_content, and swaps child
 * fragments into it through its own child fragment manager. Callers set the boolean flags (and,
 * for the cashier screen, the arguments) before the dialog is created; onActivityCreated then
 * reads them once to build the first child. Later screens come in through the replace and add
 * helpers, which differ in animations, back-stack naming and commit mode. Back key presses on the
 * dialog go through onKey to onBackPressed. onSaveInstanceState stores the top back-stack entry
 * name, and onActivityCreated reads it again on restore.
 */
package com.bririnex.trucksmart.dialogfragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.bririnex.trucksmart.Interface.BottomNavigationListener
import com.bririnex.trucksmart.R
import com.bririnex.trucksmart.fragments.posRedemption.POSRedemptionCashierFragment

class MainDialogFragment : BaseDialogFragment(), DialogInterface.OnKeyListener {


    /**
     * Assigned in init from the inflated layout, so it stays null until onViewCreated has run.
     */
    override var progressBar: ContentLoadingProgressBar? = null
    /**
     * These flags are read only in onActivityCreated and checked in a fixed order, where the first
     * true one wins: with both shouldShowTerms and shouldShowLandingPage set, only the terms
     * screen is built.
     */
    var shouldShowLandingPage = false
    var shouldShowAuth0SignIn = false
    var shouldShowTerms = false
    var shouldShowBecomeMemberDialogFragment = false
    var shouldShowAccountPinSignUpDialogFragment = false
    /**
     * The two FromService flags are not checked on their own; each is only copied into the
     * arguments of its matching screen when that screen is the one chosen.
     */
    var shouldShowAccountPinSignUpDialogFragmentFromService = false
    var shouldShowBecomeMemberDialogFragmentFromService = false
    var shouldShowPOSRedemptionCashierFragment = false


    /**
     * Called from onViewCreated after super, so requireView has a view to return; the cast throws
     * if the view with that id is not a ContentLoadingProgressBar.
     */
    override fun init() {
        progressBar = requireView().findViewById<View>(R.id.loading_progress) as ContentLoadingProgressBar
    }

    /**
     * Pushes a fresh landing page over the current child, using this dialog's own tag both as the
     * child tag and as the back-stack entry name.
     */
    override fun backClickForAuth0() {
        val fragment = landingPageDialogFragment()
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right, R.anim
                .slide_out_left, android.R.anim
                .slide_in_left, android.R.anim
                .slide_out_right
        )
        transaction.replace(R.id.fragment_content, fragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the framework creates the dialog, for the frameless
        // Material Light style to apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light)
    }

    companion object {
        fun newInstance() = MainDialogFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layout = view.findViewById<FrameLayout>(R.id.fragment_content)

        init()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs on first creation, or on restore when the saved "current_fragment" is non-empty. A
        // restore with no saved back-stack entry leaves the key absent, so nothing is built; the
        // dialog key listener is set either way.
        if (savedInstanceState == null || (!TextUtils.isEmpty(
                savedInstanceState
                    .getString("current_fragment")
            ))
        ) {
            // This is the only place the lateinit field is assigned. If no flag is true, the
            // transaction is committed with no operations and the container stays empty.
            transaction = childFragmentManager
                .beginTransaction()

            if (shouldShowTerms) {
                val fragment = termsForAppWebviewDialogFragment()
                transaction.replace(R.id.fragment_content, fragment, "termsForAppWebviewDialogFragment")
            } else if (shouldShowLandingPage) {
                val fragment = landingPageDialogFragment()
                transaction.replace(R.id.fragment_content, fragment, "landingPageDialogFragment")
            } else if (shouldShowBecomeMemberDialogFragment) {
                val fragment = BecomeMemberDialogFragment()
                val bundle = Bundle();
                bundle.putBoolean("shouldShowBecomeMemberDialogFragmentFromService", shouldShowBecomeMemberDialogFragmentFromService);
                fragment.arguments = bundle
                transaction.replace(R.id.fragment_content, fragment, "BecomeMemberDialogFragment")
            } else if (shouldShowAccountPinSignUpDialogFragment) {
                val fragment = AccountPinSignUpDialogFragment()
                val bundle = Bundle();
                bundle.putBoolean("shouldShowAccountPinSignUpDialogFragmentFromService", shouldShowAccountPinSignUpDialogFragmentFromService);
                fragment.arguments = bundle
                transaction.replace(R.id.fragment_content, fragment, "AccountPinSignUpDialogFragment")
            } else if (shouldShowPOSRedemptionCashierFragment) {


                // Values come from this dialog's own arguments. A missing key or null arguments
                // yields null, which is passed on unchanged; a non-String value under any key
                // makes the cast throw. The key "TransactionDate" keeps its capital T in both
                // places.
                val redemptionAmt = arguments?.get("redemptionAmt") as String?
                val nameOfAcctHolder = arguments?.get("nameOfAcctHolder") as String?
                val barcode = arguments?.get("barcode") as String?
                val transactionDate =
                    arguments?.get("TransactionDate") as String?
                val locationName = arguments?.get("locationName") as String?
                val acctNo = arguments?.get("acctNo") as String?
                val serialId = arguments?.get("serialId") as String?


                val fragment =
                    POSRedemptionCashierFragment()
                val bundle = Bundle();
                bundle.putBoolean(
                    "shouldShowPOSRedemptionCashierFragment",
                    shouldShowPOSRedemptionCashierFragment
                );
                bundle.putString("redemptionAmt", redemptionAmt);
                bundle.putString("nameOfAcctHolder", nameOfAcctHolder);
                bundle.putString("barcode", barcode);
                bundle.putString("TransactionDate", transactionDate);
                bundle.putString("locationName", locationName);
                bundle.putString("acctNo", acctNo);
                bundle.putString("serialId", serialId);
                fragment.arguments = bundle
                transaction.replace(
                    R.id.fragment_content,
                    fragment,
                    "posRedemptionCashier"
                )

            } else if (shouldShowAuth0SignIn) {
                val auth = AccountPinSignUpAuth0()
                transaction.replace(R.id.fragment_content, auth, "AccountPinSignUpAuth0")
            }
            transaction.commit()
        }
        // The key listener is set on every call, whether or not a child was built.
        dialog?.let {
            it.setOnKeyListener(this)
        }
    }


    /**
     * The child tag is the class's simple name and the back-stack entry has no name.
     * commitAllowingStateLoss lets this run after state is saved, but the change may not be
     * restored.
     */
    fun openDialogFragment(baseDialogFragment: BaseDialogFragment) {
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.replace(
            R.id.fragment_content,
            baseDialogFragment,
            baseDialogFragment.javaClass.simpleName
        )
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Only onActivityCreated uses this field; the helper methods declare a local transaction that
     * shadows it.
     */
    lateinit var transaction: FragmentTransaction

    /**
     * Only ACTION_UP of the back key is consumed, so one press triggers onBackPressed once.
     * ACTION_DOWN and all other keys return false and get default handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.action == KeyEvent.ACTION_UP) {
                onBackPressed()
                return true
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The last entry in the child fragment list is treated as the visible screen. tag.toString()
     * turns a null tag into "null", so untagged children fall through to super.onBackPressed.
     */
    override fun onBackPressed() {
        val fragmentManager = childFragmentManager
        val fragmentList: List<Fragment> = fragmentManager.fragments
        val lastFragment: Fragment = fragmentList.last()
        val currentTag = lastFragment.tag.toString()
        if (currentTag == "landingPageDialogFragment") {
            onBackPressedMe()
        } else {
            super.onBackPressed()

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.dialog_fragment_container, container, false)
    }

    /**
     * Names the back-stack entry with the tag, which onSaveInstanceState later stores. Example:
     * replaceFragment(f, "Pin") followed by a save stores "Pin" under "current_fragment".
     */
    fun replaceFragment(replacementFragment: DialogFragment, tag: String) {
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right, R.anim
                .slide_out_left, android.R.anim
                .slide_in_left, android.R.anim
                .slide_out_right
        )
        transaction.replace(R.id.fragment_content, replacementFragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    /**
     * Same as replaceFragment, except the entry has no name. On save, entry.name.toString() then
     * stores "null", which is not empty, so a restore still rebuilds the initial child.
     */
    fun replaceFragment2(replacementFragment: DialogFragment, tag: String) {
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right, R.anim
                .slide_out_left, android.R.anim
                .slide_in_left, android.R.anim
                .slide_out_right
        )
        transaction.replace(R.id.fragment_content, replacementFragment, tag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * No animations, and commitAllowingStateLoss instead of commit, so it can be called after
     * state has been saved.
     */
    fun replaceFragmentForAuth0(replacementFragment: DialogFragment, tag: String) {
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.replace(R.id.fragment_content, replacementFragment, tag)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Uses add instead of replace, so the previous child stays in the container underneath. The
     * added fragment becomes the last entry that onBackPressed inspects.
     */
    fun addFragment(addFragment: DialogFragment, tag: String) {
        val transaction = childFragmentManager
            .beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right, R.anim
                .slide_out_left, android.R.anim
                .slide_in_left, android.R.anim
                .slide_out_right
        )
        transaction.add(R.id.fragment_content, addFragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val fm = childFragmentManager
        // Only the top entry is saved. With two entries, index 1 is stored; with none, the key is
        // left absent.
        if (fm.backStackEntryCount >= 1) {
            val entry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1)
            outState.putString("current_fragment", entry.name.toString())
        }
    }

    /**
     * The as? cast makes the bottom-nav reset a no-op when the host activity does not implement
     * BottomNavigationListener; -1 is the value passed for no selection.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        hideKeyboard()
        // Clear the selection of the bottom-nav
        (activity as? BottomNavigationListener)?.stateBottomItemClicked(
            -1
        )
    }
}
