/*
 * Tracks the activity most recently started or resumed, and restyles the Lock login screen
 * whenever a LockActivity is created or resumed. Each such callback starts a FixupLockScreen task.
 * On a background thread, the task polls until the password field exists, running each lookup on
 * the UI thread. Then, on the main thread, it fills in the saved username and adds an instruction
 * line and an underlined register link below the password field. It also moves the change-password
 * button below them, tints the chevron and sets the title. A view tag stops the added views from
 * appearing twice when more than one task reaches that point.
 */
package com.bririnex.trucksmart

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.DrawableCompat
import com.auth0.android.lock.LockActivity
import com.auth0.android.lock.views.ValidatedInputView
import com.auth0.android.lock.views.ValidatedUsernameInputView
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment
import kotlin.jvm.JvmStatic

class ActivityMangler : Application.ActivityLifecycleCallbacks {

    val TAG = "ActivityMangler"

    companion object {
        /**
         * Holds the last activity passed to onActivityStarted or onActivityResumed; Java callers
         * read it through the static accessor below.
         */
        var currentActivity: Activity? = null
        @JvmStatic fun currentActivity(): Activity? {
            return currentActivity
        }
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity) {

        // Recorded before the type check so that every activity is tracked, while only
        // LockActivity gets the layout changes.
        currentActivity = activity

        if (activity !is LockActivity) return;

        // This runs on every resume as well as on create, so several tasks can target the same
        // screen; the tag check in onPostExecute keeps their view additions from being repeated.
        FixupLockScreen(activity.findViewById(android.R.id.content), activity).execute()
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(a: Activity?) { }

    override fun onActivitySaveInstanceState(a: Activity?, bundle: Bundle?) { }

    override fun onActivityStopped(a: Activity?) { }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

        if (activity !is LockActivity) return;

        FixupLockScreen(activity.findViewById(android.R.id.content), activity).execute()
    }

    /**
     * Waits in doInBackground for Lock's form to be inflated, then edits the layout in
     * onPostExecute on the main thread; view is the activity's content root.
     */
    class FixupLockScreen(var view: View, val activity: Activity) : AsyncTask<Void, Void, Void>() {
        var mainDialogFragment: MainDialogFragment? = null;

        val TAG = "FixupLockScreen"

        // Waits (up to 500 tries, 10 ms apart) for the Lock password field to be inflated.
        override fun doInBackground(vararg p0: Void?): Void? {
            var tries = 0;

            var processing = true;
            while(processing && tries < 500) {
                tries++

                val lookup = FutureTask<ValidatedInputView?>(Callable { view.findViewById<ValidatedInputView>(R.id.com_auth0_lock_input_password) })
                activity.runOnUiThread(lookup)
                val formView = lookup.get()

                if (formView == null) {
                    Thread.sleep(10)
                } else {
                    processing = false;

                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            // If the username field is not present, nothing on the screen is changed.
            val usernameView = view.findViewById<ValidatedUsernameInputView>(R.id.com_auth0_lock_input_username_email)

            if (usernameView != null) {
                // Uses the "Username" value from default shared preferences, or an empty string
                // when none is stored.
                usernameView.setText(PreferenceManager.getDefaultSharedPreferences(view.context).getString("Username", ""));

                val usernameViewParent = usernameView.parent

                // A safe cast, so a parent of any other layout type skips all the customisation
                // below.
                val usernameViewParentLL = usernameViewParent as? RelativeLayout;

                // The tag marks the added message, so a second task that finds it leaves the
                // layout alone.
                if (usernameViewParentLL != null && usernameViewParentLL.findViewWithTag<View>(TAG) == null) {
                    val passwordView = view.findViewById<ValidatedInputView>(R.id.com_auth0_lock_input_password)
                    val newMessage = TextView(view.context)
                    newMessage.setText(view.context.getString(R.string.login_become_member_instructions))
                    newMessage.setGravity(Gravity.CENTER)
                    newMessage.setTextSize(18.0f)
                    newMessage.setMaxLines(2)
                    newMessage.setTextColor(Color.WHITE)

                    newMessage.setId(View.generateViewId())
                    newMessage.setTag(TAG)
                    val rele:RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rele.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // The message is placed under the password field; topMargin values here are
                    // raw pixels, not dp.
                    rele.addRule(RelativeLayout.BELOW, passwordView.getId());
                    rele.topMargin = 50;
                    (usernameView.parent as RelativeLayout).addView(newMessage, rele);

                    val newRegister = TextView(view.context)
                    newRegister.setText(view.context.getString(R.string.auth_register))
                    newRegister.setGravity(Gravity.CENTER)
                    newRegister.setTextSize(18.0f)
                    newRegister.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
                    newRegister.setTextColor(Color.WHITE)

                    newRegister.setId(View.generateViewId())
                    var onTouchListener:View.OnTouchListener = object: View.OnTouchListener {
                        override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                            // Any touch event, including the first ACTION_DOWN, stores
                            // Auth0RegisterClicked as true and closes the Lock screen; returning
                            // true consumes the event.
                            PreferenceManager.getDefaultSharedPreferences(view.context).edit().putBoolean("Auth0RegisterClicked", true).apply();

                            activity.finish();

                            return true;
                        }
                    }

                    newRegister.setOnTouchListener(onTouchListener);
                    val rele2:RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The register link is chained below the message by the id generated for it
                    // above.
                    rele2.addRule(RelativeLayout.BELOW, newMessage.getId());
                    rele2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rele2.topMargin = 60

                    usernameViewParentLL.addView(newRegister, rele2);

                    var changePasswordView = view.findViewById<TextView>(R.id.com_auth0_lock_change_password_btn);

                    var rele4:RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rele4.addRule(RelativeLayout.BELOW, newRegister.getId());
                    rele4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    rele4.topMargin = 200;
                    // The button is detached and then re-added with new rules, because a view can
                    // have only one parent; this moves it to 200 px below the register link.
                    usernameViewParentLL.removeView(changePasswordView);
                    usernameViewParentLL.addView(changePasswordView, rele4);

                    var chevronView = view.findViewById(R.id.com_auth0_lock_chevron) as AppCompatImageView
                    // The chevron drawable is tinted to a fixed RGB colour.
                    DrawableCompat.setTint(chevronView.drawable, Color.rgb(5, 77, 123));

                    var titleView = view.findViewById(R.id.com_auth0_lock_title) as TextView
                    titleView.setText(R.string.text_signin);
                }
            }
        }
    }
}
