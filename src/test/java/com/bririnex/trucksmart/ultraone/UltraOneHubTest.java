/*
 * Checks the UltraONE tab after sign-in. The hub's greeting and first special must show, and the
 * special must open a screen whose image loads. The balances button must load a web page for the
 * account. That page's URL is then fetched again over the network to check its content.
 */
package com.bririnex.trucksmart.ultraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.specials.ShowSpecialFragment;
import com.bririnex.trucksmart.fragments.ultraone.BalancesFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UltraOneHubTest {

    @Test
    public void hubGreetsMemberAndOpensItsSpecial() {
        UltraOne u = UltraOne.signedIn();
        u.tab(R.id.action_ultraone);
        UltraOneFragment hub = u.find(UltraOneFragment.class);
        assertEquals("Welcome, Dale Driver", ((TextView) hub.getView().findViewById(R.id.titleheader2)).getText().toString());

        RecyclerView specials = hub.getView().findViewById(R.id.recyclerViewUltraOneSpecials);
        // The specials list fills asynchronously, so the test waits until the view holder at
        // position 0 exists.
        View item = u.await(() -> {
            RecyclerView.ViewHolder h = specials.findViewHolderForAdapterPosition(0);
            return h == null ? null : h.itemView;
        });
        u.click(item.findViewById(R.id.imageFilter));
        ShowSpecialFragment special = u.screen(ShowSpecialFragment.class);
        View image = special.getView().findViewById(R.id.image);
        // Passes once the image's background has become a BitmapDrawable, that is, once the
        // special's picture has loaded.
        u.await(() -> image.getBackground() instanceof BitmapDrawable ? true : null);
    }

    @Test
    public void balancesShowTheAccountsPage() throws Exception {
        UltraOne u = UltraOne.signedIn();
        u.tab(R.id.action_ultraone);
        u.click(u.find(UltraOneFragment.class).getView().findViewById(R.id.balances));
        BalancesFragment balances = u.screen(BalancesFragment.class);
        WebView web = balances.getView().findViewById(R.id.balance_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("accountNumber=" + UltraOne.ACCOUNT));
        // Opens the loaded URL with java.net.URL, outside the WebView, so the page text can be
        // read; the test fails if the page cannot be fetched.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Dale Driver, account " + UltraOne.ACCOUNT));
        }
    }
}
