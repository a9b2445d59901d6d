/*
 * Single settings object for clustering, so getID always returns 0. It carries the enabled flag,
 * the monitor frequency in seconds, this node's identifier, the known node list and a per-helper
 * sequence map. CRUD calls each delegate to a new ClusteringHelper. The ResultSet constructor
 * loads only the enabled flag and the frequency, and the other fields keep their defaults.
 * getConnectedNodes merges nodes reported by JSSNodeHelper with the known list, and
 * getObjectDescription renders the settings and each known node.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clustering extends CRUDObject implements Cloneable
{
    private boolean clusteringEnabled = false;
    /**
     * Default of 60 seconds; the form handler falls back to the same value.
     */
    private int clusterMonitorFrequency = 60;
    private String nodeIdentifier = "";

    // As of now the "master" node will be the only entry
    private List<JSSNode> nodes = new ArrayList<>();

    /**
     * Keyed by helper class name; a name never stored reads as 0 through
     * getCurrentSequeceIDForObject.
     */
    private Map<String, Long> currentSequenceByObjectHelperClass = new HashMap<>();

    @Override
    protected void init()
    {
        // Create and delete have empty privilege names; only read and update name one.
        privilegeCreate = "";
        privilegeRead = "Read Clustering";
        privilegeUpdate = "Update Clustering";
        privilegeDelete = "";
        humanReadableName = "Clustering";
        humanReadableNamePlural = "Clustering";
    }

    public Clustering()
    {
        init();
    }

    public Clustering(
        ResultSet rs)
        throws SQLException
    {
        init();
        // Only a stored value of 1 enables clustering; any other value disables it.
        this.setClusteringEnabled(rs.getInt("clustered") == 1);
        this.setClusterMonitorFrequency(rs.getInt("cluster_monitor_frequency"));
    }

    @Override
    public boolean create(Account user)
    {
        return (new ClusteringHelper()).create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return (new ClusteringHelper()).read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return (new ClusteringHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return (new ClusteringHelper()).delete(this, user);
    }

    @Override
    public int getID()
    {
        // There is only ever one set
        return 0;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_CLUSTERING;
    }

    @Override
    public String getName()
    {
        // The change log writes an empty name when this is null.
        return null;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public void setName(String name)
    {
    }

    public boolean isClusteringEnabled()
    {
        return clusteringEnabled;
    }

    public void setClusteringEnabled(boolean clusteringEnabled)
    {
        this.clusteringEnabled = clusteringEnabled;
    }

    public int getClusterMonitorFrequency()
    {
        return clusterMonitorFrequency;
    }

    public void setClusterMonitorFrequency(int clusterMonitorFrequency)
    {
        this.clusterMonitorFrequency = clusterMonitorFrequency;
    }

    public void updateSequenceIDForObject(String className, long id)
    {
        currentSequenceByObjectHelperClass.put(className, id);
    }

    /**
     * For example, before any update this returns 0; after updateSequenceIDForObject with the same
     * name and 7, it returns 7.
     */
    public long getCurrentSequeceIDForObject(String className)
    {
        if (currentSequenceByObjectHelperClass.containsKey(className)) {
            return currentSequenceByObjectHelperClass.get(className);
        } else {
            return 0;
        }
    }

    /**
     * Returns the live list, which ClusteringHTMLResponse clears and refills directly.
     */
    public List<JSSNode> getNodes()
    {
        return nodes;
    }

    /**
     * Known nodes are removed from the connected list in both branches; with removeKnown false
     * they are then appended, so each node appears once, as the stored instance. For example,
     * connected A and B with B known gives A for true and A then B for false.
     */
    public List<JSSNode> getConnectedNodes(boolean removeKnown)
    {
        List<JSSNode> allConnectedNodes = JSSNodeHelper.getAllConnectedNodes();

        if (removeKnown) {
            allConnectedNodes.removeAll(nodes);
        } else {
            allConnectedNodes.removeAll(nodes);
            allConnectedNodes.addAll(nodes);
        }

        return allConnectedNodes;
    }

    public String getNodeIdentifier()
    {
        return nodeIdentifier;
    }

    public void setNodeIdentifier(String nodeIdentifier)
    {
        this.nodeIdentifier = nodeIdentifier;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Clustering Enabled", clusteringEnabled);
        description.addAttribute("Monitor Frequency", clusterMonitorFrequency);

        // Each known node gets its own section holding its address, last contact time and master
        // flag.
        for (JSSNode node : nodes) {
            description.addSectionBreak();
            description.addAttribute("Node Address", node.getAddress(), false);
            description.addAttribute("Last Contact", DateUtils.getDisplayDate(node.getLastContactTime(), null), false);
            description.addAttribute("Master", node.isMaster());
        }

        return description.toString();
    }
}
