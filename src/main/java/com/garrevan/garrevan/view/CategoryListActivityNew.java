/*
 * Lets the user pick a product to add, by three routes: a left tab strip of top-level categories
 * kept in step with a right three-column grid of sections, a search box over the leaf categories,
 * and a Bluetooth strip listing nearby devices matched to catalog categories by model id. onCreate
 * finds the views and wires listeners, then processLogic builds the adapters, loads the leaf
 * categories on a background thread, creates the BleNetConfig and runs the permission, location
 * and Bluetooth checks that end in a scan. Tab and grid data wait for the first layout of the BLE
 * strip. The two device adapters share one list, and the search and rescan overlays are plain
 * visibility switches that handleBack undoes. Every pick goes through navigateToConfig, which
 * opens the next screen and stops the scan.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.gyf.immersionbar.ImmersionBar;
import com.ralvitra.bleconfig.BleDevice;
import com.ralvitra.bleconfig.BleDeviceManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.ConfigEventListener;
import com.ralvitra.bleconfig.DeviceInfo;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtils;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.bean.CategorySection;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AdapterConstants;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.view.adapter.CategoryRightListAdapter;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.ITabView;
import q.rorbin.verticaltablayout.widget.TabView;

public class CategoryListActivityNew extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = CategoryListActivityNew.class.getSimpleName();

    private View topRootLayout;
    private VerticalTabLayout leftTabLayout;
    private RecyclerView detailRecyclerView;
    private RecyclerView bleDeviceRecyclerView;
    private ClearEditText searchEditText;
    private View searchRootLayout;
    private View backImg;
    private RecyclerView searchRecyclerView;
    private View imgBleReflesh;
    private RecyclerView rescanRecyclerView;
    private NestedScrollingParentLayout nestedScrollLayout;
    private View bleRescanLayout;
    private View imgScan;
    private View categorySearchLayout;
    private View bleRootLayout;
    private View bleSearchRootLayout;
    private View bleCanNotScanLayout;
    private View bleRescanTipLayout;
    private View categoryShowRootLayout;
    private View bleScanTipLayout;
    private View topRescanRootLayout;
    private View tvScanNoDeviceReason;
    private View tvBleResearchCanNot;
    private View tvReBleSearch;
    private ImageView imgBleSearch;
    private ImageView imgBleResearch;

    private CategoryRightListAdapter rightListAdapter;
    private CategoryTabAdapter categoryTabAdapter;
    private CategoryScanBleDeviceAdapter bleDeviceAdapter;
    private CategoryScanBleDeviceAdapter rescanDeviceAdapter;
    private CategorySearchResultAdapter searchResultAdapter;

    /**
     * Device list shared by the strip adapter and the rescan adapter, so one add shows in both
     * after setList. It is emptied at each scan start and when Bluetooth goes off, and
     * onDeviceFound rejects a second entry with the same MAC.
     */
    private List<CategoryScanBleDeviceBean> scanBleDevices = new ArrayList<>();
    /**
     * Leaf categories only. It is written by the loader thread and read on the UI thread, hence
     * volatile. The search watcher and the device model matching both read it.
     */
    private volatile List<Category> categoryList;
    /**
     * One list reused for every keystroke: it is cleared and refilled, never replaced.
     */
    private List<Category> searchResults = new ArrayList<>();
    /**
     * Flat rows of the right grid, headers and leaves in depth-first order. Tab-to-row jumps rely
     * on countCategories counting rows in exactly the order buildSections adds them.
     */
    private List<CategorySection> sections = new ArrayList<>();

    private GridLayoutManager rightLayoutManager;
    private GridLayoutManager rescanLayoutManager;

    private ImmersionBar immersionBar;

    private BleNetConfig bleNetConfig;
    private Dialog bleDialog;
    /**
     * The refresh icon's visibility as last set by the scroll listener, so closing the search
     * overlay can restore it rather than force it on.
     */
    private int bleRefreshVisibility;
    private Animation rotateAnimation;

    /**
     * Created when the activity is constructed, so it posts to the main thread. It runs the scan
     * timeout only.
     */
    private Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        // ActivityHolder.currentActivity is a shared global that toasts, dialogs, tab styling and
        // the BLE setup read, so it is set again whenever this screen comes back to the front.
        ActivityHolder.currentActivity = this;
    }

    private void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        // Keeps the soft keyboard hidden at start and stops the window from resizing when it
        // opens, so the scroll layout keeps its measured heights.
        immersionBar.statusBarDarkFont(true).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING).init();
    }

    /**
     * Must run after setContentView and before setListener and processLogic, which use these
     * fields without null checks.
     */
    protected void findViewById() {
        bleDeviceRecyclerView = findViewById(R.id.ble_devcie_recyclerview);
        topRootLayout = findViewById(R.id.top_root_layout);
        backImg = findViewById(R.id.back_img);
        imgBleReflesh = findViewById(R.id.img_ble_reflesh);
        imgScan = findViewById(R.id.img_scan);
        searchEditText = findViewById(R.id.edit_search);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
        bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
        tvScanNoDeviceReason = findViewById(R.id.tv_scan_no_device_reason);
        bleScanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        nestedScrollLayout = findViewById(R.id.category_root_layout);
        searchRecyclerView = findViewById(R.id.rv_search);
        imgBleSearch = findViewById(R.id.img_ble_search);
        tvReBleSearch = findViewById(R.id.tv_re_ble_search);
        detailRecyclerView = findViewById(R.id.detail_rv);
        leftTabLayout = findViewById(R.id.left_category_tablayout);
        bleRootLayout = findViewById(R.id.ble_root_layout);
        categoryShowRootLayout = findViewById(R.id.cateory_show_root_layout);
        bleRescanLayout = findViewById(R.id.ble_rescan_layout);
        bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
        tvBleResearchCanNot = findViewById(R.id.tv_ble_research_can_not);
        rescanRecyclerView = findViewById(R.id.rv_research);
        imgBleResearch = findViewById(R.id.img_ble_research);
        topRescanRootLayout = findViewById(R.id.top_rescan_root_layout);
        categorySearchLayout = findViewById(R.id.category_search_layout);
    }

    /**
     * Request code for the system location settings screen. onActivityResult checks for it to
     * resume the scan checks.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Location is checked again on return because the user may leave settings without turning
        // it on. If it is still off, the screen closes, because the scan is never started without
        // it.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (BleDeviceManager.getInstance().isLocationEnabled()) {
                //蓝牙是否打开
                boolean bleStatus = BleDeviceManager.getInstance().isBluetoothEnabled();
                if (!bleStatus) {
                    showOpenBleDialog();
                } else {
                    startBleScan();
                }
            } else {
                ToastUtils.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search or rescan overlay. The activity only finishes when neither
        // is showing.
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_img) {
            // The back arrow follows the same rule as the system back key.
            if (!handleBack()) {
                finish();
            }
        } else if (id == R.id.img_ble_reflesh) {
            showRescanView();
        } else if (id == R.id.tv_re_ble_search) {
            // From API 23 a runtime location permission is checked before location services and
            // Bluetooth. The result comes back through onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                    PermissionUtils.requestLocationPermission(CategoryListActivityNew.this);
                } else {
                    checkLocationService();
                }
            } else {
                //蓝牙是否打开
                boolean bleStatus = BleDeviceManager.getInstance().isBluetoothEnabled();
                if (!bleStatus) {
                    showOpenBleDialog();
                } else {
                    startBleScan();
                }
            }
        } else if (id == R.id.img_scan) {
            startActivity(IntentUtils.createIntent("app_scan_code"));
        } else if (id == R.id.tv_scan_no_device_reason || id == R.id.tv_ble_research_can_not) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list_new);
        // Set here as well as in onResume because processLogic passes this global to BleNetConfig
        // before the first onResume.
        ActivityHolder.currentActivity = this;
        initImmersionBar();
        findViewById();
        setListener();
        // A failure in processLogic is logged and the screen still opens, with only the views set
        // up before the failure working.
        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the dispatcher added in processLogic and drops any pending timeout, so
        // releaseConfigMode isn't called again after the screen is gone.
        messageHandler.removeSelf(messageHandler);
        handler.removeCallbacks(scanTimeoutTask);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            imgBleSearch.clearAnimation();
        }
        if (bleNetConfig != null) {
            bleNetConfig.releaseConfigMode();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request is handled here. An empty grantResults, as when the request is
        // interrupted, shows a toast and closes the screen.
        switch (requestCode) {
            case PermissionUtils.REQUEST_LOCATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_DENIED = -1
                        checkLocationService();
                    }
                } else {
                    ToastUtils.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(CategoryListActivityNew.this, topRootLayout);

        // The BLE strip is the top view that collapses as the grid scrolls. scrollListener reacts
        // to collapse and expand.
        nestedScrollLayout.setTopView(bleRootLayout);
        nestedScrollLayout.bindScrollViews(detailRecyclerView, categoryShowRootLayout, leftTabLayout);
        nestedScrollLayout.setScrollListener(scrollListener);
        // The refresh icon starts hidden and only appears while the strip is expanded.
        bleRefreshVisibility = View.GONE;
        imgBleReflesh.setVisibility(bleRefreshVisibility);

        // Both adapters get the same list instance, so a change to scanBleDevices reaches both
        // views.
        bleDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, scanBleDevices);
        rescanDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, scanBleDevices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bleDeviceRecyclerView.setLayoutManager(layoutManager);
        bleDeviceRecyclerView.setAdapter(bleDeviceAdapter);
        bleDeviceRecyclerView.addItemDecoration(new CustomRecyclerLinearDecoration(this.getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        // Starts with no data. The search text watcher fills it.
        searchResultAdapter = new CategorySearchResultAdapter(null);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.setAdapter(searchResultAdapter);
        searchResultAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {

                LogUtils.debug(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());

                navigateToConfig(searchResultAdapter.getItem(position), searchResultAdapter.getItem(position).getType(), false);
            }
        });

        rescanLayoutManager = new GridLayoutManager(this, 3);
        rescanRecyclerView.setLayoutManager(rescanLayoutManager);
        // Adds 30 dp under every rescan item.
        rescanRecyclerView.addItemDecoration(new BottomSpaceDecoration());
        rescanRecyclerView.setAdapter(rescanDeviceAdapter);

        // 在后台线程加载全部产品类别
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The category list loads off the UI thread, so categoryList can still be null for
                // a while after onCreate. The search watcher checks for this, and a found device
                // loads the list itself.
                categoryList = ProductCatalog.getInstance().getLeafCategories();
            }
        }).start();

        // Registers with the dispatcher so handleMsg receives app-wide messages. onDestroy removes
        // it.
        messageHandler.addSelf(messageHandler);

        // One animation instance serves both the strip spinner and the rescan spinner, one turn
        // every 2000 ms at a steady speed.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Must exist before the checks below, because they can call startBleScan at once, and that
        // uses bleNetConfig.
        bleNetConfig = new BleNetConfig(ActivityHolder.currentActivity, configCallback);
        bleNetConfig.setLedAndLogControl(false, true, 0x07);
        bleNetConfig.initLog(ActivityHolder.currentActivity, Constant.logUrl);

        // The same permission, location and Bluetooth chain runs from the retry text and
        // showRescanView. It may start a scan before the grid below is set up, which is fine
        // because the scan only touches BLE views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                PermissionUtils.requestLocationPermission(CategoryListActivityNew.this);
            } else {
                checkLocationService();
            }
        } else {
            //蓝牙是否打开
            boolean bleStatus = BleDeviceManager.getInstance().isBluetoothEnabled();
            if (!bleStatus) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }
        rightLayoutManager = new GridLayoutManager(this, 3);
        LogUtils.error(TAG, "processLogic mRightDetailRv : " + detailRecyclerView);
        detailRecyclerView.setLayoutManager(rightLayoutManager);
        rightListAdapter = new CategoryRightListAdapter(sections);
        detailRecyclerView.setAdapter(rightListAdapter);

        detailRecyclerView.addOnScrollListener(new CategoryScrollListener());
        // Any touch marks the scroll as the user's, so onScrolled syncs the tab. Returning false
        // leaves the touch to the RecyclerView.
        detailRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userScrolling = true;
                return false;
            }
        });

        rightListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                CategorySection section = rightListAdapter.getItem(position);
                // Header rows carry a subcategory and do nothing when tapped. Leaf rows open setup
                // with useEzconnect false.
                if (!section.isHeader()) {
                    LogUtils.debug(TAG, "onItemClick name,modelId:" + ((Category) section.getObject()).getName() + "," + ((Category) section.getObject()).getModelId());
                    navigateToConfig((Category) section.getObject(), ((Category) section.getObject()).getType(), false);
                }
            }
        });

        // initData reads bleRootLayout.getHeight(), which is 0 before the first layout pass, so it
        // waits for one. Removing the listener first makes it run once.
        bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                initData();
            }
        });
    }

    protected void setListener() {
        backImg.setOnClickListener(this);
        tvScanNoDeviceReason.setOnClickListener(this);
        imgBleReflesh.setOnClickListener(this);
        imgScan.setOnClickListener(this);
        tvReBleSearch.setOnClickListener(this);
        tvBleResearchCanNot.setOnClickListener(this);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the search overlay. Losing focus does nothing here, and
                // handleBack closes it.
                if (hasFocus) {
                    searchRootLayout.setVisibility(View.VISIBLE);
                    bleRescanLayout.setVisibility(View.GONE);
                    nestedScrollLayout.setVisibility(View.GONE);
                    imgBleReflesh.setVisibility(View.GONE);
                    imgScan.setVisibility(View.GONE);
                }
            }
        });
        // Attached after the focus listener. Every text change, the clear in handleBack included,
        // re-runs the filter.
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Returns true when it closed an overlay and so used up the back press. Search is checked
     * before rescan. The rescan path shows the refresh icon outright and puts the status bar back
     * to transparent.
     */
    private boolean handleBack() {
        if (searchRootLayout.isShown()) {
            searchRootLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            imgBleReflesh.setVisibility(bleRefreshVisibility);
            imgScan.setVisibility(View.VISIBLE);
            // Clearing the text fires the text watcher again before the results list is cleared
            // below.
            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchResults.clear();
            return true;
        }
        if (bleRescanLayout.isShown()) {
            topRescanRootLayout.setVisibility(View.GONE);
            immersionBar.statusBarColor(R.color.transparent).init();
            bleRescanLayout.setVisibility(View.GONE);
            nestedScrollLayout.setVisibility(View.VISIBLE);
            imgBleReflesh.setVisibility(View.VISIBLE);
            imgScan.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);
            imgBleResearch.clearAnimation();
            return true;
        }
        return false;
    }

    /**
     * Runs 60 s after the last startBleScan. It stops config mode, and only when nothing was found
     * does it swap the strip to the can-not-scan layout. Devices already listed stay on screen.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {

            bleNetConfig.releaseConfigMode();

            if (scanBleDevices.isEmpty()) {
                bleSearchRootLayout.setVisibility(View.GONE);
                bleCanNotScanLayout.setVisibility(View.VISIBLE);
                imgBleSearch.clearAnimation();
            }
        }
    };

    /**
     * The dispatcher calls handleMsg for each message and always reports it handled.
     */
    private MessageDispatcher messageHandler = new MessageDispatcher(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleMsg(msg);
            return true;
        }
    });

    /**
     * Each callback hands its work to runOnUiThread, so view changes and scanBleDevices edits
     * happen on the UI thread, the same thread as the timeout and the text watcher.
     */
    private ConfigEventListener configCallback = new ConfigEventListener() {
        @Override
        public void onDeviceFound(final BleDevice device) {
            LogUtils.debug(TAG, "onFindDevice : " + device.getName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices are unique by MAC, compared without case, so repeated advertisements
                    // from one device add nothing.
                    for (CategoryScanBleDeviceBean bleDevice : scanBleDevices) {
                        if (device.getMac().equalsIgnoreCase(bleDevice.getDeviceMac())) {
                            return;
                        }
                    }
                    Category matchedCategory = null;
                    Category rootCategory = null;
                    //匹配产品型号
                    if (categoryList == null) {
                        // If a device is found before the loader thread has finished, the leaf
                        // list is loaded here on the UI thread.
                        categoryList = ProductCatalog.getInstance().getLeafCategories();
                    }
                    // The first leaf whose model id matches without case wins. For that one model
                    // id the shown category is the leaf's grandparent if there is one, else its
                    // parent; a leaf with no parent leaves rootCategory null and the device is
                    // dropped. For every other model the leaf itself is used.
                    for (Category category : categoryList) {
                        if (category.getModelId().equalsIgnoreCase(device.getModelId())) {
                            if ("yhsqgg".equalsIgnoreCase(device.getModelId())) {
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
                    // Devices with no catalog match are not listed.
                    if (matchedCategory == null || rootCategory == null) {
                        return;
                    }
                    CategoryScanBleDeviceBean bleDevice = new CategoryScanBleDeviceBean(matchedCategory, device.getMac(), device.getDeviceId());
                    // Devices advertising either of these names use config type "700". All others
                    // use the matched category's type.
                    if ("MTLINK".equalsIgnoreCase(device.getName()) || "MTLINK_yhsqgg".equalsIgnoreCase(device.getName())) {
                        bleDevice.setTypeForConfig("700");
                    } else {
                        bleDevice.setTypeForConfig(matchedCategory.getType());
                    }
                    // A found device switches the strip back to the list, even after a timeout has
                    // shown the can-not-scan layout.
                    bleSearchRootLayout.setVisibility(View.VISIBLE);
                    bleCanNotScanLayout.setVisibility(View.GONE);
                    bleDevice.setParentCategory(rootCategory);
                    scanBleDevices.add(bleDevice);
                    bleDeviceAdapter.setList(scanBleDevices);
                    rescanDeviceAdapter.setList(scanBleDevices);
                    // In the rescan overlay the first device replaces the tip with the grid.
                    if (bleRescanLayout.isShown()) {
                        rescanRecyclerView.setVisibility(View.VISIBLE);
                        bleRescanTipLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onDeviceInfo(DeviceInfo deviceInfo) {
        }

        @Override
        public void onDeviceModelInfo(String deviceModel, String productKey) {
        }

        @Override
        public void onConfigMessage(final BleNetConfig.ConfigMessage msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BLE_OFF empties the list and shows the can-not-scan layout. BLE_ON starts a
                    // new scan.
                    if (msg == BleNetConfig.ConfigMessage.BLE_OFF) {
                        scanBleDevices.clear();
                        bleDeviceAdapter.setList(scanBleDevices);
                        rescanDeviceAdapter.setList(scanBleDevices);
                        bleSearchRootLayout.setVisibility(View.GONE);
                        bleCanNotScanLayout.setVisibility(View.VISIBLE);
                        imgBleSearch.clearAnimation();
                    } else if (msg == BleNetConfig.ConfigMessage.BLE_ON) {
                        startBleScan();
                    }
                }
            });
        }
    };

    private void handleMsg(Message msg) {
        // These message codes all close the screen. Any other code is ignored.
        switch (msg.what) {
            case 1001:
            case 1021:
                finish();
                break;
            case 3014:
                finish();
                break;
            case 3022:
                finish();
                break;
            default:
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hiding needs the focused view's window token, so with nothing focused this does nothing.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private NestedScrollingParentLayout.ScrollListener scrollListener = new NestedScrollingParentLayout.ScrollListener() {
        @Override
        public void onCollapsed() {
            // When collapsed the refresh icon hides and the tab strip is padded by the BLE strip's
            // height. Expanding reverses both.
            bleRefreshVisibility = View.GONE;
            imgBleReflesh.setVisibility(bleRefreshVisibility);
            leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
        }

        @Override
        public void onExpanded() {
            bleRefreshVisibility = View.VISIBLE;
            imgBleReflesh.setVisibility(bleRefreshVisibility);
            leftTabLayout.setTabStriBottomPadding(0);
        }
    };

    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Case-sensitive substring match on leaf names, rescanning every leaf on each change.
            // If the leaves aren't loaded yet, the results are cleared but the adapter keeps its
            // old data.
            searchResults.clear();
            if (categoryList != null) {
                for (Category category : categoryList) {

                    if (category.getName() != null && category.getName().contains(s)) {
                        searchResults.add(category);
                    }
                }
                searchResultAdapter.setList(searchResults);
            }
        }
    };

    private void initData() {
        // The catalog file is expected at products/<appSecret>/<appSecret>.json. Without it the
        // helper handles the gap and nothing below runs, so no tabs, sections or device click
        // listeners are set.
        String fileName = AppConfig.appSecret + ".json";
        String path = "products" + File.separator + AppConfig.appSecret;
        if (!FileUtils.fileExists(path, fileName)) {
            ProductAdapterHelper.handleMissingCatalog(AdapterConstants.MISSING_CATALOG);
            return;
        }
        //加载产品目录内容
        ProductCatalog catalog = ProductCatalog.getInstance();
        // The tabs are the published root's direct children.
        Category rootCategory = catalog.getPublishedRoot();
        List<Category> topCategories = rootCategory.getChildren();
        categoryTabAdapter = new CategoryTabAdapter();
        categoryTabAdapter.setCategories(topCategories);
        leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
        leftTabLayout.setTabAdapter(categoryTabAdapter);
        leftTabLayout.addOnTabSelectedListener(new VerticalTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabView tabView, int position) {

            }

            @Override
            public void onTabSelected(TabView tabView, int position, boolean isSelected) {
                if (isSelected) {
                    // A tab's first grid row is the sum of the rows of all earlier tabs. Example:
                    // tab 0 has two subcategories with 3 and 4 leaves, so countCategories gives
                    // (1+3)+(1+4) = 9 and tab 1 starts at row 9.
                    int scrollPosition = 0;
                    for (int i = 0; i < position; i++) {
                        scrollPosition += countCategories(categoryTabAdapter.getCategory(i));
                    }

                    onTabChanged(scrollPosition);
                }
            }
        });

        loadCategorySections(rootCategory);

        // The device strip starts empty once the catalog is shown.
        scanBleDevices.clear();

        bleDeviceAdapter.setList(scanBleDevices);
        bleDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Strip devices use their own config type and the Wi-Fi setup route (useEzconnect
                // true).
                navigateToConfig(bleDeviceAdapter.getItem(position).getCategory(), bleDeviceAdapter.getItem(position).getTypeForConfig(), true);
            }
        });
        rescanDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                navigateToConfig(rescanDeviceAdapter.getItem(position).getCategory(), bleDeviceAdapter.getItem(position).getTypeForConfig(), true);
            }
        });
    }

    private boolean scrollPending = false;
    private int selectedIndex = 0;
    /**
     * True after a touch on the grid, false after a tab tap. Only while it is true does onScrolled
     * move the tab selection.
     */
    private boolean userScrolling = false;

    /**
     * Turns the top-level categories into tab titles and icons, with fixed colors and text size
     * and no badge. getCount is 0 until setCategories is called.
     */
    private class CategoryTabAdapter implements TabAdapter {

        private List<Category> categories;

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            if (categories != null) {
                return categories.size();
            }
            return 0;
        }

        @Override
        public ITabView.TabTitle getTitle(int position) {
            Category category = categories.get(position);
            return new ITabView.TabTitle.Builder().setContent(category.getName()).setTextColor(ContextCompat.getColor(ActivityHolder.currentActivity, R.color.c3), ContextCompat.getColor(ActivityHolder.currentActivity, R.color.c6)).setTextSize(11).build();
        }

        @Override
        public ITabView.TabBadge getBadge(int position) {
            return null;
        }

        @Override
        public int getBackground(int position) {
            return -1;
        }

        @Override
        public ITabView.TabIcon getIcon(int position) {
            return new ITabView.TabIcon.Builder().setIcon(R.drawable.icon_catalog_item_title_pre, R.drawable.icon_catalog_item_title_pre_nor).setIconGravity(Gravity.START).setIconMargin(ToastUtils.dp2px(ActivityHolder.currentActivity, 5)).build();
        }

        /**
         * 获取一级类别
         */
        public Category getCategory(int position) {
            // Returns null for an index past the end. The loops in this file only pass indices
            // below getCount.
            if (categories != null && position < categories.size()) {
                return categories.get(position);
            }
            return null;
        }
    }

    private class CategoryScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (userScrolling) {
                // The first visible row's category is a subcategory for a header row and a leaf
                // for a leaf row. Either one is matched to a tab.
                int firstPosition = rightLayoutManager.findFirstVisibleItemPosition();
                if (firstPosition != RecyclerView.NO_POSITION) {
                    Category category = (Category) rightListAdapter.getItem(firstPosition).getObject();
                    scrollToCategory(category);
                }
            }
        }
    }

    /**
     * Selects the tab whose id equals the row category's parent id or its own id. When no tab
     * matches, the selection stays as it is.
     */
    private void scrollToCategory(Category category) {
        if (category != null) {
            int categoryPosition = -1;
            for (int i = 0; i < categoryTabAdapter.getCount(); i++) {
                // 找到是第几个标签类别
                if (categoryTabAdapter.getCategory(i).getId().equals(category.getParent().getId()) || categoryTabAdapter.getCategory(i).getId().equals(category.getId())) {
                    categoryPosition = i;
                    break;
                }
            }
            if (categoryPosition != -1) {
                leftTabLayout.setTabSelected(categoryPosition, false);
            }
        }
    }

    /**
     * Shows the can-not-scan layout and stops the spinner. Any dialog still open is dismissed
     * first, so at most one is shown, and a touch outside does not close it.
     */
    private void showOpenBleDialog() {
        bleSearchRootLayout.setVisibility(View.GONE);
        bleCanNotScanLayout.setVisibility(View.VISIBLE);
        imgBleSearch.clearAnimation();
        if (bleDialog != null && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }
        bleDialog = new Dialog(CategoryListActivityNew.this, R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached again before enabling Bluetooth so the BLE_ON message
                // reaches configCallback, which then starts the scan.
                bleNetConfig.setListener(configCallback);
                BleDeviceManager.getInstance().enableBluetooth();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }

    private void startBleScan() {
        scanBleDevices.clear();
        bleDeviceAdapter.setList(scanBleDevices);
        rescanDeviceAdapter.setList(scanBleDevices);
        imgBleSearch.startAnimation(rotateAnimation);

        // Any running config mode is released before a new one starts. The earlier timeout is
        // removed so only one 60 s timer is ever pending.
        bleNetConfig.releaseConfigMode();
        bleNetConfig.startConfig("MTLINK");
        handler.removeCallbacks(scanTimeoutTask);
        // 60 * 1000 = 60000 ms, after which scanTimeoutTask runs.
        handler.postDelayed(scanTimeoutTask, 60 * 1000);
        imgBleSearch.startAnimation(rotateAnimation);
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bleScanTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the rescan overlay with its tip showing and the grid hidden until a device arrives,
     * colors the status bar, then runs the same checks that lead to startBleScan.
     */
    private void showRescanView() {
        topRescanRootLayout.setVisibility(View.VISIBLE);
        bleRescanLayout.setVisibility(View.VISIBLE);
        searchRootLayout.setVisibility(View.GONE);
        nestedScrollLayout.setVisibility(View.GONE);
        rescanRecyclerView.setVisibility(View.GONE);
        bleRescanTipLayout.setVisibility(View.VISIBLE);
        categorySearchLayout.setVisibility(View.GONE);
        imgBleResearch.startAnimation(rotateAnimation);
        immersionBar.statusBarColor(R.color.status_bar_color).init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleDeviceManager.getInstance().hasLocationPermission()) {
                PermissionUtils.requestLocationPermission(CategoryListActivityNew.this);
            } else {
                checkLocationService();
            }
        } else {
            //蓝牙是否打开
            boolean bleStatus = BleDeviceManager.getInstance().isBluetoothEnabled();
            if (!bleStatus) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        }
    }

    private void checkLocationService() {
        // With location on it goes on to the Bluetooth step. With it off it shows a dialog that
        // can't be dismissed: cancel shows a toast and closes the screen, and settings opens the
        // system page and resumes in onActivityResult.
        if (BleDeviceManager.getInstance().isLocationEnabled()) {
            //蓝牙是否打开
            boolean bleStatus = BleDeviceManager.getInstance().isBluetoothEnabled();
            if (!bleStatus) {
                showOpenBleDialog();
            } else {
                startBleScan();
            }
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ToastUtils.showToast(ActivityHolder.currentActivity.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    openLocationSettings(ActivityHolder.currentActivity);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Counts the grid rows buildSections makes for a subtree. A leaf is 1 row. A category whose
     * first child is a leaf adds 1 for its header plus its children. Any other category adds only
     * its children's rows. Only the first child is checked.
     */
    public int countCategories(Category category) {
        int count = 1;
        List<Category> children = category.getChildren();
        if (null == children) {
            return count;
        }
        if (children.get(0).getChildren() != null) {
            count = 0;
        }
        for (final Category child : children) {
            count += countCategories(child);
        }
        return count;
    }

    private void openLocationSettings(Context context) {

        // Started for a result so onActivityResult can re-check location when the user comes back.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
    }

    /**
     * Picks the next screen. Strip devices (useEzconnect true) go to Wi-Fi setup. Otherwise a
     * series starting with "200" or "002" goes to code scanning and anything else, null included,
     * goes to the add guide. Example: "2001" goes to scanning, "700" to the guide.
     */
    private void navigateToConfig(Category category, String productSeries, boolean useEzconnect) {
        Intent intent;
        if (!useEzconnect) {
            String linkPlanProductSerieses = "200,002";
            String[] planModules = linkPlanProductSerieses.split(",");
            boolean isLinkPlanModule = false;
            for (String planSeries : planModules) {
                if (productSeries != null && productSeries.startsWith(planSeries)) {
                    isLinkPlanModule = true;
                    break;
                }
            }
            if (isLinkPlanModule) {
                intent = IntentUtils.createIntent("app_scan_code");
            } else {
                intent = IntentUtils.createIntent("app_add_guide");
            }
        } else {
            intent = IntentUtils.createIntent("app_config_set_wifi");
        }
        // Every route gets the same three extras: the operation type, the category's model id and
        // the series passed in.
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", productSeries);

        startActivity(intent);

        // Leaving for setup cancels the timeout and stops config mode, so the scan does not run on
        // behind the next screen.
        handler.removeCallbacks(scanTimeoutTask);
        bleNetConfig.releaseConfigMode();
    }

    public void loadCategorySections(Category category) {

        // The rows are rebuilt in place because the adapter holds this same list, and the notify
        // below redraws the grid.
        sections.clear();
        // 添加根节点
        buildSections(category, category.getName());
        rightListAdapter.notifyDataSetChanged();
    }

    private void scrollRightListToPosition(int position) {
        // Offset 0 puts the row at the top edge of the grid.
        rightLayoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Depth-first walk. A category whose first child is a leaf adds a header row before its
     * children, and each leaf adds a row tagged with rootName. rootName is passed down unchanged,
     * so every leaf gets the name of the category given to loadCategorySections.
     */
    public void buildSections(Category category, String rootName) {
        List<Category> children = category.getChildren();
        if (children != null) {
            // 如果是标题（类别），添加到 sections 列表中
            if (children.get(0).getChildren() == null) {
                sections.add(new CategorySection(true, category));
            }

            // 递归处理子类别
            for (Category child : children) {
                buildSections(child, rootName);
            }
        } else {
            // 如果是具体内容（模块），添加到 sections 列表中
            CategorySection section = new CategorySection(false, category);
            section.setRootPreName(rootName);
            sections.add(section);
        }
    }

    public void onTabChanged(int index) {
        Log.d(TAG, "changeItem index : " + index);
        // userScrolling is cleared before the jump so the scroll it causes doesn't move the tab
        // selection back. stopScroll ends any fling that would carry the grid past the target row.
        userScrolling = false;
        selectedIndex = index;
        detailRecyclerView.stopScroll();
        scrollRightListToPosition(index);
    }

    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The value is fixed for every rescan item, the last one included, so the grid ends
            // with 30 dp of space below it.
            outRect.bottom = ToastUtils.dp2px(ActivityHolder.currentActivity, 30);
        }
    }
}
