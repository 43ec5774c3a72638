/*
 * Collects feedback text and hands non-empty input to ProductAdapterHelper.sendFeedback. It reacts
 * to dispatcher results through handleMsg: 2025 shows a sent toast and closes, while 2026 shows
 * the text in msg.obj and keeps the screen open for another try. One click listener, this
 * activity, serves both the send button and the back image, told apart by view id.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;

/**
 * Feedback (route app_feedback): one text field and a send button; closes once sent.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedbackEdit;
    private View sendButton;
    private View backImage;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        feedbackEdit = findViewById(R.id.edit_feedback);
        sendButton = findViewById(R.id.btn_send_feedback);
        backImage = findViewById(R.id.back_img);
    }

    @Override
    protected void setListener() {
        sendButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.feedback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.btn_send_feedback) {
            // Trimmed, so input of only spaces counts as empty and is refused with a toast instead
            // of being sent.
            String text = feedbackEdit.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                ToastUtils.showToast(R.string.feedback_empty);
                return;
            }
            ProductAdapterHelper.sendFeedback(text);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        if (msg.what == 2025) {
            ToastUtils.showToast(R.string.feedback_sent);
            finish();
        } else if (msg.what == 2026) {
            // msg.obj is cast to String, so a 2026 message must carry the text to show.
            ToastUtils.showToast((String) msg.obj);
        }
    }
}
