package com.pelreren.flatpackage;

import java.util.List;

/**
 * What the PackageInfo file of a package is made from.
 */
public interface PackageInfoProvider
{
    String getPackageIdentifier();

    /**
     * The items of the payload.
     */
    List<PackageItem> getFiles();

    /**
     * Scripts named preinstall or postinstall are listed in PackageInfo.
     */
    List<PackageScript> getScripts();
}
