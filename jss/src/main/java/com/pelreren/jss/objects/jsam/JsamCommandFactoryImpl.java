/*
 * Builds a manager's command list by matching each installed application's symbolic name against
 * the core and LPS names known to LpsJsamCommandGenerator.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.jss.objects.lpsserversettings.LpsJsamCommandGenerator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsamCommandFactoryImpl implements  JsamCommandFactory {

    @Autowired
    private LpsJsamCommandGenerator lpsJsamCommandGenerator;

    @Override
    public List<JSAMCommand> getCommands(List<JSAMServiceApplicationInstance> installedApplications, final Jsam jsam) {

        List<JSAMCommand> commands = new ArrayList<>();

        // A null application list yields an empty list; commands keep the order of the installed
        // applications, and applications matching neither name add nothing.
        if (installedApplications != null) {
            for (JSAMServiceApplicationInstance applicationInstance : installedApplications) {
                if (LpsJsamCommandGenerator.JSAM_CORE_SYMBOLIC_NAME.equals(applicationInstance.getSymbolicName())) {
                    commands.addAll(getJsamCoreCommands(applicationInstance));
                } else if (LpsJsamCommandGenerator.LPS_SYMBOLIC_NAME.equals(applicationInstance.getSymbolicName())) {
                    // LPS commands depend on both the manager and the specific application
                    // instance.
                    commands.addAll(lpsJsamCommandGenerator.getLpsCommands(jsam, applicationInstance));
                }
            }
        }

        return commands;
    }

    /**
     * Returns a new empty list, so a core application instance contributes no commands.
     */
    private List<JSAMCommand> getJsamCoreCommands(JSAMServiceApplicationInstance applicationInstance) {
        List<JSAMCommand> commands = new ArrayList<>();
        return commands;
    }
}
