package com.pelreren.jss.eventnotification.eventobjects;

import com.pelreren.eventnotifications.shellobjects.JSSEventShell;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ServerUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class that encapsulates and presents {@link JSSEventShell} entities that are broadcasted during
 * webhook events.
 * <p>
 * This class wraps an internal JSSEventShell instance and returns it via getShellObject(). The constructor
 * populates several values relating to this JSS instance's configuration (institution name, cluster master status, etc)
 */
public class JSSEvent {

    private JSSEventShell jes;

    //Constructs and populates the webapp-specific fields upon this JSSEvent's internal shell
    public JSSEvent() {
        jes = new JSSEventShell();
        try {
            // Reports the address the local host name resolves to, which on a host with several
            // interfaces may not be the one receivers reach.
            jes.setHostAddress(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            // An empty string rather than null keeps the shell populated when the host name cannot
            // be resolved.
            jes.setHostAddress("");
        }
        jes.setInstitution(ActivationCodeHelper.getActivationCode().getInstitutionName());
        jes.setIsClusterMaster(ClusteringHelper.isMasterClusterNode());
        String path = ServerUtils.getWebAppFolderPath();
        // Drops one trailing slash, e.g. "/srv/app/" becomes "/srv/app"; a path of "/" alone
        // becomes empty.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }
        jes.setWebApplicationPath(path);
        jes.setJssUrl(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURLAsString());
    }

    public JSSEventShell getShellObject() {
        return jes;
    }
}
