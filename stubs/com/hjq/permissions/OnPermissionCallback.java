/** Stand-in for the XXPermissions callback: the granted part and the denied part of a request. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * @param all every asked permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param never the user chose "don't ask again" (no rationale to show)
     */
    void onDenied(List<String> permissions, boolean never);
}
