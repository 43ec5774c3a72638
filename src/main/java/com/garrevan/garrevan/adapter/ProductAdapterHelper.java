/*
 * Each method calls the RalvitraSDK account or device manager and turns the callback into a
 * numbered MessageDispatcher message, usually one code for success and the next for failure.
 * Dispatch moves delivery to the main thread, so SDK callbacks may come on any thread. Nothing is
 * returned to the caller. Calls that change the device list send no success message themselves;
 * they call DeviceService instead.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.LogUtils;
import com.garrevan.garrevan.service.DeviceService;
import com.ixritec.ralvitra.Callback;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Requests to the cloud; each reply goes out as a dispatcher message.
 */
public class ProductAdapterHelper {
    private static final String TAG = "ProductAdapterHelper";

    /**
     * 2015 {"sk": key} or 2016 error text.
     */
    public static void requestShareKey(String deviceId) {
        // The key goes out inside a JSONObject, so receivers of 2015 read it under "sk" instead of
        // getting the bare string.
        RalvitraSDK.getDeviceManager().getShareKey(deviceId, new Callback<String>() {
            @Override
            public void onSuccess(String shareKey) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("sk", shareKey);
                    MessageDispatcher.sendMsg(2015, obj);
                } catch (JSONException e) {
                    MessageDispatcher.sendMsg(2016, e.getMessage());
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2016, error.optString("msg"));
            }
        });
    }

    /**
     * The cloud writes the product package to the cloud-window folder; it is then extracted and loaded (2099).
     */
    public static void requestProductCatalog(String tid) {
        // The package is stored in Constant.CLOUD_WINDOW_DIR, so initPaths must have run first.
        // The reported zip path is ignored, and unzipAndLoad runs without it.
        RalvitraSDK.getDeviceManager().getProductPackage(tid, Constant.CLOUD_WINDOW_DIR, new Callback<String>() {
            @Override
            public void onSuccess(String zipPath) {
                ProductCatalog.getInstance().unzipAndLoad();
            }

            @Override
            public void onFailure(JSONObject error) {
                // A failed download is only logged and no message goes out, so screens waiting for
                // the catalog hear nothing.
                LogUtils.error(TAG, error.optString("msg"));
            }
        });
    }

    /**
     * Model and PIN of a module id: 2095 DeviceModelMapInfo or 2096 error text.
     */
    public static void reportModelInfo(String thirdModel) {
        RalvitraSDK.getDeviceManager().getModelMapInfo(thirdModel, new Callback<DeviceModelMapInfo>() {
            @Override
            public void onSuccess(DeviceModelMapInfo info) {
                // The DeviceModelMapInfo itself is the payload; receivers cast msg.obj back to it.
                MessageDispatcher.sendMsg(2095, info);
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2096, error.optString("msg"));
            }
        });
    }

    /**
     * Binds a configured device to the account: 2005 (id) and 2003; 3015 on failure; 3018 without a server.
     */
    public static void addDevice(final String deviceId, String model, String key, String timestamp, String extra,
                                 String latitude, String longitude) {
        // Without a server connection the SDK is not called, and 3018 is queued at once from the
        // caller's thread.
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            MessageDispatcher.sendMsg(3018);
            return;
        }
        RalvitraSDK.getDeviceManager().addDevice(deviceId, model, key, timestamp, extra, latitude, longitude,
                new Callback<Device>() {
                    @Override
                    public void onSuccess(Device device) {
                        // No message is sent here; DeviceService reloads using the id passed to
                        // addDevice, not the one in the returned Device.
                        DeviceService.getInstance().reload(deviceId);
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // bindFailure picks the payload type, so receivers of 3015 must handle
                        // both a JSONObject and a String.
                        MessageDispatcher.sendMsg(3015, bindFailure(error));
                    }
                });
    }

    /**
     * Unbinds the device from any owner and binds it to this account: 9017 "reset" and 2003; 3015; 3018.
     */
    public static void resetDevice(String deviceId, String key, String timestamp) {
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            MessageDispatcher.sendMsg(3018);
            return;
        }
        RalvitraSDK.getDeviceManager().resetDevice(deviceId, key, timestamp, new Callback<Device>() {
            @Override
            public void onSuccess(Device device) {
                // The reload gets null, unlike addDevice, which passes the device id.
                DeviceService.getInstance().reload(null);
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(3015, bindFailure(error));
            }
        });
    }

    /**
     * The code is only logged; for any value the whole catalog is requested again for
     * AppConfig.appSecret, the id CloudWindowApp loads at start.
     */
    public static void handleMissingCatalog(int code) {
        LogUtils.info(TAG, "product catalog missing: " + code);
        requestProductCatalog(AppConfig.appSecret);
    }

    /**
     * 2011 token, then the devices load (2003); 2012 error text.
     */
    public static void login(String account, String password) {
        RalvitraSDK.getAccountManager().login(account, password, new Callback<String>() {
            @Override
            public void onSuccess(String token) {
                // 2011 is queued before the refresh starts.
                MessageDispatcher.sendMsg(2011, token);
                DeviceService.getInstance().refresh();
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2012, error.optString("msg"));
            }
        });
    }

    /**
     * 2013, then the devices are dropped (2003); 2014 error text.
     */
    public static void logout() {
        RalvitraSDK.getAccountManager().logout(new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                MessageDispatcher.sendMsg(2013);
                // 2013 is queued first, then DeviceService drops its devices.
                DeviceService.getInstance().clear();
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2014, error.optString("msg"));
            }
        });
    }

    /**
     * 2023 List of message texts or 2024 error text.
     */
    public static void requestMessages(String msgType) {
        RalvitraSDK.getAccountManager().getMessages(msgType, new Callback<List<String>>() {
            @Override
            public void onSuccess(List<String> texts) {
                // The list itself is the payload; receivers cast msg.obj to List<String>.
                MessageDispatcher.sendMsg(2023, texts);
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2024, error.optString("msg"));
            }
        });
    }

    /**
     * 2025 or 2026 error text.
     */
    public static void sendFeedback(String text) {
        RalvitraSDK.getAccountManager().sendFeedback(text, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                MessageDispatcher.sendMsg(2025);
            }

            @Override
            public void onFailure(JSONObject error) {
                MessageDispatcher.sendMsg(2026, error.optString("msg"));
            }
        });
    }

    /**
     * Adds the device of a share key: 2005 (id) and 2003; 3015 error text.
     */
    public static void acceptShareKey(String shareKey) {
        RalvitraSDK.getDeviceManager().acceptShareKey(shareKey, new Callback<Device>() {
            @Override
            public void onSuccess(Device device) {
                // The reload id comes from the Device the SDK returns.
                DeviceService.getInstance().reload(device.getId());
            }

            @Override
            public void onFailure(JSONObject error) {
                // Share-key failures always send the plain text under 3015, never the bind-limit
                // object that bindFailure can give.
                MessageDispatcher.sendMsg(3015, error.optString("msg"));
            }
        });
    }

    /** The bind limit goes out as {code, bindLimit}, any other failure as its text. */
    private static Object bindFailure(JSONObject error) {
        // Example: {"code":20069,"bindLimit":5} goes out whole as a JSONObject, and
        // {"code":500,"msg":"busy"} goes out as "busy". A missing code reads as 0 and takes the
        // text path.
        return error.optInt("code") == 20069 ? error : error.optString("msg");
    }
}
