package com.bririnex.trucksmart.account;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.auth0.android.lock.LockActivity;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugHangTest {
    @Test
    public void hang() throws Exception {
        AccountFlow app = new AccountFlow();
        app.click(AccountFlow.view(app.await(landingPageDialogFragment.class), R.id.landing_page_dialog_fragment_sign_in));
        LockActivity lock = app.lock();
        View link = AccountFlow.findText(lock.findViewById(android.R.id.content), lock.getString(R.string.auth_register));
        link.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        run(2000);
        System.out.println("DBG lock finishing " + lock.isFinishing());
        for (ActivityController<?> c : app.host.activities)
            if (c.get() == app.front) c.pause().resume();
        for (int round = 0; round < 3; round++) {
            run(3000);
            dump();
        }
    }

    static void run(int n) {
        android.os.Looper l = android.os.Looper.getMainLooper();
        int i = 0;
        while (i < n && !shadowOf(l).isIdle()) { shadowOf(l).runOneTask(); i++; }
        System.out.println("DBG ran " + i + " idle=" + shadowOf(l).isIdle());
    }

    static void dump() throws Exception {
        Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        for (Object v : (java.util.List<?>) f.get(g)) walk((View) v, "");
    }

    static void walk(View v, String ind) {
        if (v.isLayoutRequested()) {
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            System.out.println("DBG " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
