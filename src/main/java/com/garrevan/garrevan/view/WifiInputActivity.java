/*
 * Collects Wi-Fi credentials and forwards them to the next config screen. processLogic decides the
 * mode from the intent action and stores it in addGuide; that flag shows the guide text and picks
 * the target. onClick copies every incoming extra onto the new intent, adds wifiSSID and wifiPwd,
 * and then closes this screen so back does not return to it.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;

/**
 * Wi-Fi entry (routes app_config_set_wifi and app_add_guide): SSID and password, then on to
 * BleConfigStatusActivity (app_config_set_wifi) or, with a line of guidance, to
 * WifiSmartConfigStatusActivity (app_add_guide). Every extra received is passed on, plus wifiSSID
 * and wifiPwd.
 */
public class WifiInputActivity extends BaseActivity implements View.OnClickListener {

    private EditText ssidEdit;
    private EditText pwdEdit;
    private View guideText;
    private View nextButton;
    private View backImage;

    private boolean addGuide;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_wifi_input);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        ssidEdit = findViewById(R.id.edit_wifi_ssid);
        pwdEdit = findViewById(R.id.edit_wifi_pwd);
        guideText = findViewById(R.id.tv_add_guide);
        nextButton = findViewById(R.id.btn_wifi_next);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        nextButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.wifi_input_title);
        // Any action other than app_add_guide, including no action at all, leads to
        // BleConfigStatusActivity.
        addGuide = "app_add_guide".equals(getIntent().getAction());
        guideText.setVisibility(addGuide ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.btn_wifi_next) {
            String ssid = ssidEdit.getText().toString();
            // Only the SSID is required, and it is not trimmed, so an SSID made only of spaces
            // passes. An empty password is passed on as an empty string.
            if (TextUtils.isEmpty(ssid)) {
                ToastUtils.showToast(R.string.wifi_ssid_empty);
                return;
            }
            Intent intent = new Intent(this, addGuide ? WifiSmartConfigStatusActivity.class : BleConfigStatusActivity.class);
            // The incoming extras are copied first, so any wifiSSID or wifiPwd extras that came in
            // are overwritten by the typed values.
            intent.putExtras(getIntent());
            intent.putExtra("wifiSSID", ssid);
            intent.putExtra("wifiPwd", pwdEdit.getText().toString());
            startActivity(intent);
            finish();
        }
    }
}
