// Stand-in for Marketing Cloud's AnalyticsManager: page views are logged, not sent.
package com.salesforce.marketingcloud.analytics;

import android.util.Log;

public class AnalyticsManager {
    public void trackPageView(String url, String title, String item, String searchTerms) {
        Log.d("MarketingCloud", "page view: " + url + " " + title);
    }
}
