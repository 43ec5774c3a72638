/*
 * Keeps one location client in static fields, so every instance shares it: the first constructor
 * creates it with the default option and later instances reuse it. The other methods forward
 * listener registration, start, stop, single requests, option changes and WebView assistance to
 * that client, so an instance must be constructed before they are used, and setOption leaves a
 * running client stopped until start is called again.
 */
package com.garrevan.base;

import android.content.Context;
import android.webkit.WebView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationManager2 {
    /**
     * Assigned only by the first constructor; static, so every instance and the static setOption
     * act on this same client.
     */
    private static LocationClient locationClient;
    private static LocationClientOption customOption;
    private static LocationClientOption defaultOption;
    /**
     * Guards creation in the constructor and the start and stop calls, so two threads constructing
     * at once still create only one client.
     */
    private static Object lock = new Object();

    /**
     * The context only matters for the first instance; later constructions find the client already
     * set and leave it, including its option, unchanged.
     */
    public LocationManager2(Context appContext) {
        synchronized(lock) {
            if (locationClient == null) {
                locationClient = new LocationClient(appContext);
                locationClient.setLocOption(getDefaultOption());
            }
        }
    }

    /**
     * Returns true when the listener was handed to the client and false for null, which registers
     * nothing.
     */
    public boolean addListener(BDAbstractLocationListener listener) {
        boolean rst = false;
        if (listener != null) {
            locationClient.registerLocationListener(listener);
            rst = true;
        }

        return rst;
    }

    public void removeListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * Only creates or returns the stored option and never applies it to the client; edits take
     * effect once the option is passed to setOption. Before any setOption call this is a blank
     * option, not the default one the client was given.
     */
    public LocationClientOption getOption() {
        if (customOption == null) {
            customOption = new LocationClientOption();
        }
        return customOption;
    }

    public String getVersion() {
        if (locationClient != null) {
            return locationClient.getVersion();
        }
        return null;
    }

    public boolean isStarted() {
        return locationClient.isStarted();
    }

    public boolean isHotSpotState() {
        return locationClient.requestHotSpotState();
    }

    public void requestLocation() {
        if (locationClient != null) {
            locationClient.requestLocation();
        }
    }

    /**
     * The isStarted check means two start calls in a row start the client once.
     */
    public void start() {
        synchronized(lock) {
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    public void stop() {
        synchronized(lock) {
            if (locationClient != null) {
                locationClient.stop();
            }
        }
    }

    /**
     * A running client is stopped before the new option is applied and is not restarted, so start
     * must be called again. A null option changes nothing and gives false. Being static, this
     * needs an instance to have been constructed first.
     */
    public static boolean setOption(LocationClientOption option) {
        if (option != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            LocationManager2.customOption = option;
            locationClient.setLocOption(option);
            return true;
        }
        return false;
    }

    /**
     * Built on the first call and cached in a static field, so every later call returns the same
     * object.
     */
    public LocationClientOption getDefaultOption() {
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
            defaultOption.setCoorType("bd09ll");// 设置返回的定位结果坐标系
            defaultOption.setScanSpan(3000);// 定位请求间隔，单位毫秒
            defaultOption.setIsNeedAddress(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setNeedDeviceDirect(false);
            defaultOption.setLocationNotify(false);
            defaultOption.setIgnoreKillProcess(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setIsNeedLocationPoiList(true);
            defaultOption.SetIgnoreCacheException(false);
            defaultOption.setOpenGps(true);
            defaultOption.setIsNeedAltitude(false);
        }

        return defaultOption;
    }

    public void enableAssistant(WebView wv) {
        if (locationClient != null) {
            locationClient.enableAssistantLocation(wv);
        }
    }

    public void disableAssistant() {
        if (locationClient != null) {
            locationClient.disableAssistantLocation();
        }
    }
}
