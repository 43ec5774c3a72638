/*
 * Lists the account's messages of one type. processLogic reads the msgType extra, resets that
 * type's stored count through CommonUtils.putInt, and requests the list from ProductAdapterHelper.
 * The reply arrives in handleMsg: on 2023 a list of Strings becomes the rows, and on 2024 the
 * String in msg.obj is toasted.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;

import java.util.List;

/**
 * Messages (route app_msg_list): the account's messages of the msgType extra. Opening it zeroes
 * the stored unread count of that type.
 */
public class MsgListActivity extends BaseActivity {

    private ListView msgList;
    private View emptyText;
    private View backImage;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_msg_list);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        msgList = findViewById(R.id.lv_msg);
        emptyText = findViewById(R.id.tv_msg_empty);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        // The empty view shows while there is no adapter or the adapter is empty, so it covers
        // both the wait and an empty reply.
        msgList.setEmptyView(emptyText);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.msg_list_title);
        String msgType = getIntent().getStringExtra("msgType");
        // The count is reset on opening, before the request, so it is zeroed even if loading then
        // fails.
        CommonUtils.putInt(msgType, 0);
        ProductAdapterHelper.requestMessages(msgType);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleMsg(Message msg) {
        if (msg.what == 2023) {
            // msg.obj must be a List of String; each element becomes one row of the platform's
            // simple list item.
            msgList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, (List<String>) msg.obj));
        } else if (msg.what == 2024) {
            ToastUtils.showToast((String) msg.obj);
        }
    }
}
