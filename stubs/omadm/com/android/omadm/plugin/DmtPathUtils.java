/*
 * Stand-in for the OMA DM framework's DmtPathUtils, which no registry serves: DM tree path
 * helpers, with only what this plug-in calls.
 */
package com.android.omadm.plugin;

public final class DmtPathUtils {

    private DmtPathUtils() {
    }

    /**
     * The part of path below root, without the leading slash: "LTE/APN/3/Setting/Name" for root
     * "./ManagedObjects/ConnMO" and path "./ManagedObjects/ConnMO/LTE/APN/3/Setting/Name". A path
     * outside root is returned as it is.
     */
    public static String toRelativePath(String root, String path) {
        if (!path.startsWith(root)) {
            return path;
        }
        String relative = path.substring(root.length());
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }
}
