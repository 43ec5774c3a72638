/*
 * Drives a BLE provisioning exchange with a device. It parses incoming command packets, answers
 * each acknowledgement with the next outgoing packet, and once the credentials are accepted it
 * repeatedly sends a search packet until the device replies with its identity. The field step
 * holds the command last sent, and onReceiveData picks the next packet by comparing step with the
 * command ids, so their numeric order matters. Outgoing packets are framed by buildPacket and
 * split by sendPacket to the manager's packet size. Long device-found replies are rebuilt from
 * sequence-numbered segments, and module log fragments arrive separately through onModelLog.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>蓝牙通讯协议
 */

public class BleConfigProtocol {
    private final static String TAG = "o";

    /**
     * Short 16-bit UUIDs that the getters expand with formatUuid, e.g. A00A becomes
     * 0000A00A-0000-1000-8000-00805f9b34fb.
     */
    private final String uuidA00A = "A00A";
    private final String uuidB002 = "B002";
    private final String uuidB003 = "B003";
    private final String uuidB006 = "B006";

    /**
     * Command ids carried in the second byte of each packet. The values up to cmdSearch also serve
     * as values of step, and onReceiveData and checkRetry compare step with them using < and >, so
     * they must stay in this ascending order.
     */
    private final int cmdAck = 0;
    private final int cmdConnectAck = 1;
    private final int cmdConnectReply = 2;

    private final int cmdSendSsid = 3;
    private final int cmdSendPassword = 4;
    private final int cmdSendModelInfo = 5;
    private final int cmdFinish = 6;
    private final int cmdSearch = 7;
    private final int cmdDeviceFound = 8;
    private final int cmdConnStatus = 9;
    /**
     * cmdLogRequest only selects a case in buildPacket, and the packet built there carries
     * cmdLogData as its command byte; onModelLog expects 26 in the second byte of the first log
     * fragment.
     */
    private final int cmdLogRequest = 26;
    private final int cmdLogData = 0xA;

    /**
     * Set only by a connect ack with config type 1 and a non-zero five-byte id; it adds the model
     * info step after the password and raises the checkRetry threshold.
     */
    private boolean thirdPartyMode = false;//第三方模式标志
    private byte encryptType;
    private byte configType;//配置类型
    /**
     * Last payload byte of a long connect ack; the value 1 makes the first ack after the connect
     * reply skip SSID and password and go straight to success and searching.
     */
    private byte thirdPartyModel;
    private String thirdPartyId;

    private final int uuidShortLength = 4;
    private final int uuidLongLength = 8;
    private final String uuidPad = "0000";
    private final String uuidBaseSuffix = "-0000-1000-8000-00805f9b34fb";
    private final int headerLengthA = 17;
    private final int headerLengthB = 19;

    /**
     * Reassembly state for a device found reply longer than one packet; while receiveBuffer is
     * non-null during the search step, every incoming packet is treated as a segment.
     */
    private int lastSeqNo;
    private int receivedLength;
    private byte[] receiveBuffer;

    /**
     * ssid and password come from setConfigInfo; deviceModel, when non-null, overwrites the search
     * model each time periodic searching starts.
     */
    private String ssid;
    private String password;
    private String deviceModel;

    /**
     * Shared search parameters: buildPacket reads them for every search packet, and
     * parseDeviceInfo copies deviceId into the reported timestamp; sendDeviceSearch replaces the
     * instance.
     */
    private WifiSearchInfo wifiSearchInfo = new WifiSearchInfo();
    private DeviceModelInfo deviceModelInfo;
    /**
     * Single-thread scheduler running SearchTask; reset, a restart of the search and a successful
     * parseDeviceInfo shut it down.
     */
    private ScheduledThreadPoolExecutor searchExecutor;
    /**
     * Command last sent, or -1 after reset; it decides how each ack is answered.
     */
    private int step;

    /**
     * The Wi-Fi MAC starts 12 bytes after the Bluetooth MAC in advertising data, so 18 bytes from
     * the match must be present (12 offset plus 6 MAC bytes).
     */
    private final int macOffset = 12;
    private final int macMinLength = 18;

    private boolean isDeviceModelInput = false;//是否由用户输入设备型号

    /**
     * Model log reassembly: total length from the first fragment, bytes received so far, and
     * fragment text keyed by fragment index.
     */
    private int logTotalLength = 0;
    private int logReceivedLength = 0;
    private HashMap<Integer, String> modelLogMap = new HashMap<>();

