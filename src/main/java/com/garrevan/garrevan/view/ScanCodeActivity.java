/*
 * Turns camera frames into share-key requests. onFrame may run on any thread: it copies the
 * frame's pixels, decodes a QR code with zxing, and on the first success raises codePending and
 * posts ProductAdapterHelper.acceptShareKey to the UI thread. handleMsg runs on the UI thread and
 * ends the attempt: on 2005 it toasts and closes, and on 3015 it clears codePending so later
 * frames are decoded again. While codePending is false, replies are ignored.
 */
package com.garrevan.garrevan.view;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import com.garrevan.base.util.ToastUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner (route app_scan_code). The camera hands each frame to onFrame, which decodes it with
 * zxing. Every code is taken as a share key from ShareDeviceActivity and the shared device is
 * added to the account.
 */
public class ScanCodeActivity extends BaseActivity {

    private View backImage;

    /** A code is being handled: further frames are ignored until its reply. */
    private volatile boolean codePending;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_scan_code);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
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
        titleText.setText(R.string.scan_code_title);
    }

    /**
     * One camera frame (any thread). Returns the decoded text, or null when the frame holds no
     * readable QR code or a code is still being handled.
     */
    public String onFrame(Bitmap frame) {
        if (codePending) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        // One int per pixel: a 1280 x 720 frame needs 921,600 ints (about 3.7 MB), allocated anew
        // for every frame.
        int[] pixels = new int[width * height];
        // The stride equals the width, so rows are packed back to back in the layout that
        // RGBLuminanceSource reads.
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        final String text;
        try {
            // HybridBinarizer turns the luminance into black and white for the reader; only the
            // text of the result is used.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // All three exceptions mean this frame held no readable code; the frame is dropped and
            // the next one is tried.
            return null;
        }
        // Set before posting, so frames arriving in the meantime stop at the first check.
        codePending = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; the outcome comes back as a Message through handleMsg.
                ProductAdapterHelper.acceptShareKey(text);
            }
        });
        // The text is returned at once; whether the key is accepted is known only from the later
        // reply.
        return text;
    }

    @Override
    protected void handleMsg(Message msg) {
        // With no code pending, every reply is ignored whatever its type.
        if (!codePending) {
            return;
        }
        if (msg.what == 2005) {
            ToastUtils.showToast(R.string.share_device_success);
            finish();
        } else if (msg.what == 3015) {
            // The code was refused: show why and scan again.
            codePending = false;
            ToastUtils.showToast((String) msg.obj);
        }
    }
}
