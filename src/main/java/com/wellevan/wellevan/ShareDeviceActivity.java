/*
 * Shows a QR code built from a share key requested for one device. On start it reads the device id
 * from the intent, requests a share key and shows a loading spinner. A reply with what 2015 turns
 * a non-empty sk into a QR image, and 2016 marks a failure and shows the retry panel. A 9017
 * device message closes the screen when this device is unbound or reset. Three flags hold the
 * state, and refreshViews maps them onto the views after each change.
 */
package com.wellevan.wellevan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bertsir.zbar.utils.QRUtils;

import com.garrevan.base.domain.Device2;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppSettings;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.garrevan.garrevan.util.ImageUtils;
import com.garrevan.garrevan.util.LoadingUtils;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.BaseActivity;

import org.json.JSONObject;

/**
 * 扫码共享设备
 */
public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ShareDeviceActivity.class.getSimpleName();

    private TextView deviceNameText;
    private TextView codeTimeText;
    private ImageView deviceIcon;
    private ImageView codeImage;
    private TextView failTitleText;

    private View refreshButton;
    private View backImage;
    private View loadingLayout;
    private View loadFailLayout;
    private View exceptionLayout;

    /**
     * Read by refreshViews: codeShown true shows the QR code. Otherwise codeLoading true shows
     * the spinner and false shows the retry panel. refreshRequested marks a retry started by the
     * user, the only case that toasts a failure.
     */
    private boolean codeLoading = false;
    private boolean codeShown = false;
    private boolean refreshRequested = false;

    /**
     * Looked up by the intent's deviceId; it stays null when DeviceService returns none for that
     * id, and then the name, the icon and the retry request are all skipped.
     */
    protected Device2 device;

    @Override
    protected void findViewById() {
        deviceNameText = findViewById(R.id.device_name_code_share);
        codeTimeText = findViewById(R.id.code_time);
        deviceIcon = findViewById(R.id.icon_device_code_share);
        codeImage = findViewById(R.id.code);
        loadFailLayout = findViewById(R.id.loading_fail);
        loadingLayout = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        failTitleText = findViewById(R.id.tv_loading_fail_title);
        refreshButton = findViewById(R.id.btn_code_share);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // Share key reply. Loading ends whatever the content, and the QR image is built only
            // when sk is non-empty.
            case 2015:
                codeLoading = false;
                JSONObject shareKeyObject = (JSONObject) msg.obj;
                String sk = shareKeyObject.optString("sk");
                if (!TextUtils.isEmpty(sk)) {
                    // 根据字符串生成二维码并显示
                    int size = ToastUtils.dp2px(this, 250);
                    // Width and height both take the same 250 dp size converted by dp2px, so the
                    // code is square.
                    Bitmap bitmap = QRUtils.getInstance().createQRCode(sk, size, size);
                    codeImage.setImageBitmap(bitmap);
                    codeShown = true;
                    // 显示当前时间
                    codeTimeText.setText(ToastUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
                    refreshViews();
                }
                break;
            case 2016:
                // Failure: both flags drop, so refreshViews shows the retry panel. msg.obj is cast
                // to String for the toast, which appears only after a user-started retry, so the
                // first automatic request fails without one.
                codeShown = false;
                codeLoading = false;
                if (refreshRequested) {
                    // 提示失败原因
                    ToastUtils.showToast((String) msg.obj);
                }
                refreshViews();
                break;
            case 9017:
                // Only string payloads are parsed. The screen closes only when the parsed message
                // names this device and its official id is unbind or reset; any other message or
                // device is ignored.
                if (msg.obj instanceof String) {
                    // 处理设备回调
                    Msg parsedMsg = MsgParser.parseMsg((String) msg.obj);
                    // 设备删除处理 退出页面
                    if (device != null
                            && parsedMsg != null
                            && device.getId().equals(parsedMsg.getDeviceId())) {
                        if ("unbind".equals(parsedMsg.getOfficialId()) || "reset".equals(parsedMsg.getOfficialId())) {
                            LogUtils.info(TAG, "device has been deleted, finish");
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.loading_fail || id == R.id.btn_code_share) {
            // A retry is refused with a toast when the network is down or the server is not
            // connected, and the current views stay as they are.
            if (!NetworkUtils.isNetworkAvailable(ShareDeviceActivity.this)) {
                ToastUtils.showToast(R.string.tip_network_unavailable);
            } else if (!AppSettings.serverConnected) {
                ToastUtils.showToast(R.string.tip_server_unconnect);
            } else {
                codeShown = false;
                // With no device no request is sent and codeLoading keeps its value, so the views
                // show whichever state it already holds.
                if (device != null) {
                    // 获取二维码的密钥
                    refreshRequested = true;
                    // refreshRequested is set before the request, so a 2016 failure from it will
                    // be toasted.
                    ProductAdapterHelper.requestShareKey(device.getId());
                    // Set after the request call but before refreshViews, so the spinner shows
                    // while the reply is awaited.
                    codeLoading = true;
                }
                refreshViews();
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        device = DeviceService.getInstance().getDevice(deviceId);
        refreshRequested = false;
        // The request is sent even when device is null, using the raw intent id; refreshRequested
        // being false keeps a failure from this first request silent.
        ProductAdapterHelper.requestShareKey(deviceId);
        if (device != null) {
            deviceNameText.setText(device.getName());
            // Tries the icon with false first and falls back to true; if both give null, the
            // layout's default image stays.
            Bitmap bitmap = ImageUtils.getDeviceIcon(device.getId(), false);
            if (bitmap != null) {
                deviceIcon.setImageBitmap(bitmap);
            } else {
                bitmap = ImageUtils.getDeviceIcon(device.getId(), true);
                if (bitmap != null) {
                    deviceIcon.setImageBitmap(bitmap);
                }
            }
        }

        // Start in the loading state until a 2015 or 2016 reply arrives.
        codeLoading = true;
        // 设置默认的提示文字
        failTitleText.setText(R.string.title_get_code_error);
        // 显示当前时间
        codeTimeText.setText(ToastUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        refreshViews();

    }

    @Override
    protected void setListener() {
        loadFailLayout.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    private void refreshViews() {
        // The spinner animation is stopped on every call and restarted below only in the loading
        // case, so it never keeps running behind the QR code or the fail panel.
        LoadingUtils.stopAnim(loadingLayout);
        if (codeShown) {
            // 显示二维码
            exceptionLayout.setVisibility(View.GONE);
            codeImage.setVisibility(View.VISIBLE);
        } else {
            codeImage.setVisibility(View.GONE);
            if (codeLoading) {
                LoadingUtils.startAnim(loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);
                loadFailLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
                loadFailLayout.setVisibility(View.VISIBLE);
            }
            // exceptionLayout is visible in both non-QR states and hidden only when the code is
            // shown.
            exceptionLayout.setVisibility(View.VISIBLE);
        }
    }
}
