/*
 * Turns the applications installed on an infrastructure manager into the commands to send to that
 * manager.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;

import java.util.List;

public interface JsamCommandFactory {

    List<JSAMCommand> getCommands(List<JSAMServiceApplicationInstance> installedApplications, final Jsam jsam);

}
