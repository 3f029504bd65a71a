package com.bririnex.trucksmart.ultraone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpProbeTest {
    @Test
    public void probe() throws Exception {
        new com.bririnex.trucksmart.AppHost();
        try {
            org.apache.http.impl.client.DefaultHttpClient c = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.HttpResponse r = c.execute(new org.apache.http.client.methods.HttpGet("https://services.vendor.example/mobile/images/ad_ultraone.png"));
            System.out.println("PROBE status " + r.getStatusLine());
        } catch (Throwable t) {
            System.out.println("PROBE failed");
            t.printStackTrace(System.out);
        }
    }
}
