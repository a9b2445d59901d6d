/*
 * One account summary: id, name, expiration date, site, and a total and used license count for
 * each of three kinds, mobile device, Osx and ebook. Every field has a getter and a setter and is
 * written in propOrder.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryVppAdminAccount", propOrder = {
    "id", "name", "expirationDate", "site", "totalMobileDeviceLicenses", "usedMobileDeviceLicenses",
    "totalOsxLicenses", "usedOsxLicenses", "totalEbookLicenses", "usedEbookLicenses"
})
public class SummaryVppAdminAccount {

    protected int id;

    protected String name;

    // Expiration date and site are plain strings; this class does no date parsing, so the text set
    // is the text sent.
    protected String expirationDate;

    protected String site;

    // Totals and used counts are independent ints; nothing here enforces used not exceeding total
    // or derives remaining licenses. A caller computes remaining as total minus used, for example
    // 100 total and 37 used leaves 63.
    protected int totalMobileDeviceLicenses;

    protected int usedMobileDeviceLicenses;

    protected int totalOsxLicenses;

    protected int usedOsxLicenses;

    // Unset counts default to 0, so an account with no ebook data reports 0 total and 0 used.
    protected int totalEbookLicenses;

    protected int usedEbookLicenses;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String value) {
        this.expirationDate = value;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String value) {
        this.site = value;
    }

    public int getTotalMobileDeviceLicenses() {
        return totalMobileDeviceLicenses;
    }

    public void setTotalMobileDeviceLicenses(int value) {
        this.totalMobileDeviceLicenses = value;
    }

    public int getUsedMobileDeviceLicenses() {
        return usedMobileDeviceLicenses;
    }

    public void setUsedMobileDeviceLicenses(int value) {
        this.usedMobileDeviceLicenses = value;
    }

    public int getTotalOsxLicenses() {
        return totalOsxLicenses;
    }

    public void setTotalOsxLicenses(int value) {
        this.totalOsxLicenses = value;
    }

    public int getUsedOsxLicenses() {
        return usedOsxLicenses;
    }

    public void setUsedOsxLicenses(int value) {
        this.usedOsxLicenses = value;
    }

    public int getTotalEbookLicenses() {
        return totalEbookLicenses;
    }

    public void setTotalEbookLicenses(int value) {
        this.totalEbookLicenses = value;
    }

    public int getUsedEbookLicenses() {
        return usedEbookLicenses;
    }

    public void setUsedEbookLicenses(int value) {
        this.usedEbookLicenses = value;
    }
}
