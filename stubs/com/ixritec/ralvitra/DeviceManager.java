/** Stand-in for the vendor cloud SDK (replaces its device manager): the account's devices, binding, sharing, module models and product packages. */
package com.ixritec.ralvitra;

import com.ixritec.ralvitra.CloudServer.Job;
import com.ixritec.ralvitra.CloudServer.Record;
import com.ixritec.ralvitra.CloudServer.Refusal;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DeviceManager {

    /** The cloud's record of a device bound to the signed-in account, or null. */
    public Device getDevice(String deviceId) {
        synchronized (CloudServer.class) {
            Record record = CloudServer.bound(deviceId);
            return record == null ? null : CloudServer.view(record);
        }
    }

    /** The devices bound to the signed-in account. */
    public void getDevices(Callback<List<Device>> callback) {
        CloudServer.post(new Job<List<Device>>(callback, true) {
            @Override
            List<Device> serve() {
                List<Device> list = new ArrayList<Device>();
                for (Record record : CloudServer.devices.values()) {
                    if (record.accounts.contains(CloudServer.account)) {
                        list.add(CloudServer.view(record));
                    }
                }
                return list;
            }
        });
    }

    /**
     * Binds a configured device to the account. A device the cloud has not met yet is recorded (offline until it
     * reports). Past the bind limit the error has code 20069 and "bindLimit".
     */
    public void addDevice(final String deviceId, final String model, String key, String timestamp, String extra,
                          String latitude, String longitude, Callback<Device> callback) {
        CloudServer.post(new Job<Device>(callback, true) {
            @Override
            Device serve() throws Refusal {
                if (deviceId == null || model == null) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "device id and model required");
                }
                Record record = CloudServer.devices.get(deviceId);
                if (record == null) {
                    record = new Record();
                    record.id = deviceId;
                    record.name = model;
                    record.modelId = model;
                    CloudServer.devices.put(deviceId, record);
                } else if (!model.equalsIgnoreCase(record.modelId)) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "model does not match the device");
                }
                if (!record.accounts.contains(CloudServer.account)) {
                    if (record.accounts.size() >= CloudServer.bindLimit) {
                        Refusal refusal = new Refusal(CloudServer.CODE_BIND_LIMIT, "bind limit reached");
                        try {
                            refusal.error.put("bindLimit", String.valueOf(CloudServer.bindLimit));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        throw refusal;
                    }
                    record.accounts.add(CloudServer.account);
                }
                return CloudServer.view(record);
            }
        });
    }

    /** Unbinds the device from every account and binds it to this one as owner; pushes a "reset" event. */
    public void resetDevice(final String deviceId, String key, String timestamp, Callback<Device> callback) {
        CloudServer.post(new Job<Device>(callback, true) {
            private MessageListener listener;

            @Override
            Device serve() throws Refusal {
                Record record = deviceId == null ? null : CloudServer.devices.get(deviceId);
                if (record == null) {
                    throw new Refusal(CloudServer.CODE_NOT_FOUND, "device not found");
                }
                record.accounts.clear();
                record.accounts.add(CloudServer.account);
                listener = CloudServer.listener;
                return CloudServer.view(record);
            }

            @Override
            public void run() {
                super.run();
                if (listener != null) {
                    listener.onDeviceEvent(deviceId, "reset");
                }
            }
        });
    }

    /** A new key that lets another account add this device as shared. */
    public void getShareKey(final String deviceId, Callback<String> callback) {
        CloudServer.post(new Job<String>(callback, true) {
            @Override
            String serve() throws Refusal {
                if (CloudServer.bound(deviceId) == null) {
                    throw new Refusal(CloudServer.CODE_NOT_FOUND, "device not found");
                }
                String shareKey = UUID.randomUUID().toString().replace("-", "");
                CloudServer.shareKeys.put(shareKey, deviceId);
                return shareKey;
            }
        });
    }

    /** Adds the device a share key stands for to the signed-in account (shared, unless nobody owns it). */
    public void acceptShareKey(final String shareKey, Callback<Device> callback) {
        CloudServer.post(new Job<Device>(callback, true) {
            @Override
            Device serve() throws Refusal {
                String deviceId = CloudServer.shareKeys.get(shareKey);
                Record record = deviceId == null ? null : CloudServer.devices.get(deviceId);
                if (record == null) {
                    throw new Refusal(CloudServer.CODE_NOT_FOUND, "invalid share key");
                }
                if (record.accounts.contains(CloudServer.account)) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "device already added");
                }
                CloudServer.shareKeys.remove(shareKey);
                record.accounts.add(CloudServer.account);
                return CloudServer.view(record);
            }
        });
    }

    /** The product model and PIN a module (third-party) id maps to. */
    public void getModelMapInfo(final String moduleId, Callback<DeviceModelMapInfo> callback) {
        CloudServer.post(new Job<DeviceModelMapInfo>(callback, false) {
            @Override
            DeviceModelMapInfo serve() throws Refusal {
                DeviceModelMapInfo info = moduleId == null ? null : CloudServer.modelMap.get(moduleId);
                if (info == null) {
                    throw new Refusal(CloudServer.CODE_NOT_FOUND, "unknown module: " + moduleId);
                }
                return info;
            }
        });
    }

    /**
     * Writes the product package of tid to destDir/<tid>.zip: <tid>.json, images/* and, for each model of the
     * catalog that has one, <modelId>/baidu_speech_config.txt, all from the data folder. Replies with the zip's path.
     */
    public void getProductPackage(final String tid, final String destDir, Callback<String> callback) {
        CloudServer.post(new Job<String>(callback, false) {
            @Override
            String serve() throws Refusal {
                File dir = CloudServer.dataDir();
                File catalog = new File(dir, tid + ".json");
                if (tid == null || !catalog.isFile()) {
                    throw new Refusal(CloudServer.CODE_NOT_FOUND, "no product package for " + tid);
                }
                File zip = new File(destDir, tid + ".zip");
                zip.getParentFile().mkdirs();
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    byte[] json = Files.readAllBytes(catalog.toPath());
                    put(out, tid + ".json", json);
                    File[] images = new File(dir, "images").listFiles();
                    if (images != null) {
                        for (File image : images) {
                            if (image.isFile()) {
                                put(out, "images/" + image.getName(), Files.readAllBytes(image.toPath()));
                            }
                        }
                    }
                    Set<String> models = new LinkedHashSet<String>();
                    collectModels(new JSONObject(new String(json, StandardCharsets.UTF_8)).optJSONArray("data"), models);
                    for (String model : models) {
                        File config = new File(dir, model + File.separator + "baidu_speech_config.txt");
                        if (config.isFile()) {
                            put(out, model + "/baidu_speech_config.txt", Files.readAllBytes(config.toPath()));
                        }
                    }
                } catch (IOException | JSONException e) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "product package failed: " + e.getMessage());
                }
                return zip.getAbsolutePath();
            }
        });
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    private static void collectModels(JSONArray entries, Set<String> models) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                if (entry.optString("modelId").length() > 0) {
                    models.add(entry.optString("modelId"));
                }
                collectModels(entry.optJSONArray("children"), models);
            }
        }
    }
}
