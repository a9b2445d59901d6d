/*
 * Maps a server's type string to the lookup implementation that serves it, through one eagerly
 * built instance whose map is filled only in the constructor. "ad" gets its own
 * AdLDAPLookupService, while "od", "ed" and "cust" share a single DefaultLDAPLookupService.
 */
package com.pelreren.jss.objects.system.ldap;

import java.util.HashMap;
import java.util.Map;

public class LDAPLookupServiceFactory
{

    private static LDAPLookupServiceFactory singleton = new LDAPLookupServiceFactory();
    private Map<String, LDAPLookupService> serviceMap;

    private LDAPLookupServiceFactory()
    {
        serviceMap = new HashMap<String, LDAPLookupService>(4);

        LDAPLookupService odService = new DefaultLDAPLookupService();
        serviceMap.put("ad", new AdLDAPLookupService());
        serviceMap.put("od", odService);
        serviceMap.put("ed", odService);
        serviceMap.put("cust", odService);
    }

    public static LDAPLookupService getLDAPLookupService(LDAPServer server)
    {
        return singleton.getLDAPLookupServiceForServer(server);
    }

    private LDAPLookupService getLDAPLookupServiceForServer(LDAPServer server)
    {
        if (server != null)
        {
            // Example: type "xyz", or a null type, finds no entry and gets the "cust" service; on
            // a hit the map is simply read twice.
            return serviceMap.get(server.getServerType()) != null ?
                    serviceMap.get(server.getServerType())
                    : serviceMap.get("cust");
        }
        else
        {
            // default
            return serviceMap.get("cust");
        }
    }
}
