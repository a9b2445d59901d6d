/*
 * Removes duplicate elements from a list, treating elements with the same hashCode as duplicates,
 * and logs a warning with a stack trace when anything was dropped.
 */
package com.pelreren.jss.objects.certs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InstalledCertificateUtil<T> {

protected final static Logger jamfLog = Logger.getLogger(InstalledCertificateUtil.class);

    /**
     * Drains the caller's list, drops nulls and keeps the first element seen for each hash code.
     * Output order follows HashMap iteration, not input order.
     */
    public Collection<T> deDuplicateCertificateList(List<T> myInput) {
        List<T> output = new ArrayList<T>();
        Map<Integer, T> map = new HashMap<Integer, T>();
        int size = myInput.size();
        for (int i = 0; i < size; i++) {
            T cert = myInput.remove(0);
            if (cert != null) {
                int hash = cert.hashCode();
                if(!map.containsKey(hash)){
                    map.put(hash, cert);
                }
            }
        }
        output.addAll(map.values());
        // Compares against the original size, which counts nulls, so an input of [a, null] gives 1
        // < 2 and also logs the warning.
        if( output.size() < size ){
            // The Throwable is never thrown; it only records the caller's stack in the log entry.
            Throwable t = new Throwable();
            jamfLog.warn("Found path to duplicate InstalledCertificates.  Unique certs: "+output.size()+" Duplicated size: "+size, t);
        }
        return output;
    }
}
