/*
 * Holds one language's user messages for a BYO profile, matching a row of
 * byo_profile_localizations.
 */
package com.pelreren.jss.objects.byoprofile;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the localized user messaging of a BYO profile.
 */
public class BYOProfileMessaging {
    /**
     * Fields start empty, so getters return null only after a setter or the ResultSet constructor
     * stores null.
     */
    private String languageCode = "";
    private String siteName = "";
    private String androidUserMessage = "";
    private String iosUserMessage = "";

    public BYOProfileMessaging() { }

    /**
     * Reads the current row's columns by name; SQL NULL becomes null.
     */
    public BYOProfileMessaging(ResultSet rs) throws SQLException {
        languageCode = rs.getString("language_code");
        siteName = rs.getString("site_name");
        androidUserMessage = rs.getString("android_message");
        iosUserMessage = rs.getString("ios_message");
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getAndroidUserMessage() {
        return androidUserMessage;
    }

    public void setAndroidUserMessage(String androidUserMessage) {
        this.androidUserMessage = androidUserMessage;
    }

    public String getIosUserMessage() {
        return iosUserMessage;
    }

    public void setIosUserMessage(String iosUserMessage) {
        this.iosUserMessage = iosUserMessage;
    }
}
