// Stand-in for Radar's RadarTrackingOptions: the tracking settings the app passes to startTracking.
package io.radar.sdk;

public final class RadarTrackingOptions {
    public final Radar.RadarTrackingPriority priority;
    public final Radar.RadarTrackingOffline offline;
    public final Radar.RadarTrackingSync sync;

    private RadarTrackingOptions(Builder builder) {
        priority = builder.priority;
        offline = builder.offline;
        sync = builder.sync;
    }

    public static final class Builder {
        private Radar.RadarTrackingPriority priority;
        private Radar.RadarTrackingOffline offline;
        private Radar.RadarTrackingSync sync;

        public Builder priority(Radar.RadarTrackingPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder offline(Radar.RadarTrackingOffline offline) {
            this.offline = offline;
            return this;
        }

        public Builder sync(Radar.RadarTrackingSync sync) {
            this.sync = sync;
            return this;
        }

        public RadarTrackingOptions build() {
            return new RadarTrackingOptions(this);
        }
    }
}
