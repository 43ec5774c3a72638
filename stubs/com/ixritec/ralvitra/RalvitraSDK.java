/** Stand-in for the vendor cloud SDK (replaces its entry class): hands out the managers of the in-memory cloud (CloudServer). */
package com.ixritec.ralvitra;

public class RalvitraSDK {
    private static final MessageManager messageManager = new MessageManager();
    private static final DeviceManager deviceManager = new DeviceManager();
    private static final AccountManager accountManager = new AccountManager();

    public static MessageManager getMessageManager() {
        return messageManager;
    }

    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public static AccountManager getAccountManager() {
        return accountManager;
    }
}
