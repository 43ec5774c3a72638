/** Stand-in for the XXPermissions callback (obfuscated name e): a = granted, b = denied. */
package com.hjq.permissions;

import java.util.List;

public interface e {
    /**
     * @param all every asked permission was granted
     */
    void a(List<String> permissions, boolean all);

    /**
     * @param never the user chose "don't ask again" (no rationale to show)
     */
    void b(List<String> permissions, boolean never);
}
