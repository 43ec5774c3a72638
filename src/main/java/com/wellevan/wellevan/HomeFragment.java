/*
 * Extends the base home screen with a message button, an unread dot and a draggable voice button.
 * Device messages add a voice keyword for the device they name, built from the product tid and the
 * model id. While the voice button is being dragged, pull-to-refresh and the main pager's swiping
 * are switched off, and both are restored on release. The unread dot is rechecked on each resume
 * and each refresh. The layout hooks fix three columns and turn the grid and header off.
 */
package com.wellevan.wellevan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.Device2;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.garrevan.adapter.IntentUtils;
import com.garrevan.garrevan.util.LoginUtils;
import com.garrevan.garrevan.service.DeviceService;
import com.garrevan.garrevan.view.HomeFragmentNew;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.dto.Keyword;
import com.ixritec.voice.widget.DragFloatActionButton;

import java.util.List;

public class HomeFragment extends HomeFragmentNew {
    private ImageView msgBtn;
    private ImageView newInnerFlag;
    private DragFloatActionButton fbVoice;
    /**
     * Pull-to-refresh state saved when a touch on the voice button starts, so release restores it
     * rather than forcing it on.
     */
    private boolean enableRefresh;
    @Override
    protected void handleDeviceMessage(Message msg) {
        super.handleDeviceMessage(msg);
        // 为消息中的设备添加语音关键词
        List<Device2> deviceList = DeviceService.getInstance().getDevices();
        for (Device2 device : deviceList) {
            // msg.obj is compared with device ids, so it must carry the id of the device
            // concerned; only the first match gets a keyword, e.g. model M under tid T is
            // registered with the path products/T/M.
            if (device.getId().equals(msg.obj)) {
                VoiceSDK.addKeyword(new Keyword(device.getModelId(), "products/" + ProductCatalog.getInstance().getTid() + "/" + device.getModelId()));
                break;
            }
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        msgBtn.setOnClickListener(this);
        fbVoice.setOnClickListener(this);
        fbVoice.setMyTouchListener(new DragFloatActionButton.TouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                // On touch-down both the refresh gesture and the pager swipe are disabled, so
                // dragging the button is not taken as a pull or a page change; the pager part
                // applies only when the host is MainActivity.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    enableRefresh = swipeRefreshLayout.isEnabled();
                    swipeRefreshLayout.setEnabled(false);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).setScrollEnabled(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Up and cancel both end the gesture; without the cancel case an interrupted
                    // drag would leave refresh and paging off. Paging is always turned back on,
                    // while refresh returns to the state saved on touch-down.
                    swipeRefreshLayout.setEnabled(enableRefresh);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).setScrollEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Opening official messages needs a login; the list is opened with msgType typeOfficial,
        // the same key refreshInnerFlag reads its count from.
        if (id == R.id.btn_msg) {
            if (LoginUtils.isLogin()) {
                Intent intent = IntentUtils.createIntent("app_msg_list");
                intent.putExtra("msgType", "typeOfficial");
                startActivity(intent);
            } else {
                startActivity(IntentUtils.createIntent("app_login"));
            }

        } else if (id == R.id.bt_voice_enter) {
            if (LoginUtils.isLogin()) {
                startActivity(new Intent(getActivity(), VoiceActivity.class));
            } else {
                startActivity(IntentUtils.createIntent("app_login"));
            }

        } else {
            // Any other id falls through to the base handler for its own views.
            super.onClick(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshInnerFlag();
    }

    private void refreshInnerFlag() {
        // The dot shows only for a signed-in user whose stored typeOfficial count is above zero; a
        // count of 0 or less hides it, and INVISIBLE keeps its space.
        if (LoginUtils.isLogin() && CommonUtils.getInt("typeOfficial") > 0) {
            // 显示散点
            newInnerFlag.setVisibility(View.VISIBLE);
        } else {
            // 隐藏
            newInnerFlag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void handleRefresh(Message msg) {
        super.handleRefresh(msg);
        refreshInnerFlag();
    }

    @Override
    protected void initImmersionBar() {
        // Unlike the other tabs, this does not call super; it builds its own ImmersionBar for the
        // fragment. The keyboard flags keep the soft keyboard hidden and stop it from adjusting
        // the layout.
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                .navigationBarWithKitkatEnable(false)
                .init();
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void bindViews(View view) {
        super.bindViews(view);
        msgBtn = view.findViewById(R.id.btn_msg);
        newInnerFlag = view.findViewById(R.id.img_new_flag);
        fbVoice = view.findViewById(R.id.bt_voice_enter);
    }

    @Override
    protected Integer applyIconTint(RecyclerView recyclerView) {
        // The base method picks the tint; when it returns null, the message button is left as it
        // is. The value is returned unchanged either way.
        Integer val = super.applyIconTint(recyclerView);
        if (val != null) {
            msgBtn.setColorFilter(val);
        }
        return val;
    }

    @Override
    protected int getColumnCount() {
        return 3;
    }

    @Override
    protected boolean isGridEnabled() {
        return false;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }
}
