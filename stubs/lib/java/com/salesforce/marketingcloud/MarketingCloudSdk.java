// Stand-in for the Marketing Cloud SDK: always ready; keeps contact key, tags and attributes in memory, sends nothing.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * In this stub requestSdk hands the listener the one shared instance at once, with no
 * initialization; getPushToken is always null, enablePush and enableGeofenceMessaging only set
 * flags, and commit always returns true. getSdkState reports only the stored values, with each
 * section as a JSON string.
 */
public class MarketingCloudSdk {
    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static final MarketingCloudSdk INSTANCE = new MarketingCloudSdk();

    private final AnalyticsManager analyticsManager = new AnalyticsManager();
    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final RegionMessageManager regionMessageManager = new RegionMessageManager();
    private final RegistrationManager registrationManager = new RegistrationManager();

    public static void requestSdk(WhenReadyListener listener) {
        listener.ready(INSTANCE);
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }

    public RegionMessageManager getRegionMessageManager() {
        return regionMessageManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public JSONObject getSdkState() {
        try {
            return new JSONObject()
                    .put("PushMessageManager", new JSONObject().put("pushEnabled", pushMessageManager.pushEnabled).toString())
                    .put("RegionMessageManager", new JSONObject().put("geofenceEnabled", regionMessageManager.geofenceEnabled).toString())
                    .put("RegistrationManager", new JSONObject().put("contactKey", registrationManager.contactKey)
                            .put("tags", registrationManager.tags.toString()).put("attributes", new JSONObject(registrationManager.attributes)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PushMessageManager {
        boolean pushEnabled;

        public String getPushToken() {
            return null;
        }

        public JSONObject getPushDebugInfo() {
            return new JSONObject();
        }

        public void enablePush() {
            pushEnabled = true;
        }
    }

    public static class RegionMessageManager {
        boolean geofenceEnabled;

        public boolean enableGeofenceMessaging() {
            geofenceEnabled = true;
            return true;
        }
    }

    public static class RegistrationManager {
        String contactKey;
        final Set<String> tags = new LinkedHashSet<>();
        final Map<String, String> attributes = new LinkedHashMap<>();

        public String getContactKey() {
            return contactKey;
        }

        public Editor edit() {
            return new Editor();
        }

        public class Editor {
            private String newContactKey;
            private final Set<String> newTags = new LinkedHashSet<>();
            private final Map<String, String> newAttributes = new LinkedHashMap<>();

            public Editor setContactKey(String contactKey) {
                newContactKey = contactKey;
                return this;
            }

            public Editor addTags(String... tags) {
                for (String tag : tags)
                    if (tag != null)
                        newTags.add(tag);
                return this;
            }

            public Editor setAttribute(String key, String value) {
                newAttributes.put(key, value);
                return this;
            }

            public boolean commit() {
                synchronized (RegistrationManager.this) {
                    if (newContactKey != null)
                        contactKey = newContactKey;
                    tags.addAll(newTags);
                    attributes.putAll(newAttributes);
                }
                return true;
            }
        }
    }
}