    public BleConfigProtocol() {
    }

    public String getUuidA00A() {
        return formatUuid(uuidA00A);
    }

    public String getUuidB002() {
        return formatUuid(uuidB002);
    }

    public String getUuidB006() {
        return formatUuid(uuidB006);
    }

    public String getUuidB003() {
        return formatUuid(uuidB003);
    }

    /**
     * Stops any running search and clears per-session state; ssid, password and deviceModel are
     * kept.
     */
    public void reset() {
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        if (wifiSearchInfo != null) {
            wifiSearchInfo.reset();
        }
        step = -1;
        thirdPartyMode = false;
        deviceModelInfo = null;
        isDeviceModelInput = false;
        thirdPartyModel = 0;
        receiveBuffer = null;
    }

    /**
     * Called when a single-packet write fails: scanning restarts only while step is below
     * cmdSendPassword in normal mode or below cmdSendModelInfo in third-party mode, including step
     * -1; later failures are left as they are.
     */
    public void checkRetry() {
        if (thirdPartyMode) {
            if (step < cmdSendModelInfo) {
                BleDeviceManager.getInstance().resetAndScan();
            }
        } else {
            if (step < cmdSendPassword) {
                BleDeviceManager.getInstance().resetAndScan();
            }
        }
    }

    /**
     * 接收数据
     */
    public void onReceiveData(byte[] data) {
        if (data != null) {
            Logger.debug(TAG, "parseData data : " + HexUtils.bytesToHex(data));
            // While a device found reply is partly received, every packet is taken as a segment
            // before the length check below, since segments start with a one-byte sequence instead
            // of the usual header.
            if (step == cmdSearch && receiveBuffer != null) {
                receiveSegment(data);
                return;
            }
            // Packets share a three-byte header: head byte, command id, payload length.
            if (data.length < 3) {
                Logger.debug(TAG, "onReceiveData 数据长度错误 : " + data.length);
                BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                return;
            }
            byte packageHead = data[0];
            byte commandId = data[1];
            switch (commandId) {
                case cmdAck:
                    Logger.debug(TAG, "接收到 ack");
                    // The ack to the connect reply branches three ways: thirdPartyModel 1 finishes
                    // at once, third-party mode asks the manager for model info and waits for
                    // sendDeviceModelInfo, and otherwise the SSID goes out.
                    if (step == cmdConnectReply) {
                        // Sends the log request packet, once per connect reply acknowledgement.
                        sendLogRequest();
                        if (thirdPartyModel == 1) {
                            BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                            startPeriodicSearch();
                        } else if (thirdPartyMode) {
                            Logger.debug(TAG, "调用getDeviceModelInfoByThirdModel");
                            BleDeviceManager.getInstance().notifyDeviceModelInfo(thirdPartyId, null);
                        } else {
                            Logger.debug(TAG, "发送ssid");
                            step = cmdSendSsid;
                            sendPacket(buildPacket(cmdSendSsid));
                        }
                    } else if (step == cmdSendSsid) {
                        Logger.debug(TAG, "发送pwd");
                        step = cmdSendPassword;
                        sendPacket(buildPacket(cmdSendPassword));
                    } else if (step == cmdSendPassword) {
                        if (thirdPartyMode) {
                            Logger.debug(TAG, "发送设备信息包");
                            step = cmdSendModelInfo;
                            sendPacket(buildPacket(cmdSendModelInfo));
                        } else {
                            Logger.debug(TAG, "发送数据完成");
                            BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                            startPeriodicSearch();
                        }
                    } else if (step == cmdSendModelInfo) {
                        Logger.debug(TAG, "发送数据完成");
                        BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_SUCCESS);
                        startPeriodicSearch();
                    }
                    break;
                case cmdConnectAck:
                    Logger.debug(TAG, "接收到 连接确认包，发送连接确认回复");
                    // Connect ack payload: byte 3 config type, byte 4 encryption type, bytes 5 to
                    // 9 an optional id, and with a declared length of at least 8 its last payload
                    // byte at index length + 2 is the third-party model; for length 8 and an
                    // 11-byte packet that is data[10].
                    byte length = data[2];
                    if (length >= 2 && data.length >= 5) {
                        configType = data[3];
                        encryptType = data[4];

                        // An all-zero id counts as absent, so notEmpty stays false and no id text
                        // is built.
                        boolean notEmpty = false;
                        StringBuilder thirdPartyIdBuilder = new StringBuilder();
                        if (length >= 7 && data.length >= 10) {
                            for (int i = 0; i < 5; i++) {
                                if (data[5 + i] != 0) {
                                    notEmpty = true;
                                    break;
                                }
                            }
                            if (notEmpty) {
                                for (int i = 5; i < 10; i++) {
                                    // Each byte becomes one char directly, so the id is read as
                                    // single-byte characters.
                                    thirdPartyIdBuilder.append((char) data[i]);
                                }
                            }
                            if (length >= 8 && length + 3 - 1 < data.length) {
                                thirdPartyModel = data[length + 3 - 1];
                            }
                        }

                        Logger.debug(TAG, "配置类型，加密类型，第三方型号, mGotSsid：" + configType + "," + encryptType + "," + thirdPartyIdBuilder + "," + thirdPartyModel);
                        // With config type 1 and no id, a user-entered model is rejected with
                        // DEVICE_MODEL_ERROR and no connect reply is sent.
                        if (configType == 0x01) {//第三方模式
                            if (notEmpty) {
                                thirdPartyMode = true;
                                thirdPartyId = thirdPartyIdBuilder.toString();
                            } else {//用户输入的设备型号
                                if (isDeviceModelInput) {
                                    BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.DEVICE_MODEL_ERROR);
                                    return;
                                }
                            }
                        }
                    }
                    // In every other case, including a payload too short to parse, the connect
                    // reply is sent and step moves to cmdConnectReply.
                    step = cmdConnectReply;
                    sendPacket(buildPacket(cmdConnectReply));
                    break;
                case cmdConnStatus:
                    if (data[2] >= 1 && data.length >= 4) {
                        byte connStatus = data[3];
                        Logger.debug(TAG, "接收到 设备连接状态 : " + connStatus);
                        // Status is reported only once step is past the password, which covers the
                        // model info and search steps.
                        if (step > cmdSendPassword) {
                            if (connStatus == 0x00) {
                                BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.DEVICE_CONNING_WIFI);
                            } else if (connStatus == 0x01) {
                                BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.DEVICE_CONNING_SERVER);
                            } else if (connStatus == 0x02) {
                                BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS);
                            }
                        }
                    }
                    break;
                case cmdDeviceFound:
                    Logger.debug(TAG, "接收到 设备发现回复");
                    if (step != cmdSearch) {
                        return;
                    }
                    // data[2] is a signed byte, so a declared length over 127 reads as negative
                    // and the packet is dropped.
                    length = data[2];
                    if (length < 0) {
                        Logger.debug(TAG, "包长度错误");
                        break;
                    }
                    // A reply shorter than its declared length starts reassembly: e.g. length 40
                    // with 20 bytes received makes a 43-byte buffer holding 20 bytes, and segments
                    // 1, 2 and so on fill the rest.
                    if (data.length < length + 3) {//只收到一部分
                        receiveBuffer = new byte[length + 3];
                        lastSeqNo = 0;
                        receivedLength = data.length;
                        System.arraycopy(data, 0, receiveBuffer, 0, data.length);
                    } else {
                        parseDeviceInfo(data);
                    }
                    break;

                case cmdLogData:
                    Logger.debug(TAG, "模块已接收到传输日志的指令");
                    break;
            }
        } else {
            Logger.debug(TAG, "onReceiveData 数据为空");
        }
    }

    /**
     * 模块日志回调
     */
    public void onModelLog(byte[] data) {
        // Fragments are told apart by their first byte: 0 starts a log and carries the command id
        // and total length, and any other value is the fragment index followed by text.
        if (data != null && data.length > 0) {
            int startIndex = data[0];
            if (startIndex == 0x00) {
                if (data.length < 3) {
                    Logger.error(TAG, "接收到的模块日志数据错误");
                    return;
                }
                if (data[1] != cmdLogRequest) {
                    Logger.error(TAG, "接收到的模块日志指令类型错误");
                    return;
                }

                logTotalLength = data[2];
                logReceivedLength = data.length - 3;
                modelLogMap.clear();
                modelLogMap.put(0, new String(data, 3, data.length - 3, Charset.forName("utf-8")));

                Logger.debug(TAG, "接收到的模块日志总长度 ： " + logTotalLength);
            } else {
                logReceivedLength = logReceivedLength + (data.length - 1);
                modelLogMap.put(startIndex, new String(data, 1, data.length - 1, Charset.forName("utf-8")));
            }

            // Waits until the received byte count reaches the total: e.g. a first fragment with
            // total 40 and 17 text bytes, then fragments 1 and 2 with 19 and 4 text bytes, reach
            // 40 and trigger the join.
            if (logTotalLength <= 0 || logTotalLength > logReceivedLength) {
                Logger.debug(TAG, "接收到的模块日志总长度,当前长度 ： " + logTotalLength + "," + logReceivedLength);
                return;
            }

            // Fragments are joined by index from 0 to size - 1, so indexes must run from 0 with no
            // gaps for all the text to be included.
            int mapSize = modelLogMap.size();
            StringBuilder logDataBuilder = new StringBuilder();
            for (int i = 0; i < mapSize; i++) {
                Logger.debug(TAG, "mModelLogDataMap i ： " + modelLogMap.get(i));
                logDataBuilder.append(modelLogMap.get(i));
            }
            logDataBuilder.append("\r\n");
            String modelLogData = logDataBuilder.toString();
            Logger.debug(TAG, "接收到的模块日志 ： " + modelLogData);
            ModelLogManager.getInstance().saveLog(modelLogData);

            modelLogMap.clear();
            logTotalLength = 0;
            // The next fragment with index 0 sets both counters afresh.
            logReceivedLength = -1;

        }
    }

    /**
     * 组包数据
     */
    public byte[] buildPacket(int type) {
        // Every packet is 0x80, the command id, a one-byte payload length, then the payload; types
        // without a case, or with missing input, give null, which sendPacket ignores.
        byte[] retData = null;
        switch (type) {
            case cmdConnectReply: //pt为连接回复
                retData = new byte[4];
                retData[0] = (byte) 0x80;
                retData[1] = cmdConnectReply;
                retData[2] = 1;
                // The payload is the manager's packet size, cut to one byte.
                retData[3] = (byte) BleDeviceManager.getInstance().getPacketSize();  // 包长度
                break;
            case cmdSendSsid:
                if (!TextUtils.isEmpty(ssid)) {
                    byte[] ssidBuffer;
                    try {
                        Logger.debug(TAG, "createData mSSID  : " + ssid);
                        ssidBuffer = ssid.getBytes("utf-8");
                    } catch (Exception e) {
                        Logger.error(TAG, "createData PT_SSID_DATA error : " + e.getMessage());
                        ssidBuffer = ssid.getBytes();
                    }

                    // The length byte is the UTF-8 byte count, not the character count, e.g. 4
                    // characters with one 3-byte character give 6; the (byte) cast keeps only the
                    // low 8 bits.
                    retData = new byte[ssidBuffer.length + 3];
                    retData[0] = (byte) 0x80;
                    retData[1] = cmdSendSsid;
                    retData[2] = (byte) ssidBuffer.length;

                    System.arraycopy(ssidBuffer, 0, retData, 3, ssidBuffer.length);

                    Logger.debug(TAG, "createData mSSID retData : " + HexUtils.bytesToHex(retData));
                } else {
                    Logger.debug(TAG, "createData ssid 为空");
                    BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;
            case cmdSendPassword:
                if (!TextUtils.isEmpty(password)) {
                    byte[] pwdBuffer;
                    try {
                        pwdBuffer = password.getBytes("utf-8");
                    } catch (Exception e) {
                        Logger.error(TAG, "createData PT_PSW_DATA error : " + e.getMessage());
                        pwdBuffer = password.getBytes();
                    }

                    retData = new byte[pwdBuffer.length + 3];
                    retData[0] = (byte) 0x80;
                    retData[1] = cmdSendPassword;
                    retData[2] = (byte) pwdBuffer.length;

                    System.arraycopy(pwdBuffer, 0, retData, 3, pwdBuffer.length);

                    Logger.debug(TAG, "createData pd retData length : " + retData.length);
                } else {
                    // An empty password still sends a packet with payload length 0, so the ack
                    // sequence continues.
                    retData = new byte[3];
                    retData[0] = (byte) 0x80;
                    retData[1] = cmdSendPassword;
                    retData[2] = 0;
                }
                break;
            case cmdSendModelInfo:
                if (deviceModelInfo != null) {
                    String deviceModel = deviceModelInfo.getDeviceModel();
                    String devicePin = deviceModelInfo.getDevicePin();
                    if (!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(devicePin)) {
                        // Model and pin are placed back to back with no separator, and the length
                        // byte is their summed character counts.
                        retData = new byte[deviceModel.length() + devicePin.length() + 3];
                        retData[0] = (byte) 0x80;
                        retData[1] = cmdSendModelInfo;
                        retData[2] = (byte) (deviceModel.length() + devicePin.length());
                        System.arraycopy(deviceModel.getBytes(), 0, retData, 3, deviceModel.length());
                        System.arraycopy(devicePin.getBytes(), 0, retData, 3 + deviceModel.length(), devicePin.length());
                    } else {
                        Logger.debug(TAG, "deviceModel 或者 devicePin为空");
                        BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                    }
                } else {
                    Logger.debug(TAG, "mDeviceModelInfo为空");
                    BleDeviceManager.getInstance().notifyConfigMessage(BleNetConfig.ConfigMessage.CONFIG_FAIL);
                }
                break;
            case cmdFinish:
                retData = new byte[3];
                retData[0] = (byte) 0x80;
                retData[1] = cmdFinish;
                retData[2] = 0;
                break;
            case cmdSearch:
                if (wifiSearchInfo != null) {
                    String deviceModel = wifiSearchInfo.getDeviceModel();
                    int deviceId = wifiSearchInfo.getDeviceId();
                    short searchFlags = wifiSearchInfo.getSearchFlags();
                    // Search payload: model length byte, model bytes, 4-byte deviceId, then 2-byte
                    // flags high byte first; without a model it is 1 + 4 + 2 = 7 bytes with a zero
                    // model length, and with model AB the payload is 9 bytes and the packet 12.
                    int dataLength = 7;
                    if (!TextUtils.isEmpty(deviceModel)) {
                        dataLength = 1 + deviceModel.length() + Integer.BYTES + Short.BYTES;
                    }
                    retData = new byte[dataLength + 3];
                    retData[0] = (byte) 0x80;
                    retData[1] = cmdSearch;
                    retData[2] = (byte) dataLength;
                    Logger.debug(TAG, "发送搜索 deviceModel: " + deviceModel);
                    if (!TextUtils.isEmpty(deviceModel)) {
                        retData[3] = (byte) deviceModel.length();
                        System.arraycopy(deviceModel.getBytes(), 0, retData, 4, deviceModel.length());
                        System.arraycopy(HexUtils.intToBytes(deviceId), 0, retData, 4 + deviceModel.length(), Integer.BYTES);
                        retData[4 + deviceModel.length() + Integer.BYTES] = (byte) ((searchFlags >> 8) & 0xff);
                        retData[5 + deviceModel.length() + Integer.BYTES] = (byte) (searchFlags & 0xff);
                    } else {
                        retData[3] = 0;
                        System.arraycopy(HexUtils.intToBytes(deviceId), 0, retData, 4, Integer.BYTES);
                        retData[4 + Integer.BYTES] = (byte) ((searchFlags >> 8) & 0xff);
                        retData[5 + Integer.BYTES] = (byte) (searchFlags & 0xff);
                    }
                }
                break;
            case cmdLogRequest:
                retData = new byte[3];
                retData[0] = (byte) 0x80;
                // The log request carries command byte cmdLogData and an empty payload, and goes
                // out through sendLogData rather than sendPacket.
                retData[1] = cmdLogData;
                retData[2] = 0;
                break;

        }
        return retData;
    }

    /**
     * 用户输入的设备信息组包
     */
    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        Logger.debug(TAG, "sendDeviceModelInfo 发送ssid");
        // deviceModel is set here so that startPeriodicSearch searches for this model; the
        // exchange then resumes at the SSID step.
        deviceModel = deviceModelInfo.getDeviceModel();//默认设备型号
        wifiSearchInfo.setDeviceModel(deviceModelInfo.getDeviceModel());
        this.deviceModelInfo = deviceModelInfo;
        step = cmdSendSsid;
        sendPacket(buildPacket(cmdSendSsid));
    }

    /**
     * 发送设备搜索
     */
    public void sendDeviceSearch(WifiSearchInfo wifiSearchInfo) {
        Logger.debug(TAG, "发送设备搜索 : " + wifiSearchInfo.getDeviceModel() + "," + wifiSearchInfo.getDeviceId());
        // Replaces the shared search info and clears any partial reply before sending one search
        // packet; no periodic task is started here.
        this.wifiSearchInfo = wifiSearchInfo;
        step = cmdSearch;
        receiveBuffer = null;
        sendPacket(buildPacket(cmdSearch));
    }

    /**
     * 请求模块传输日志
     */
    private boolean sendLogRequest() {
        // Returns the manager's result for the write, which onReceiveData does not check.
        return BleDeviceManager.getInstance().sendLogData(buildPacket(cmdLogRequest));
    }

    /**
     * 发送配置完成消息给设备
     */
    public void sendFinishCommand() {
        sendPacket(buildPacket(cmdFinish));
    }

    /**
     * 配置搜索
     */
    private void startPeriodicSearch() {
        // Search packets get a fresh id of seconds since the epoch, which parseDeviceInfo later
        // reports as the device timestamp.
        Logger.debug(TAG, "sendDeviceSearch : ");
        step = cmdSearch;
        receiveBuffer = null;
        wifiSearchInfo.setSearchFlags((short) 0);
        wifiSearchInfo.setDeviceId((int) (System.currentTimeMillis() / 1000));
        if (deviceModel != null) {
            wifiSearchInfo.setDeviceModel(deviceModel);
        }
        // Any earlier schedule is stopped first so only one SearchTask runs; the new one fires
        // after 100 ms and then every 1000 ms on the executor's own thread until parseDeviceInfo
        // or reset shuts it down.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = new ScheduledThreadPoolExecutor(1);
            searchExecutor.scheduleAtFixedRate(new SearchTask(this), 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 猜测Wifi Mac可能位置，遍历数据查找Wifi Mac的真正起始位置
     */
    public String parseAdvertisement(byte[] data, String deviceMac) {
        // Returns the Wi-Fi MAC as hex with spaces removed, or null when the device MAC is not
        // found in the advertisement in either byte order.
        String wifiMac = null;
        if (data == null || deviceMac == null || data.length <= 0) {
            Logger.debug(TAG, "getWifiMac 数据错误");
            return wifiMac;
        }

        deviceMac = deviceMac.replace(":", "");
        deviceMac = deviceMac.replace(" ", "");
        String mDeviceMacString = deviceMac;
        // Both the MAC as given and with its byte order reversed are accepted as matches below.
        deviceMac = reverseMacString(deviceMac);
        Logger.debug(TAG, "getWifiMac deviceMac reverse : " + mDeviceMacString + "," + deviceMac);
        int pos = 0;
        // Walks the advertising structures, each a length byte followed by that many bytes
        // starting with the type; the first of type 0xFF sets pos to its data. E.g. 02 01 06 0B FF
        // steps from 0 to 3 and gives pos 5.
        for (int i = 0; i < data.length; i = i + (data[i] & 0xff) + 1) {
            if (i + 1 < data.length && data[i + 1] == (byte) 0xFF) {
                pos = i + 2;
                break;
            }
        }
        // pos > 0 also covers the case where no 0xFF structure is found, as pos then stays 0.
        if (pos > 0 && pos + macMinLength <= data.length) {
            byte[] macBytes = new byte[6];
            System.arraycopy(data, pos, macBytes, 0, macBytes.length);
            String macData = HexUtils.bytesToHex(macBytes);
            macData = macData.replaceAll(" ", "");
            if (macData.equalsIgnoreCase(deviceMac) || macData.equalsIgnoreCase(mDeviceMacString)) {
                macBytes = new byte[6];
                System.arraycopy(data, pos + macOffset, macBytes, 0, macBytes.length);
                wifiMac = HexUtils.bytesToHex(macBytes);
                wifiMac = wifiMac.replaceAll(" ", "");
                Logger.debug(TAG, "getWifiMac 1 : " + wifiMac);
            }
        }

        // Fallback: searches the whole hex text for either MAC form, halves the character index to
        // get the byte index, and again takes the Wi-Fi MAC 12 bytes further on.
        if (wifiMac == null) {
            String hexData;
            int matchPos = -1;
            hexData = HexUtils.bytesToHex(data);
            hexData = hexData.replaceAll(" ", "");
            if (hexData.toUpperCase().contains(deviceMac.toUpperCase())) {
                matchPos = hexData.indexOf(deviceMac.toUpperCase()) / 2;
            } else if (hexData.toUpperCase().contains(mDeviceMacString.toUpperCase())) {
                matchPos = hexData.indexOf(mDeviceMacString.toUpperCase()) / 2;
            }
            if (matchPos != -1 && matchPos + macMinLength <= data.length) {
                byte[] macBytes = new byte[6];
                System.arraycopy(data, matchPos + macOffset, macBytes, 0, macBytes.length);
                wifiMac = HexUtils.bytesToHex(macBytes);
                wifiMac = wifiMac.replaceAll(" ", "");
                Logger.debug(TAG, "getWifiMac 2 : " + wifiMac);
            }
        }
        if (wifiMac == null) {
            Logger.debug(TAG, "getWifiMac 数据错误");
        }
        return wifiMac;
    }

    /**
     * 发送数据
     */
    public void sendPacket(byte[] data) {
        // Null packets from buildPacket are dropped with no send and no retry.
        if (data == null) {
            return;
        }
        int size = BleDeviceManager.getInstance().getPacketSize();
        // A packet that fits goes out in one write whose failure goes to checkRetry; a longer one
        // is split and handed to the manager as a list.
        if (data.length <= size) {
            if (!BleDeviceManager.getInstance().writeData(data)) {
                checkRetry();
            }
        } else {
            List<byte[]> consData = splitPackets(data, size);
            BleDeviceManager.getInstance().sendData(consData);
        }
    }

    /**
     * 翻转Mac字符串
     */
    private String reverseMacString(String string) {
        // Swaps the order of two-character groups, e.g. AABBCC becomes CCBBAA; the input must have
        // an even length.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        StringBuilder reversedMac = new StringBuilder();
        for (int i = string.length() - 1; i >= 0; i = i - 2) {
            reversedMac.append(string.charAt(i - 1)).append(string.charAt(i));
        }
        return reversedMac.toString();
    }

    /**
     * 拆分发送数据
     */
    private List<byte[]> splitPackets(byte[] data, int size) {
        // The first piece is size bytes of the packet unchanged; each later piece is a sequence
        // byte plus up to size - 1 data bytes. For size 20 and 50 bytes: bytes 0 to 19, then seq 1
        // with bytes 20 to 38, then seq 2 with bytes 39 to 49.
        List<byte[]> subPackets = new ArrayList<>();
        int index = 0;
        byte[] subPacket = new byte[size];
        System.arraycopy(data, 0, subPacket, 0, size);
        subPackets.add(subPacket);
        index += size;
        int subSize = size - 1;
        while (index < data.length) {
            // (index - 1) / subSize counts the pieces already made after the first, giving 1, 2, 3
            // and so on.
            subPacket = buildSubPacket(data, index, (index - 1) / subSize, subSize);
            subPackets.add(subPacket);
            index += subSize;
        }
        return subPackets;
    }

    /**
     * 组装合并包
     */
    private byte[] buildSubPacket(byte[] data, int start, int seq, int size) {
        int endIndex = -1;
        // The sequence has only 5 bits, so from sequence 32 a null piece is returned, and
        // splitPackets adds it to the list as is.
        if (seq > 0b11111) {//序号只有5位
            Logger.debug(TAG, "子包序号超出 ：" + seq);
            return null;
        }
        // The last piece is shorter when fewer than size bytes remain.
        if (data.length - start < size) {
            endIndex = data.length - start;
        } else {
            endIndex = size;
        }
        byte[] subPacket = new byte[endIndex + 1];
        subPacket[0] = (byte) seq;//使用一字节预留来表示序号
        System.arraycopy(data, start, subPacket, 1, endIndex);
        return subPacket;
    }

    /**
     * 格式化uuid
     */
    public String formatUuid(String uuid) {
        // 4-character UUIDs get the 0000 prefix and the Bluetooth base suffix, 8-character ones
        // only the suffix; null or any other length gives an empty string.
        if (uuid == null) return "";
        if (uuid.length() == uuidShortLength) {//16位转128位
            return uuidPad + uuid + uuidBaseSuffix;
        } else if (uuid.length() == uuidLongLength) {
            return uuid + uuidBaseSuffix;
        } else {
            return "";
        }
    }

    /**
     * 接收数据段
     */
    private void receiveSegment(byte[] data) {
        if (receiveBuffer != null) {
            if (data != null && data.length > 1) {
                int seq = data[0];
                // A segment is taken only if its sequence is exactly one more than the last and it
                // fits; duplicate and out-of-order segments are dropped, leaving the buffer
                // waiting.
                if (seq == lastSeqNo + 1 && receiveBuffer.length >= receivedLength + data.length - 1) {
                    lastSeqNo = seq;
                    System.arraycopy(data, 1, receiveBuffer, receivedLength, data.length - 1);
                    receivedLength += data.length - 1;
                }
            }

            // Parsing starts once the buffer is full, e.g. 20 header bytes plus segments of 19 and
            // 4 data bytes fill a 43-byte buffer.
            if (receivedLength >= receiveBuffer.length) {
                parseDeviceInfo(receiveBuffer);
                receiveBuffer = null;
            }
        }
    }

    /**
     * 解析设备信息
     */
    private void parseDeviceInfo(byte[] data) {
        if (data == null || data.length < 3) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        // Payload layout: at index 3 the serial length, then the serial, a model length byte, the
        // model, three skipped bytes, a MAC length byte and the MAC. For serial S1 and model M:
        // data[3]=2, serial at 4 to 5, data[6]=1, model at 7, bytes 8 to 10 skipped, data[11]=6
        // and MAC at 12 to 17.
        int length = data[2];
        if (length < 0 || data.length < length + 3) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        int packetEndIndex = 3;
        int startIndex = packetEndIndex + 1;
        if (!isFieldInBounds(data, startIndex)) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        // startIndex + length - 1 + 1 is the index just past the field.
        int endIndex = startIndex + data[startIndex - 1] - 1 + 1;
        String sn = new String(data, startIndex, endIndex - startIndex);
        startIndex = endIndex + 1;
        if (!isFieldInBounds(data, startIndex)) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        endIndex = startIndex + data[startIndex - 1] - 1 + 1;
        String model = new String(data, startIndex, endIndex - startIndex);
        // The extra 3 skips three bytes between the model and the MAC length byte.
        startIndex = endIndex + 1 + 3;
        if (!isFieldInBounds(data, startIndex)) {
            Logger.debug(TAG, "包长度错误");
            return;
        }
        // The search stops only once all three fields are within bounds, so a malformed reply
        // leaves it running.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        endIndex = startIndex + data[startIndex - 1] - 1 + 1;
        byte[] macBytes = new byte[(endIndex - startIndex)];
        System.arraycopy(data, startIndex, macBytes, 0, macBytes.length);
        String mac = HexUtils.bytesToHex(macBytes);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(sn);
        deviceInfo.setDeviceModel(model);
        deviceInfo.setKey(mac);
        deviceInfo.setTimestamp(wifiSearchInfo.getDeviceId());
        Logger.debug(TAG, "接收到的设备信息 ： " + deviceInfo.toString());
        // After the device is reported, the BLE link is closed and the reassembly state cleared.
        BleDeviceManager.getInstance().notifyDeviceInfo(deviceInfo);
        BleDeviceManager.getInstance().disconnect();

        receiveBuffer = null;
        lastSeqNo = 0;
        receivedLength = 0;
    }

    /**
     * 检查以前一字节为长度的字段是否在数据范围内
     */
    private boolean isFieldInBounds(byte[] data, int startIndex) {
        // Checks that the length byte before startIndex exists and is non-negative, and that the
        // field it announces ends within data.
        return startIndex >= 1 && startIndex <= data.length && data[startIndex - 1] >= 0
                && startIndex + data[startIndex - 1] <= data.length;
    }

    /**
     * 设置配置信息
     */
    public void setConfigInfo(String ssid, String password, String model, boolean isInput) {
        // isInput marks the model as user entered: deviceModel is then left unchanged, and a later
        // connect ack with config type 1 and no id fails with DEVICE_MODEL_ERROR.
        Logger.debug(TAG, "ssid, setConfigInfo deviceModel: " + ssid + "," + model + "," + isInput);
        this.ssid = ssid;
        this.password = password;
        wifiSearchInfo.setDeviceModel(model);
        isDeviceModelInput = isInput;
        if (!isInput) {
            deviceModel = model;
        }
    }
}
