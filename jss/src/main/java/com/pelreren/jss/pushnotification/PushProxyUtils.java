/*
 * Builds the message objects sent to a push proxy. PushProxyMessage reads the access token and
 * server identifier from the proxy settings when they are configured, using empty strings
 * otherwise, and wraps a PushProxyInternalMessage. That inner message records the server
 * identifier of the end server, the application constant name and a copied token list with APNS
 * tokens stripped of spaces. It also holds a PushProxyData with alert, badge, sound and payload,
 * or null.
 */
package com.pelreren.jss.pushnotification;

import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.pushnotification.endpoints.EndPushServer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PushProxyUtils {

    private static String getAuthenticationToken() {
        // Falls back to an empty string, not null, when the proxy is not configured.
        return ((PushProxySettingsHelper.isConfigured()) ? PushProxySettingsHelper.getPushProxySettings().getAccessToken() : "");
    }

    public static class PushProxyMessage {

        /**
         * Field initializers run on each construction, so every message reads the current proxy
         * settings at creation time.
         */
        String authToken = PushProxyUtils.getAuthenticationToken();
        String serverIdentifier = (PushProxySettingsHelper.isConfigured()) ? PushProxySettingsHelper.getPushProxySettings().getServerIdentifier() : "";
        PushProxyInternalMessage message;

        public PushProxyMessage(EndPushServer type, PushCapableApplication appType, List<String> tokens, String alert, Integer badge, String sound) {
            // Delegates with a null payload.
            this(type, appType, tokens, alert, badge, sound, null);
        }

        public PushProxyMessage(EndPushServer type, PushCapableApplication appType, List<String> tokens, String alert, Integer badge, String sound, Map<String, String> payload) {
            message = new PushProxyInternalMessage(type, appType, tokens, alert, badge, sound, payload);
        }

    }

    public static class PushProxyInternalMessage {

        String type;
        String application;
        List<String> tokens;
        PushProxyData data;

        public PushProxyInternalMessage(EndPushServer type, PushCapableApplication appType, List<String> tokens, String alert, Integer badge, String sound, Map<String, String> payload) {
            this.type = type.getServerIdentifier();
            application = appType.name();
            // Copies into a new list instead of keeping the caller's list; a null tokens argument
            // throws NullPointerException in the loop.
            this.tokens = new LinkedList<String>();
            for (String token : tokens)
                this.tokens.add(normalizeToken(token, type));
            // Data is built only if at least one of alert, badge or sound is non-null; with all
            // three null the data is null and any payload passed in is dropped.
            data = ((alert != null) || (badge != null) || (sound != null)) ? new PushProxyData(alert, badge, sound, payload) : null;
        }

    }

    public static class PushProxyData {

        String alert;
        Integer badge;
        String sound;
        Map<String, String> payload;

        public PushProxyData(String alert, Integer badge, String sound) {
            // Delegates with a null payload.
            this(alert, badge, sound, null);
        }

        public PushProxyData(String alert, Integer badge, String sound, Map<String, String> payload) {
            this.alert = alert;
            this.badge = badge;
            this.sound = sound;
            this.payload = payload;
        }

    }

    private static String normalizeToken(String s, EndPushServer type) {
        // Only APNS tokens are changed: "ab cd ef" becomes "abcdef". Tokens for other servers pass
        // through as given, and a null token throws here only for APNS.
        if (type == EndPushServer.APNS)
            return s.replace(" ", "");
        else
            return s;
    }

}
