// Stand-in for com.amap.api.location.AMapLocationClientOption (AMap location SDK, not on the class path).
package com.amap.api.location;

public class AMapLocationClientOption {

    private boolean onceLocation = false;
    private long interval = 2000;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    /** Milliseconds between fixes in continuous mode (at least 1000). */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = Math.max(1000, interval);
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
