/*
 * Scans over Bluetooth LE for nearby devices, shows each recognised one in a three-column grid,
 * and hands a tapped device to the Wi-Fi configuration screen. processLogic builds the grid,
 * starts loading product categories on a background thread, then goes through the location
 * permission, location services and Bluetooth checks before startScan. onRequestPermissionsResult
 * and onActivityResult pick that chain back up when the user returns. Scan results arrive through
 * configListener, which matches each device's model id against the categories on the UI thread and
 * appends it to scannedDevices, the list the adapter shows. A 60-second timeout, the search icon
 * animation and the config mode are all stopped again in onDestroy.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvitra.bleconfig.BleDeviceManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigEventListener;
import com.ralvitra.bleconfig.DeviceInfo;
import com.ralvitra.bleconfig.BleDevice;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.GlobalData;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the location settings screen opened by openLocationSettings;
     * onActivityResult acts only on results carrying this code.
     */
    public static final int locationRequestCode = 100;

    private View tipLayout;
    private View cannotFindView;
    private RecyclerView deviceList;

    /**
     * Volatile because the background thread in processLogic writes it while onDeviceFound reads
     * it on the UI thread.
     */
    private volatile List<Category> categories;
    private CategoryScanBleDeviceAdapter adapter;
    /**
     * Holds one entry per MAC address and is the same list passed to the adapter through setList;
     * startScan and a BLE_OFF message empty it.
     */
    private List<CategoryScanBleDeviceBean> scannedDevices = new ArrayList<>();

    private ImageView searchIcon;
    private BleNetConfig bleConfig;
    private Animation rotateAnimation;
    /**
     * Built with no looper argument during activity construction, so it is bound to the main
     * thread and timeoutTask runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept so that a second call to showBleDialog can dismiss the dialog that is still showing.
     */
    private Dialog bleDialog;

    @Override
    protected void findViewById() {
        super.findViewById();
        tipLayout = findViewById(R.id.ble_scan_tip_layout);
        deviceList = findViewById(R.id.rv_search);
        titleText.setText(R.string.find_nearby_ble_device);
        searchIcon = findViewById(R.id.img_ble_search);
        cannotFindView = findViewById(R.id.tv_ble_search_can_not);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Either of these two message codes closes the screen; any other code is ignored.
        switch (msg.what) {
            case 3014:
                finish();
                break;
            case 3022:
                finish();
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_device_search);
    }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // resultCode is not used; the location state is queried again instead. If location is
            // still off the screen closes, otherwise the Bluetooth check and scan follow as in
            // checkPermissionAndScan, without showing the GPS prompt a second time.
            if (requestCode == locationRequestCode) {
                if (BleDeviceManager.getInstance().isLocationEnabled()) {
                    if (!BleDeviceManager.getInstance().isBluetoothEnabled()) {
                        showBleDialog();
                    } else {
                        startScan();
                    }
                } else {
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }
        }

        @Override
        public void onClick(View view) {
        // Opens a help page in WebViewActivity, passing it the page address and the screen title
        // as extras.
        if (view.getId() == R.id.tv_ble_search_can_not) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
                intent.putExtra("title",getString(R.string.find_nearby_ble_device));
                startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout stops it from touching searchIcon and bleConfig once the
        // activity is gone.
        handler.removeCallbacks(timeoutTask);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            searchIcon.clearAnimation();
        }
        // bleConfig is still null if processLogic did not get this far.
        if (bleConfig != null) {
            bleConfig.releaseConfigMode();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case PermissionUtils.REQUEST_LOCATION:
                // A denial, or an empty result array as when the request is interrupted, closes the
                // activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionAndScan();
                } else {
                    ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The adapter is given scannedDevices itself, so later setList calls with the same list
        // refresh the grid.
        adapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device,
                scannedDevices);
        deviceList.setLayoutManager(new GridLayoutManager(this, 3));
        deviceList.addItemDecoration(new BottomSpaceDecoration());
        deviceList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The tapped item supplies both the matched category and the config type chosen in
                // onDeviceFound; both are read through the activity's adapter field, not the
                // callback parameter.
                startWifiConfig(BleDeviceSearchActivity.this.adapter.getItem(position).getCategory(),
                        BleDeviceSearchActivity.this.adapter.getItem(position).getTypeForConfig());
            }
        });

        // A 2000 ms linear rotation gives the icon a steady spin. startScan starts it; the
        // timeout, BLE_OFF, showBleDialog and onDestroy clear it.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // configListener is a field initializer, so it is already set when processLogic runs and
        // is never null here.
        bleConfig = new BleNetConfig(GlobalData.appContext, configListener);
        bleConfig.setLedAndLogControl(false, true, 7);
        bleConfig.initLog(GlobalData.appContext, Constant.logUrl);

        // The categories load off the UI thread. onFindDevice walks this list and loads it itself
        // when a device comes first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categories = ProductCatalog.getInstance().getLeafCategories();
            }
        }).start();
        // Runtime location permission exists only from API 23. Below that, both the permission
        // request and the location services check are skipped and the flow goes straight to
        // Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                PermissionUtils.requestLocationPermission(this);
            } else {
                checkPermissionAndScan();
            }
        } else {
            if (!BleDeviceManager.getInstance().isBluetoothEnabled()) {
                showBleDialog();
            } else {
                startScan();
            }
        }

    }

    @Override
    protected void setListener() {
        cannotFindView.setOnClickListener(this);
    }

    /**
     * No scan can run while Bluetooth is off, so the animation stops. Pressing the button only
     * asks for Bluetooth to be switched on; the scan restarts when onConfigMessage reports BLE_ON.
     */
    private void showBleDialog() {
        searchIcon.clearAnimation();
        if (bleDialog != null && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }
        bleDialog =new Dialog(this,R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleDeviceManager.getInstance().enableBluetooth();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }

    private ConfigEventListener configListener = new ConfigEventListener() {
        @Override
        public void onDeviceFound(final BleDevice device) {
            // The callback may arrive off the UI thread, so the list and views are changed only
            // inside runOnUiThread.
            LogUtils.debug(TAG, "onFindDevice : " + device.getName());
            BleDeviceSearchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // MACs are compared case-insensitively, so repeated reports of a device
                    // already shown end here without changes.
                    for (CategoryScanBleDeviceBean deviceBean : scannedDevices) {
                        if (device.getMac().equalsIgnoreCase(deviceBean.getDeviceMac())) {
                            //已添加过的设备，不显示
                            return;
                        }
                    }

                    Category matchedCategory = null;
                    Category rootCategory = null;
                    // The first category whose model id matches wins. For "yhsqgg" the parent
                    // category is the grandparent when there is one, else the parent. A match with
                    // no parent leaves rootCategory null and the device is dropped. Other models use
                    // the matched category itself as parent. A device found before the background
                    // thread has set the list loads it here.
                    if (categories == null) {
                        categories = ProductCatalog.getInstance().getLeafCategories();
                    }
                    // Example: a "yhsqgg" device matching leaf C, whose parent is P and
                    // grandparent G, gets G; if C has only P, it gets P. A model "abc" matching C
                    // uses C as its parent category.
                    for (Category category : categories) {
                        if (category.getModelId().equalsIgnoreCase(device.getModelId())) {
                            if ("yhsqgg".equalsIgnoreCase(device.getModelId())) {
                                //取最上层的父品类
                                if (category.getParent() != null) {
                                    if (category.getParent().getParent() != null) {
                                        rootCategory = category.getParent().getParent();
                                    } else {
                                        rootCategory = category.getParent();
                                    }
                                }
                            } else {
                                rootCategory = category;
                            }
                            matchedCategory = category;
                            break;
                        }
                    }
                    // Devices with no matching model id, or a "yhsqgg" match with no parent, are
                    // never shown.
                    if (matchedCategory == null || rootCategory == null) {
                        return;
                    }
                    // The bean keeps the matched leaf category; the parent found above is set on
                    // it separately.
                    CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(matchedCategory, device.getMac(), device.getDeviceId());
                    // Devices advertising as "MTLINK" or "MTLINK_yhsqgg" get config type "700"
                    // instead of the category's type. This value later becomes the deviceAddType
                    // extra.
                    if ("MTLINK".equalsIgnoreCase(device.getName()) || "MTLINK_yhsqgg".equalsIgnoreCase(device.getName())) {
                        bean.setTypeForConfig("700");
                    } else {
                        bean.setTypeForConfig(matchedCategory.getType());
                    }
                    bean.setParentCategory(rootCategory);
                    scannedDevices.add(bean);
                    // The first device added replaces the scanning tip with the grid.
                    adapter.setList(scannedDevices);
                    deviceList.setVisibility(View.VISIBLE);
                    tipLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onDeviceInfo(DeviceInfo info) {

        }

        @Override
        public void onConfigMessage(final BleNetConfig.ConfigMessage message) {
            BleDeviceSearchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BLE_OFF empties the grid and stops the icon but leaves view visibility as it
                    // is. BLE_ON runs a full startScan, which also covers Bluetooth switched on
                    // from the dialog.
                    if (message == BleNetConfig.ConfigMessage.BLE_OFF) {
                        scannedDevices.clear();
                        adapter.setList(scannedDevices);
                        searchIcon.clearAnimation();
                    } else if (message == BleNetConfig.ConfigMessage.BLE_ON) {
                        startScan();
                    }
                }
            });
        }

        @Override
        public void onDeviceModelInfo(String deviceModel, String productKey) {

        }
    };

    /**
     * Resets the screen to the tip view with an empty list before each scan, so devices from
     * earlier scans disappear.
     */
    private void startScan() {
        deviceList.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        scannedDevices.clear();
        adapter.setList(scannedDevices);

        // Any earlier config mode is released before a new one starts, so repeated calls from
        // BLE_ON or onActivityResult start from the same state.
        bleConfig.releaseConfigMode();
        bleConfig.startConfig("MTLINK");

        // Removing first keeps only one timeout pending, so every rescan restarts the full 60 *
        // 1000 = 60000 ms window.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 60 * 1000);
        searchIcon.startAnimation(rotateAnimation);
    }

    /**
     * When the scan window ends, the icon and config mode stop, but devices already found stay in
     * the grid and can still be tapped.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            searchIcon.clearAnimation();
            bleConfig.releaseConfigMode();
        }
    };

    /**
     * Checks location services first, then Bluetooth, and only then scans. The GPS prompt cannot
     * be cancelled: Cancel closes the screen, and Settings opens location settings, whose return
     * is handled in onActivityResult.
     */
    private void checkPermissionAndScan() {
        if (BleDeviceManager.getInstance().isLocationEnabled()) {
            if (!BleDeviceManager.getInstance().isBluetoothEnabled()) {
                showBleDialog();
            } else {
                startScan();
            }
        } else {
            new AlertDialog.Builder(BleDeviceSearchActivity.this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtils.showToast(GlobalData.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The target is ActivityHolder.currentActivity, not this; the cast in
                    // openLocationSettings requires it to be an Activity, and the result reaches
                    // onActivityResult here only when it is this screen.
                    openLocationSettings(ActivityHolder.currentActivity);
                }
            }).setCancelable(false).show();
        }
    }

    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, BleDeviceSearchActivity.locationRequestCode);
    }

    /**
     * Cancels the timeout and, once the config screen is launched, releases config mode, so no
     * scan keeps running behind the config screen.
     */
    private void startWifiConfig(Category category, String deviceAddType) {
        handler.removeCallbacks(timeoutTask);
        Intent intent = IntentUtils.createIntent("app_config_set_wifi");
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", deviceAddType);
        intent.putExtra("deviceConfigFrom", 2);
        startActivity(intent);
        bleConfig.releaseConfigMode();
    }

    /**
     * Adds a 30 dp gap, converted to pixels, below every cell of the grid.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = ToastUtils.dp2px(GlobalData.appContext, 30);
        }
    }
}
