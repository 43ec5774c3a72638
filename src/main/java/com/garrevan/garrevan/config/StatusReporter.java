/*
 * startConfig closes any earlier run, opens a fresh UDP socket and hands it to a new worker
 * thread. The socket field always names the current run. Whichever of the worker or reportExit
 * clears that field first decides whether the listener hears anything. The worker sends, waits up
 * to a second, and parses, until an answer or the deadline. Errors, including the one a closed
 * socket raises in receive, fall through to endRun, which reports only for a run still current.
 */
package com.garrevan.garrevan.config;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.garrevan.base.util.LogUtils;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.ScanInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Smart-config run over the LAN: sends the Wi-Fi credentials to the device as a UDP datagram and
 * waits for the device's answer on the same socket.
 * <p>
 * Request (UTF-8 JSON): {"cmd":"config","model":..,"ssid":..,"pwd":..,"mode":1|2} (1 = add, 2 =
 * change Wi-Fi or rebind), sent again every second until an answer comes or the run ends.
 * Answer (UTF-8 JSON): {"deviceId":..,"model":..,"productKey":..,"secretKey":..}; datagrams that
 * are not a JSON object are skipped. The first answer ends the run.
 * <p>
 * Settings (system properties): {@value #HOST_PROPERTY} is the address the request goes to
 * (default: the broadcast address of the phone's Wi-Fi network), {@value #PORT_PROPERTY} the
 * device's port (default {@value #DEFAULT_PORT}).
 */
public class StatusReporter {
    public static final String HOST_PROPERTY = "smartconfig.host";
    public static final String PORT_PROPERTY = "smartconfig.port";
    public static final int DEFAULT_PORT = 8890;
    /**
     * The run fails when no answer came within this time (the screen's own limit).
     */
    private static final int ANSWER_TIMEOUT_MS = 60 * 1000;
    private static final int RESEND_INTERVAL_MS = 1000;
    private static final String TAG = "StatusReporter";

    /**
     * The application context is kept, not the activity, so a running thread holds no reference to
     * the screen.
     */
    private final Context context;
    /**
     * Socket of the current run; null when no run is going on.
     */
    private DatagramSocket socket;

    public StatusReporter(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Starts a run (ending any earlier one). The listener hears onScanResult for the device's
     * answer, or onConfigFailed when none came or the request could not be sent; a run ended by
     * reportExit reports nothing.
     */
    public void startConfig(final String model, final String ssid, final String pwd, final int mode,
                            final ConfigListener cb) {
        // Closing the old run first makes its worker's endRun see a different socket and stay
        // silent, so a restart never reports the previous run.
        reportExit(model);
        final DatagramSocket runSocket;
        try {
            runSocket = new DatagramSocket();
        } catch (IOException e) {
            LogUtils.error(TAG, "no socket for the smart-config run: " + e.getMessage());
            // Only this failure reaches the listener on the caller's thread; every other report
            // comes from the worker thread.
            cb.onConfigFailed();
            return;
        }
        // The field is written under the same lock as endRun and reportExit, so the run is current
        // until one of them takes it.
        synchronized (this) {
            socket = runSocket;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConfig(runSocket, model, ssid, pwd, mode, cb);
            }
        }, TAG).start();
    }

    private void runConfig(DatagramSocket runSocket, String model, String ssid, String pwd, int mode,
                           ConfigListener cb) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "config");
            request.put("model", model);
            request.put("ssid", ssid);
            request.put("pwd", pwd);
            request.put("mode", mode);
            byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
            // The target and port are resolved inside the worker, so a failed host lookup ends the
            // run through the catch below. A missing or non-numeric port property gives
            // DEFAULT_PORT.
            DatagramPacket out = new DatagramPacket(data, data.length, getTargetAddress(),
                    Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
            runSocket.setBroadcast(true);
            // The one-second receive timeout paces the resends: each pass sends once, so a minute
            // with no datagrams gives about 60 requests. A skipped datagram makes the next send
            // happen at once.
            runSocket.setSoTimeout(RESEND_INTERVAL_MS);
            // A datagram longer than 2048 bytes is cut to the buffer, so such an answer fails to
            // parse and is skipped.
            byte[] buffer = new byte[2048];
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                runSocket.send(out);
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    runSocket.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                ScanInfo info = parseAnswer(new String(in.getData(), in.getOffset(), in.getLength(),
                        StandardCharsets.UTF_8));
                // Any JSON object counts as the answer, even one without the expected keys; those
                // reach ScanInfo as null.
                if (info != null) {
                    // endRun is false when reportExit or a newer run has already taken over, so a
                    // late answer is dropped.
                    if (endRun(runSocket)) {
                        cb.onScanResult(info);
                    }
                    return;
                }
            }
            LogUtils.info(TAG, "no answer from the smart-config device");
        } catch (IOException | JSONException e) {
            LogUtils.error(TAG, "smart-config run ended: " + e.getMessage());
        }
        // This point is reached after the deadline or an exception, including a socket closed by
        // reportExit, which endRun keeps silent.
        if (endRun(runSocket)) {
            cb.onConfigFailed();
        }
    }

    /**
     * Closes the run's socket. False when the run was already ended by reportExit or a newer run.
     */
    private synchronized boolean endRun(DatagramSocket runSocket) {
        runSocket.close();
        if (socket != runSocket) {
            return false;
        }
        socket = null;
        return true;
    }

    private InetAddress getTargetAddress() throws IOException {
        String host = System.getProperty(HOST_PROPERTY);
        if (host != null) {
            return InetAddress.getByName(host);
        }
        // Broadcast address of the Wi-Fi network; without DHCP data every bit is set
        // (255.255.255.255). DhcpInfo holds the bytes lowest first.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        int broadcast = dhcp == null ? -1 : (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) (broadcast >> (i * 8));
        }
        return InetAddress.getByAddress(address);
    }

    private static ScanInfo parseAnswer(String text) {
        try {
            JSONObject answer = new JSONObject(text);
            // The null fallback makes absent keys null instead of empty strings.
            return new ScanInfo(answer.optString("deviceId", null), answer.optString("model", null),
                    answer.optString("productKey", null), answer.optString("secretKey", null));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Ends the current run; nothing is reported for it. Does nothing when no run is going on.
     */
    public void reportExit(String model) {
        DatagramSocket runSocket;
        synchronized (this) {
            // Taking and clearing the field under the lock makes the worker's endRun return false,
            // so no callback follows.
            runSocket = socket;
            socket = null;
        }
        if (runSocket != null) {
            runSocket.close();
            LogUtils.info(TAG, "smart-config run stopped, model " + model);
        }
    }

    public void reportResult(String model, String deviceId) {
        LogUtils.info(TAG, "smart-config result: model " + model + ", device " + deviceId);
    }

    /**
     * The expected model when the scanned one equals it ignoring case, else null.
     */
    public static String matchModel(String expected, String scanned) {
        // Example: expected "AB12" and scanned "ab12" give "AB12"; a null on either side gives
        // null.
        if (expected != null && expected.equalsIgnoreCase(scanned)) {
            return expected;
        }
        return null;
    }
}
