/*
 * Drives a normal launch as far as FrontActivity and reports what appears, for a person to read
 * rather than for assertions.
 */
package com.bririnex.trucksmart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririnex.trucksmart.activities.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (`mvn test -Dtest=StartApp`): starts the backend stand-in, launches the manifest's
 * launcher activity, runs the main looper until FrontActivity shows, prints the texts on screen and saves a
 * screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        host.launch();
        host.runUntil(() -> host.current() instanceof FrontActivity, 60000);
        // Fifty more looper steps after FrontActivity appears let its posted start-up work and
        // dialogs settle before the screen is read.
        for (int i = 0; i < 50; i++) host.step();
        Activity front = host.current();
        View root = front.getWindow().getDecorView();
        System.out.println("Screen: " + front.getClass().getSimpleName());
        printTexts(root);
        // Dialogs live in their own windows outside the activity's decor view, so each one still
        // showing is printed on its own.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("Dialog:");
                printTexts(d.getWindow().getDecorView());
            }
        }
        // The bitmap takes the decor view's laid-out size, and native graphics mode draws real
        // pixels into it. The system property start.screenshot overrides the output path.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot", "target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty texts are not printed.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
