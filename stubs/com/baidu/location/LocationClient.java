/** Stand-in for the Baidu location SDK (replaces its client): hands on to Android's LocationManager. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /** Hands every fix (on the main thread) to the registered listeners. */
    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Coordinates pass on as Android's WGS-84 values and the option's coordinate type is
            // ignored, whereas the Baidu SDK converts them to that type.
            BDLocation fix = new BDLocation(location);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Requests network fixes (GPS when network location is off and the option allows it) every
     * scan span. Without the location permission nothing is requested and the client stays stopped.
     */
    public void start() {
        String provider = getProvider();
        if (provider == null) {
            return;
        }
        try {
            // A scan span of 0 asks Android for continuous updates here, whereas the Baidu SDK
            // then gives a single fix.
            locationManager.requestLocationUpdates(provider, Math.max(option.getScanSpan(), 0), 0,
                    fixListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            started = false;
        }
    }

    public void stop() {
        locationManager.removeUpdates(fixListener);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public String getVersion() {
        return "LocationManager stand-in 1.0";
    }

    /** No hot-spot query is sent. */
    public boolean requestHotSpotState() {
        return false;
    }

    /** Asks for one fix now. */
    public void requestLocation() {
        String provider = getProvider();
        if (provider == null) {
            return;
        }
        try {
            locationManager.requestSingleUpdate(provider, fixListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission: no fix
        }
    }

    /**
     * Does nothing here, unlike the Baidu SDK, which serves location to pages in the WebView.
     */
    public void enableAssistantLocation(WebView webView) {
    }

    public void disableAssistantLocation() {
    }

    private String getProvider() {
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (option.isOpenGps() && providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }
}
