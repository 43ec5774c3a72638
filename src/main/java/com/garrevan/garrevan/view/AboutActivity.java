/*
 * Shows the about screen: the shared title, the logo made visible, and the version text filled
 * from the installed package's version name. The back image finishes the activity.
 */
package com.garrevan.garrevan.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * About screen: logo and version name.
 */
public class AboutActivity extends BaseActivity {

    protected ImageView logoImage;
    private TextView versionText;
    private View backImage;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void findViewById() {
        // The base version binds titleText, which processLogic uses.
        super.findViewById();
        logoImage = findViewById(R.id.img_logo);
        versionText = findViewById(R.id.tv_version);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.about);
        logoImage.setVisibility(View.VISIBLE);
        // getPackageInfo declares a checked exception; processLogic passes it up and BaseActivity
        // logs it, leaving the version text unset.
        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        versionText.setText(getString(R.string.about_version, versionName));
    }
}
