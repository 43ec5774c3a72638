/*
 * Only the main process is set up: a process whose name contains a colon returns at once, so its
 * Constant paths and GlobalData.appContext stay unset. The order matters. Paths come from the
 * internal files folder and the folders are created first. Then the context is published. Only
 * after that do the location client, DeviceService and ProductCatalog start, because they can read
 * those statics.
 */
package com.garrevan.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.GlobalData;
import com.garrevan.garrevan.service.DeviceService;

import java.io.File;
import java.util.List;

/**
 * The application base: sets the folders, the app context, the location client, connects to the
 * cloud and loads the product catalog (main process only).
 */
public class CloudWindowApp extends Application {

    protected String rootPath;

    public LocationManager2 locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // When the pid is not in the running list, the package name comes back instead; it has no
        // colon, so setup still runs.
        if (getProcessNameByPid(this, android.os.Process.myPid()).contains(":")) {
            return;
        }
        initPaths();
        // mkdirs also creates missing parents, so each call succeeds even if an outer folder is
        // missing.
        new File(Constant.GARREVAN_DIR).mkdirs();
        new File(Constant.CLOUD_WINDOW_DIR).mkdirs();
        new File(Constant.LOG_DIR).mkdirs();
        GlobalData.appContext = this;
        locationManager = new LocationManager2(this);
        DeviceService.getInstance().connect();
        ProductCatalog.getInstance().switchProduct(AppConfig.appSecret);
    }

    /**
     * Folders under the app's files folder: garrevan, garrevan/cloudWindow, garrevan/cloudWindow/log.
     */
    protected void initPaths() {
        rootPath = getFilesDir().getAbsolutePath();
        Constant.GARREVAN_DIR = rootPath + File.separator + "garrevan";
        Constant.CLOUD_WINDOW_DIR = Constant.GARREVAN_DIR + File.separator + "cloudWindow";
        Constant.LOG_DIR = Constant.CLOUD_WINDOW_DIR + File.separator + "log";
    }

    /**
     * Name of the process with this pid; the package name when it is not found.
     */
    public String getProcessNameByPid(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid && process.processName != null) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
