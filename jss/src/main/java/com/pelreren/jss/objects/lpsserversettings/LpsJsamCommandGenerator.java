/*
 * Builds the commands sent to a JSAM runtime when its LPS settings are older than those stored for
 * it. getLpsCommands starts an empty list and hands it to handleServerSettingsUpdate. That method
 * looks up the stored settings for the JSAM through LpsServerSettingsHelper and compares versions.
 * Only when the runtime is behind does it call createUpdateSettingsCommand, which copies the
 * stored settings into a JSAMLpsSettingsUpdateCommand. The result therefore holds zero or one
 * command.
 */
package com.pelreren.jss.objects.lpsserversettings;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMCommandType;
import com.pelreren.communication.beans.JSAMLpsConnectionSettings;
import com.pelreren.communication.beans.JSAMLpsServerSettings;
import com.pelreren.communication.beans.JSAMLpsSettingsUpdateCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.objects.jsam.Jsam;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The LpsJsamCommandGenerator class is responsible for creating the commands
 * that are to be sent to the JSAM runtime to notify it of any new LPS parameters.
 */
@Component
public class LpsJsamCommandGenerator {

    private static final Logger log = Logger.getLogger(LpsJsamCommandGenerator.class);

    public static String JSAM_CORE_SYMBOLIC_NAME = "jsam-core";
    /**
     * Set as the symbolic name of every LPS settings update command built here.
     */
    public static String LPS_SYMBOLIC_NAME = "ldap-proxy";

    @Autowired
    private LpsServerSettingsHelper lpsServerSettingsHelper;

    /**
     * Returns a new list on each call; it is empty when no settings are stored for the JSAM or the
     * runtime version is not lower than the stored one.
     */
    public List<JSAMCommand> getLpsCommands(Jsam jsam, JSAMServiceApplicationInstance lpsServiceApplicationInstance) {
        List<JSAMCommand> commands = new ArrayList<>();
        handleServerSettingsUpdate(jsam, lpsServiceApplicationInstance, commands);
        return commands;
    }

    protected void handleServerSettingsUpdate(Jsam jsam,
                                              JSAMServiceApplicationInstance lpsServiceApplicationInstance,
                                              List<JSAMCommand> commands) {
        // The version the runtime reports it currently has, taken from the LPS service application
        // instance.
        Integer remoteLpsSettingsVersion = lpsServiceApplicationInstance.getSettingsVersion();
        log.debug(String.format("Remote LPS settings version [%d] for JSAM [%d] ", remoteLpsSettingsVersion, jsam.getID()));

        LpsServerSettings lpsServerSettings = lpsServerSettingsHelper.findForJsam(jsam);
        // With no stored settings there is nothing to push, so the list is left unchanged.
        if (lpsServerSettings == null) {
            log.debug(String.format("No LPS settings for JSAM [%d]", jsam.getID()));
            return;
        }

        Integer dbLpsSettingsVersion = lpsServerSettings.getVersion();
        log.debug(String.format("Database LPS settings version [%d] for JSAM [%d] ", dbLpsSettingsVersion, jsam.getID()));

        // Only a strictly lower remote version triggers an update: remote 3 against stored 5 adds
        // a command, while 5 against 5 or 6 against 5 adds nothing. Both Integers are unboxed for
        // the comparison.
        if (remoteLpsSettingsVersion < dbLpsSettingsVersion) {
            log.info(String.format("Updating remote LPS settings to version [%d] for JSAM [%d] ", dbLpsSettingsVersion, jsam.getID()));
            JSAMLpsSettingsUpdateCommand settingsUpdateCommand = createUpdateSettingsCommand(lpsServerSettings);
            commands.add(settingsUpdateCommand);
        }
    }

    /**
     * Builds an LPS_SETTINGS_UPDATE command addressed by LPS_SYMBOLIC_NAME. Its payload carries
     * the stored version, the four timeouts and one JSAMLpsConnectionSettings per stored
     * connection entry, in the order getConnectionSettings returns them.
     */
    protected JSAMLpsSettingsUpdateCommand createUpdateSettingsCommand(LpsServerSettings lpsServerSettings) {
        JSAMLpsSettingsUpdateCommand settingsUpdateCommand = new JSAMLpsSettingsUpdateCommand();
        settingsUpdateCommand.setType(JSAMCommandType.LPS_SETTINGS_UPDATE);
        settingsUpdateCommand.setSymbolicName(LPS_SYMBOLIC_NAME);
        JSAMLpsServerSettings serverSettings = new JSAMLpsServerSettings();
        serverSettings.setVersion(lpsServerSettings.getVersion());
        serverSettings.setServerStartTimeoutSeconds(lpsServerSettings.getServerStartTimeoutSeconds());
        serverSettings.setServerShutdownTimeoutSeconds(lpsServerSettings.getServerShutdownTimeoutSeconds());
        serverSettings.setTransferThreadStartTimeoutSeconds(lpsServerSettings.getTransferThreadStartTimeoutSeconds());
        serverSettings.setTransferThreadShutdownTimeoutSeconds(lpsServerSettings.getTransferThreadShutdownTimeoutSeconds());
        for (LpsConnectionSettings lpsConnectionSettings : lpsServerSettings.getConnectionSettings()) {
            JSAMLpsConnectionSettings jsamLpsConnectionSettings = new JSAMLpsConnectionSettings();
            jsamLpsConnectionSettings.setLpsBindAddress(lpsConnectionSettings.getLpsBindAddress());
            jsamLpsConnectionSettings.setLpsBindPort(lpsConnectionSettings.getLpsBindPort());
            jsamLpsConnectionSettings.setLdapServerAddress(lpsConnectionSettings.getLdapServerAddress());
            jsamLpsConnectionSettings.setLdapServerPort(lpsConnectionSettings.getLdapServerPort());
            jsamLpsConnectionSettings.setLdaps(lpsConnectionSettings.isLdaps());
            // Each converted entry is appended to the list returned by getConnections, so the
            // payload has one connection for each stored entry.
            serverSettings.getConnections().add(jsamLpsConnectionSettings);
        }
        settingsUpdateCommand.setLpsServerSettings(serverSettings);
        return settingsUpdateCommand;
    }
}
