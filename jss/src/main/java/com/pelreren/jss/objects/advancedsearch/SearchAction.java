/*
 * Holds the per-request state of a computer search export: chosen format, pivot setting and
 * progress fields for a long-running change. It is not stored: the id is fixed at 0, setID ignores
 * its argument, create, update and delete return false and read returns null. Subclasses change
 * privileges and names by overriding init, which the constructor calls.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.user.Account;

public class SearchAction extends CRUDObject implements Cloneable {

    public SearchAction() {
        // Because init runs inside this constructor, an override runs before the subclass's own
        // field initialisers, so overrides should only set inherited state.
        init();
    }

    @Override
    protected void init() {
        setInheritPrivilegesFromObject(new Computer());
        humanReadableName = "Computer Search Action";
        humanReadableNamePlural = "Computer Search Actions";
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public void setID(int id) {
        ;
    }

    private String name = "";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean create(Account user) {
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;

    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    @Override
    public int getObjectID() {
        // The same object type constant is reported for this class and every subclass.
        return ObjectConstants.TYPE_SEARCH_ACTION;
    }


    /**
     * The progress fields are plain holders; nothing in this class updates them.
     */
    private boolean changeComplete = false;

    private int changePercentComplete = 0;

    private String changeException = "";

    private int samplingTimeInMillis = 500;

    /**
     * Empty until a format is chosen; UserContentExportAssistant compares it with CSV, Tab and
     * XML, the keys offered by ExportAssistantUtils.getFormatsAsChoices.
     */
    private String format = "";

    private String pivotDataBy = "";

    public int getChangePercentComplete() {
        return changePercentComplete;
    }

    public void setChangePercentComplete(int changePercentComplete) {
        this.changePercentComplete = changePercentComplete;
    }

    public boolean isChangeComplete() {
        return changeComplete;
    }

    public void setChangeComplete(boolean changeComplete) {
        this.changeComplete = changeComplete;
    }

    public String getChangeException() {
        return changeException;
    }

    public void setChangeException(String changeException) {
        this.changeException = changeException;
    }

    public int getSamplingTimeInMillis() {
        return samplingTimeInMillis;
    }

    public void setSamplingTimeInMillis(int samplingTimeInMillis) {
        this.samplingTimeInMillis = samplingTimeInMillis;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPivotDataBy() {
        return pivotDataBy;
    }

    public void setPivotDataBy(String pivotDataBy) {
        this.pivotDataBy = pivotDataBy;
    }

}
