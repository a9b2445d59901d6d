/*
 * JAXB bean for one blacklist entry, built in code through its setters and written in propOrder
 * sequence. It carries an id, process and name strings, delete, kill, notify and exact-match
 * flags, a message and a WhitelistedUsers child. Only whitelistedUsers has a getter, so Java code
 * can read back just that part.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blacklistItem", propOrder = {
    "delete", "id", "kill", "notify", "message", "whitelistedUsers", "process", "requireExactMatch",
    "name"
})
public class BlacklistItem {

    // The four boolean flags and the int id are primitives, so they are always marshalled, as
    // false or 0 when their setters are never called.
    protected boolean delete;

    protected int id;

    protected boolean kill;

    protected boolean notify;

    protected String message;

    protected WhitelistedUsers whitelistedUsers;

    protected String process;

    protected boolean requireExactMatch;

    protected String name;

    public void setDelete(boolean value) {
        this.delete = value;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setKill(boolean value) {
        this.kill = value;
    }

    public void setNotify(boolean value) {
        this.notify = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public WhitelistedUsers getWhitelistedUsers() {
        return whitelistedUsers;
    }

    public void setWhitelistedUsers(WhitelistedUsers value) {
        this.whitelistedUsers = value;
    }

    public void setProcess(String value) {
        this.process = value;
    }

    public void setRequireExactMatch(boolean value) {
        this.requireExactMatch = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
