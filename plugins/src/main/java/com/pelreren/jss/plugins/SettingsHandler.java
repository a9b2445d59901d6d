package com.pelreren.jss.plugins;

import java.io.File;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

//----------------------------------------------------------------------------
//Header
//----------------------------------------------------------------------------
/**
* the Class SettingsHandler
*/
public class SettingsHandler {

//------------------------------------------------------------------------
 // Constants and Initializers
 //------------------------------------------------------------------------
    private static Logger jamfLog = Logger.getLogger(SettingsHandler.class);
  /**
    * The prefix that is used to denote password fields.  All fields
    * which begin with this prefix are decrypted when read from
    * persistent storage.
    */
   public static final String PASSWORD_PREFIX = "pass_";

//------------------------------------------------------------------------
 // Public Methods
 //------------------------------------------------------------------------
    /**
     * @param filename the name of the file
    * @return ps the PluginSettingsBean read from the file
    * 
    * Read and decrypt the plugin settings XML file from persistent storage
     */
    public static PluginSettingsBean read(String filename) {
        return read(filename, true);
    }
    /**
     * @param filename the name of the file
     * @param decrypt whether to decrypt the map values or not
     * @return ps the PluginSettingsBean read from the file
     */
    public static PluginSettingsBean read(String filename, boolean decrypt) {
        jamfLog.debug("Reading from XML file: " + filename);

        PluginSettingsBean ps = new PluginSettingsBean();
        File xml = new File(PathHelper.getSettingsPath(), filename);

        if (xml.exists()) {
            ps = JAXB.unmarshal(xml, PluginSettingsBean.class);
            if (decrypt){
                for (Map.Entry<String, String> entry : ps.getMap().entrySet()) {
                    //If value is encrypted (password)
                    if (entry.getKey().startsWith(PASSWORD_PREFIX)) {
                    	if(entry.getValue() != null){
                    		ps.setParameter(entry.getKey(), SecurityUtils.decryptAES(entry.getValue()));
                    		if (ps.getParameter(entry.getKey()) == null) {
                    			jamfLog.error("Unable to decrypt " + entry.getKey() + " in " + filename);
                    		}
                    	}
                    }
                }
            }
        } else {
            ps.setMap(null);
        }
        return ps;
    }
    /** 
     * @param bean the PluginSettingsBean to be marshalled to the file
     * @param filename the name of the file
     * @return boolean representing success/failure of writing the xml file
     * Marshall the plugin settings to an XML file. Return whether the write was successful
     */
    public static boolean write(PluginSettingsBean bean, String filename) {
        File xml = new File(PathHelper.getSettingsPath(), filename);

        try {
            xml.createNewFile();
            JAXB.marshal(bean, xml);
            return true;
        } catch (Exception e) {
            jamfLog.error("Error writing to XML file: " + filename + " - " + e);
            return false;
        }
    }
}
