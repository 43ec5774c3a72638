/*
 * Looks up the device named by the deviceId intent extra in DeviceService's current list and shows
 * its name. The single OK button finishes the screen, with nothing else to confirm.
 */
package com.garrevan.garrevan.view;

import android.view.View;
import android.widget.TextView;

import com.garrevan.base.domain.Device2;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceService;

/**
 * Type match (route app_device_type_match): shows the added device (extra deviceId); its one
 * button closes.
 */
public class DeviceTypeMatchActivity extends BaseActivity {

    private TextView deviceNameText;
    private View okButton;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device_type_match);
    }

    @Override
    protected void findViewById() {
        // super binds titleText, which processLogic sets.
        super.findViewById();
        deviceNameText = findViewById(R.id.tv_match_device_name);
        okButton = findViewById(R.id.btn_match_ok);
    }

    @Override
    protected void setListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.device_type_match_title);
        // A missing extra, or a device not yet in the list, leaves the name view as laid out and
        // raises no error.
        Device2 device = DeviceService.getInstance().getDevice(getIntent().getStringExtra("deviceId"));
        if (device != null) {
            deviceNameText.setText(device.getName());
        }
    }
}
