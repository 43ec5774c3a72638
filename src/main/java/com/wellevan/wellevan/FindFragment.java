/*
 * Builds the service tab. bindViews looks up the title bar and three row layouts, and initTitle
 * and setListeners then use those fields, so they depend on bindViews having run first. All three
 * rows route to onClick. A click opens a help web page, or the feedback screen for a signed-in
 * user (the login screen otherwise), or the phone dialer with the hotline number filled in.
 * handleMessage ignores every message.
 */
package com.wellevan.wellevan;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.util.LoginUtils;

public class FindFragment extends com.garrevan.garrevan.view.BaseFragment implements View.OnClickListener{
    private View mTitleBar;
    private TextView mTitle;
    private View mBackImg;

    private View mHelpLayout;
    private View mFeedbackLayout;
    private View mSailLayout;
    @Override
    protected View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.fragment_find, null);
    }
    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // These settings chain on the immersionBar left by super.initImmersionBar, and init()
        // applies them.
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true)
                .navigationBarWithKitkatEnable(false)
                .init();
    }
    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void initTitle() {
        ImmersionBar.setTitleBar(this, mTitleBar);
        mTitle.setText(R.string.tab_service);
        // INVISIBLE hides the arrow but keeps its space in the title bar layout.
        mBackImg.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setListeners() {
        mHelpLayout.setOnClickListener(this);
        mFeedbackLayout.setOnClickListener(this);
        mSailLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.layout_help) {
            // The help page address and its title travel as the url and title extras of the intent
            // created for the app_web route.
            Intent intent = IntentUtils.createIntent("app_web");
            intent.putExtra("url",getString(R.string.url_question));
            intent.putExtra("title",getString(R.string.common_problem));
            startActivity(intent);
        } else if (id == R.id.layout_feedback) {
            // Feedback needs a signed-in user; without one the login screen opens instead.
            if(LoginUtils.isLogin()){
                startActivity(IntentUtils.createIntent("app_feedback"));
            }else{
                startActivity(IntentUtils.createIntent("app_login"));
            }
        } else if (id == R.id.layout_sail) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_hotline_num)));
            startActivity(intent);
        }
    }

    @Override
    protected void bindViews(View view) {
        mTitleBar = view.findViewById(R.id.top);
        mTitle = view.findViewById(R.id.title);
        mBackImg = view.findViewById(R.id.back_img);

        mHelpLayout = view.findViewById(R.id.layout_help);
        mFeedbackLayout = view.findViewById(R.id.layout_feedback);
        mSailLayout = view.findViewById(R.id.layout_sail);

    }
}
