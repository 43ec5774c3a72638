/*
 * Decides sharing from the device's owner flag alone; a null device is never sharable.
 */
package com.garrevan.view.util;

import com.garrevan.base.domain.Device2;

/**
 * Whether the user may share a device: only its owner may.
 */
public class ShareChecker {

    public static boolean isSharable(Device2 device) {
        return device != null && device.isOwner();
    }
}
