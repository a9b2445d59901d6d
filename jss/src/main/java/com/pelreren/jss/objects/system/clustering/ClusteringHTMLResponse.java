/*
 * Handles the clustering settings page. List requests redirect to the read view, object views
 * include clustering.jsp, and isHideInCloud reports true. Submitted fields are copied onto the
 * Clustering cast from targetObject: the presence of the checkbox sets the enabled flag, and the
 * frequency is parsed only when webAppIsRoot. The connected node whose address matches the master
 * field becomes the only entry in the node list.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.ServerUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ClusteringHTMLResponse extends HTMLResponse<Clustering>
{
    private static Logger jamfLog = Logger.getLogger(ClusteringHTMLResponse.class);

    // Form fields
    public static final String FIELD_CLUSTERING_ENABLED = "FIELD_CLUSTERING_ENABLED";
    public static final String FIELD_CLUSTER_MONITOR_FREQUENCY = "FIELD_CLUSTER_MONITOR_FREQUENCY";
    public static final String FIELD_CLUSTER_MONITOR_ENABLED = "FIELD_CLUSTER_MONITOR_ENABLED";
    public static final String FIELD_CLUSTER_MASTER = "FIELD_CLUSTER_MASTER";
    public static final String FIELD_CLUSTER_NODE = "FIELD_CLUSTER_NODE";

    /**
     * Set by castObject; readObjectChangesFromRequest needs that cast to have happened first.
     */
    Clustering clustering;

    public ClusteringHTMLResponse()
    {
        respondToURI = "clustering.html";
        redirectParentURI = "view/settings/system";
        includePageListObjects = "";
        includePageCRUDForObject = "clustering.jsp";
        targetObject = new Clustering();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        clustering = (Clustering) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        redirectRequestToRead();

        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public boolean isHideInCloud()
    {
        return true;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating object from request...");

        boolean ok = true;

        // An unchecked checkbox sends no parameter, which disables clustering.
        clustering.setClusteringEnabled(request.getParameter(FIELD_CLUSTERING_ENABLED) != null);

        if (ServerUtils.webAppIsRoot()) {
            try {
                // A missing or non-numeric value falls back to 60; for example "abc" gives 60.
                // When webAppIsRoot is false, the frequency keeps its loaded value.
                clustering.setClusterMonitorFrequency(Integer.parseInt(request.getParameter(FIELD_CLUSTER_MONITOR_FREQUENCY)));
            } catch (Exception e) {
                clustering.setClusterMonitorFrequency(60);
            }
        }

        String master = request.getParameter(FIELD_CLUSTER_MASTER);

        // We could be wiping out some nodes here but we are only showing the master for now
        for (JSSNode node : clustering.getConnectedNodes(false)) {
            // The connected list is built once before the loop, so clearing nodes inside it does
            // not change what is iterated. If no address matches, every flag becomes false and the
            // node list keeps its previous contents.
            node.setMaster(node.getAddress().equals(master));

            if (node.isMaster()) {
                // Clear all of the nodes and add the one and only master node
                clustering.getNodes().clear();
                clustering.getNodes().add(node);
            }
        }

        // Nothing here sets ok to false, so this always returns true.
        return ok;
    }
}
