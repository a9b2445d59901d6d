package com.pelreren.jss.objects.distributionserver;

import com.pelreren.communication.beans.FileType;
import com.pelreren.jss.client.communication.actions.policy.DeployableFile;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a numeric value, and NONE uses -1.
 */
public enum DistributionServerFileType
{
    NONE(-1), PACKAGE(0), EBOOK(1), MOBILE_DEVICE_APP(2), SCRIPT(3);
    
    int value;
    
    /**
     * The static block at the end fills this map. Enum constants are built before it runs, so the
     * constructor cannot use the map.
     */
    private final static Map<Integer,DistributionServerFileType> lookupValues = new HashMap<Integer,DistributionServerFileType>();

    DistributionServerFileType(int typeValue)
    {
        value = typeValue;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public static DistributionServerFileType getTypeForValue(int value)
    {
        // This gives null for a value with no constant, for example 4.
        return lookupValues.get(value);
    }
    
    /**
     * Find the distribution server file type for the given FileType
     * @param type The communication file type
     * @return A local copy representing the type
     */
    public static DistributionServerFileType getDSTypeForFileType(FileType type)
    {
        // This never returns SCRIPT. Any unmatched type, including null, gives NONE.
        if (type == FileType.MOBILE_DEVICE_APP)
            return MOBILE_DEVICE_APP;
        else if (type == FileType.PACKAGE)
            return PACKAGE;
        else if (type == FileType.E_BOOK)
            return EBOOK;
        else
            return NONE;
    }
    
    /**
     * Find the distribution server file type for the given DeployableFile type 
     * @param type The type as a communication type
     * @return A local copy representing the type
     */
    public static DistributionServerFileType getDSTypeForFileType(DeployableFile.DeployableFileType type)
    {
        if (type == DeployableFile.DeployableFileType.IPA)
            return MOBILE_DEVICE_APP;
        else if (type == DeployableFile.DeployableFileType.Package)
            return PACKAGE;
        else if (type == DeployableFile.DeployableFileType.Ebook)
            return EBOOK;
        else
            return NONE;
    }
    
    /**
     * Get the FileType equivalent of an actual DistributionServerFileType
     * @param type The type to find an equivalent for
     * @return The equivalent type; throws IllegalArgumentException if there is none
     */
    public static FileType getFileTypeForDSType(DistributionServerFileType type)
    {
        // NONE and SCRIPT have no equivalent and throw here.
        if (type == MOBILE_DEVICE_APP)
            return FileType.MOBILE_DEVICE_APP;
        else if (type == PACKAGE)
            return FileType.PACKAGE;
        else if (type == EBOOK)
            return FileType.E_BOOK;
        else
            throw new IllegalArgumentException();
    }
    
    /**
     * @return This file type represented as a communication type
     */
    public FileType getCommType()
    {
        // Every other constant, including NONE and SCRIPT, maps to PACKAGE, whereas
        // getFileTypeForDSType throws for them.
        if (this == MOBILE_DEVICE_APP)
            return FileType.MOBILE_DEVICE_APP;
        else if (this == EBOOK)
            return FileType.E_BOOK;
        else
            return FileType.PACKAGE;
    }
    
    /**
     * This runs after every constant exists. If two constants shared a value, the later one would
     * replace the earlier one.
     */
    static
    {
        for (DistributionServerFileType cpdt : EnumSet.allOf(DistributionServerFileType.class))
        {
            lookupValues.put(cpdt.getValue(), cpdt);
        }
    }
}
