/*
 * Wraps one settings object as a command, alongside whatever JSAMCommand binds. JAXB reads and
 * writes the field directly, so only a setter is exposed.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamLpsSettingsUpdateCommand", propOrder = {"lpsServerSettings"})
public class JSAMLpsSettingsUpdateCommand extends JSAMCommand {

    protected JSAMLpsServerSettings lpsServerSettings;

    public void setLpsServerSettings(JSAMLpsServerSettings value) {
        this.lpsServerSettings = value;
    }
}
