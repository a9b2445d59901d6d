/*
 * Builds a settings object for JAXB to marshal, with two flags, a rate limit and two pairs of
 * WebDAV user and password strings. All are set through setters with no getters and written in
 * propOrder order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dsCommandDistributionPoint", propOrder = {
    "certBasedCommunication", "rateLimit", "enabled", "webdavReadUser", "webdavReadPassword",
    "webdavWriteUser", "webdavWritePassword"
})
public class DSCommandDistributionPoint {

    protected boolean certBasedCommunication;

    // A long that defaults to 0 when setRateLimit is never called, with no range check on set.
    protected long rateLimit;

    protected boolean enabled;

    // Any of these four strings left null is left out of the output, while the two booleans are
    // always written.
    protected String webdavReadUser;

    protected String webdavReadPassword;

    protected String webdavWriteUser;

    protected String webdavWritePassword;

    public void setCertBasedCommunication(boolean value) {
        this.certBasedCommunication = value;
    }

    public void setRateLimit(long value) {
        this.rateLimit = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setWebdavReadUser(String value) {
        this.webdavReadUser = value;
    }

    public void setWebdavReadPassword(String value) {
        this.webdavReadPassword = value;
    }

    public void setWebdavWriteUser(String value) {
        this.webdavWriteUser = value;
    }

    public void setWebdavWritePassword(String value) {
        this.webdavWritePassword = value;
    }
}
