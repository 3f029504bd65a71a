/*
 * Checks that the launcher opens TitleScreen with a content view, and that running the looper
 * moves on to FrontActivity. It also checks that TitleScreen finishes itself rather than staying
 * underneath.
 */
package com.bririnex.trucksmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.activities.TitleScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launcherShowsSplashThenFrontActivity() {
        AppHost host = new AppHost();
        Activity first = host.launch();
        assertEquals(TitleScreen.class, first.getClass());
        assertNotNull(first.findViewById(android.R.id.content));
        host.runUntil(() -> host.current() instanceof FrontActivity, 30000);
        assertTrue(first.isFinishing());
    }
}
