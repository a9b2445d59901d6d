package com.pelreren.jss.plugins;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;

//----------------------------------------------------------------------------
//Header
//----------------------------------------------------------------------------
/**
* the Class PluginSettingsBean
*/
@XmlRootElement
public class PluginSettingsBean implements Serializable {

    //------------------------------------------------------------------------
    // Private Members
    //------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    /**
     * JAXB reads and writes this map through getMap and setMap. SettingsHandler.read sets it to
     * null when the file is missing, and then setParameter and getParameter throw
     * NullPointerException.
     */
    private HashMap<String, String> map = new HashMap<String, String>();

    //------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------
    /**
     * @param map sets the private member map
     */
    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    /** 
     *  @return the private member map
     */
    public HashMap<String, String> getMap() {
        return map;
    }

    /**
     * @param key the key
     * @param value the value
     * 
     * Sets the value for the corresponding map entry with the key given
     */
    public void setParameter(String key, String value) {
        this.map.put(key, value);
    }

    /**
     * @param key the key
     * @param value the value
     * 
     * Sets the value for the corresponding map entry with the key given (encrypts the value)
     */
    public void setEncryptedParameter(String key, String value) {
        // The entry holds Base64 AES ciphertext, or null if encryption fails. SettingsHandler.read
        // only decrypts keys starting with "pass_", so give encrypted values that prefix.
        this.map.put(key, SecurityUtils.encryptAES(value));
    }

    /**
     * @param key the key
     * @return the value
     * 
     * For the given key in the private HashMap returns the corresponding value
     */
    public String getParameter(String key) {
        return this.map.get(key);
    }

    /** 
     * @return the private member map keyset to string
     */
    @Override
    public String toString() {
        // Only the keys are printed, so stored values, passwords included, never appear here.
        return map.keySet().toString();
    }
}
