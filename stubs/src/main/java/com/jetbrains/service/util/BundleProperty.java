/* Stand-in for the service launcher's BundleProperty: the bundle's properties, named with the "bundle." prefix. */
package com.jetbrains.service.util;

public enum BundleProperty {
    BASE_URL("base-url"),
    BACKUPS_DIR("backups-dir"),
    ROOT_PASSWORD("root-password");

    private final String shortName;

    BundleProperty(String shortName) {
        this.shortName = shortName;
    }

    public String getPrefixedName() {
        return "bundle." + shortName;
    }
}
