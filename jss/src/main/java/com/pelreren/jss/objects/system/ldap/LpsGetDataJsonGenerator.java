/*
 * Builds the JSON the LDAP server page uses for its proxy-server choice. The output holds a
 * useProxyServer flag and one entry per JSAM server. The JSAM that the assigned LPS connection
 * points to gets its bind address and port. Every other entry gets an inUse flag saying whether
 * any LPS connection already uses it. The helpers come from SpringBridge through protected
 * getters, which subclasses can override.
 */
package com.pelreren.jss.objects.system.ldap;

import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.lpsserversettings.LpsConnectionSettings;
import com.pelreren.jss.objects.lpsserversettings.LpsServerSettingsHelper;
import com.pelreren.jss.spring.SpringBridge;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LpsGetDataJsonGenerator {

    protected Logger log = Logger.getLogger(LpsGetDataJsonGenerator.class);

    /**
     * LDAPServer.LPS_UNASSIGNED_ID here means no LPS connection is assigned.
     */
    private final int lpsConnectionSettingsId;

    /**
     * The Integer is unboxed, so passing null throws NullPointerException.
     */
    public LpsGetDataJsonGenerator(Integer lpsConnectionSettingsId) {
        this.lpsConnectionSettingsId = lpsConnectionSettingsId;
    }

    public JSONObject generateJson() throws JSONException {

        JSONObject result = new JSONObject();
        result.put("useProxyServer", this.isLpsConnectionAssigned());
        JSONArray proxyServers = new JSONArray();
        result.put("proxyServers", proxyServers);

        // Looked up once before the loop. It is null when nothing is assigned or the lookup fails,
        // and then no entry matches in the loop below.
        final Integer currentJsamId = lookupCurrentJsamId();

        for (Jsam jsam : getJsamHelper().getJsamServers()) {

            JSONObject jsamJson = new JSONObject();
            jsamJson.put("jsamId", jsam.getID());
            jsamJson.put("jsamDisplayName", jsam.getNameForList());
            jsamJson.put("jsamHostname", jsam.getHostname());

            // ObjectUtils.equals is null-safe. With currentJsamId 3, only the JSAM with id 3 gets
            // bind settings and all others get inUse. With null, every entry gets inUse.
            if (isLpsConnectionAssigned() && ObjectUtils.equals(jsam.getID(), currentJsamId)) {
                addConnectionBindSettings(jsamJson);

            } else {
                jsamJson.put("inUse", getLpsServerSettingsHelper().lpsConnectionsExistForJsam(jsam.getID()));
            }
            proxyServers.put(jsamJson);
        }

        return result;
    }

    /**
     * Returns null in two cases: when no connection is assigned, and when the assigned settings
     * map to no JSAM. Only the second case logs a warning.
     */
    protected Integer lookupCurrentJsamId() {
        Integer currentJsamId = null;
        if (this.isLpsConnectionAssigned()) {
            currentJsamId = getLpsServerSettingsHelper().lookupJsamIdForLpsConnectionSettingsId(lpsConnectionSettingsId);
            if (currentJsamId == null) {
                String message = "Unable to find the JSAM associated with LPS Connection Settings with id [%d]";
                log.warn(String.format(message, lpsConnectionSettingsId));
            }
        }
        return currentJsamId;
    }

    /**
     * If the settings row is missing, the entry is left without bind fields and a warning is
     * logged, rather than the generation failing.
     */
    protected void addConnectionBindSettings(JSONObject jsamJson) throws JSONException {

        LpsConnectionSettings lpsConnectionSettings = getLpsServerSettingsHelper().findLpsConnectionSettings(lpsConnectionSettingsId);
        if (lpsConnectionSettings != null) {
            jsamJson.put("bindAddress", lpsConnectionSettings.getLpsBindAddress());
            jsamJson.put("bindPort", lpsConnectionSettings.getLpsBindPort());

        } else {
            String message = "Unable to find LPS Connection Settings for id [%d]";
            log.warn(String.format(message, lpsConnectionSettingsId));
        }
    }

    protected boolean isLpsConnectionAssigned() {
        return this.lpsConnectionSettingsId != LDAPServer.LPS_UNASSIGNED_ID;
    }

    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }

    protected LpsServerSettingsHelper getLpsServerSettingsHelper() {
        return SpringBridge.beans().getLpsServerSettingsHelper();
    }
}
