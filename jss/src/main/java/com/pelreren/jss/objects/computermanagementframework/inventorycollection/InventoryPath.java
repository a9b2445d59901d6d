package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import java.util.Objects;

/**
 * A folder that inventory collection searches, on one platform. Two paths are equal when both the
 * path and the platform are.
 */
public class InventoryPath {

    /**
     * What is searched for under a path.
     */
    public enum PathScope {
        APP,
        FONT,
        PLUGIN;

        /**
         * Case is ignored; any other value, or null, gives null.
         */
        public static PathScope fromString(String value) {
            for (PathScope scope : values()) {
                if (scope.name().equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            return null;
        }
    }

    private final String path;
    private final ComputerPlatform platform;

    /**
     * Neither argument is checked. equals() and hashCode() accept a null path, but getPlatform()
     * needs a non-null platform.
     */
    public InventoryPath(String path, ComputerPlatform platform) {
        this.path = path;
        this.platform = platform;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return The platform's name as stored and shown, e.g. "Mac".
     */
    public String getPlatform() {
        return platform.toString();
    }

    public ComputerPlatform getPlatformType() {
        return platform;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        InventoryPath other = (InventoryPath) obj;
        // Enum constants are singletons, so == is enough to compare platforms.
        return Objects.equals(path, other.path) && platform == other.platform;
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals(), so equal paths hash alike and hashed
        // collections find them.
        return Objects.hash(path, platform);
    }
}
