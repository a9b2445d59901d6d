/*
 * Converts a deployable object's iBeacon limitations or exclusions into a nested pair tree: an
 * "ibeacons" pair holding one "ibeacon" pair per beacon, each with the beacon's id and name. Both
 * public methods use the same private builder and differ only in which beacon list they read.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ibeacon.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class APIScopeLimitationAndExclusionUtils 
{
    public static XMLObjectPair getIBeaconsLimitationsForAPI(DeployableObject obj) 
    {
        return getIBeaconsForAPI(obj.getIBeacons());
    }

    public static XMLObjectPair getIBeaconsExclusionForAPI(DeployableObject obj) 
    {
        return getIBeaconsForAPI(obj.getExcludedIBeacons());
    }
    
    private static XMLObjectPair getIBeaconsForAPI(List<IBeacon> ibeaconsToIterateOver)
    {
        List<XMLObjectPair> objekt;
        
        List<XMLObjectPair> iBeaconLimitationsXML = new ArrayList<XMLObjectPair>();
        // Output order follows the order of the given beacon list.
        for(IBeacon ibeacon : ibeaconsToIterateOver) 
        {
            objekt = new ArrayList<XMLObjectPair>();            
            iBeaconLimitationsXML.add(new XMLObjectPair("ibeacon",objekt));
                        
            objekt.add(new XMLObjectPair("id", ibeacon.getID()));
            objekt.add(new XMLObjectPair("name",ibeacon.getName()));
        }
        
        // An empty beacon list still yields an "ibeacons" pair, holding an empty list.
        return new XMLObjectPair("ibeacons",iBeaconLimitationsXML);
    }
}
