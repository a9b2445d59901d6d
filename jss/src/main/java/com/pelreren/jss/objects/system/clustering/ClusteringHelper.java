/*
 * Loads and saves the cluster settings and node list in two database tables, and keeps the loaded
 * result in one static Clustering that all the static query methods read. refresh re-reads the
 * tables through read, swaps the static copy and hands it to ClusterThreadHelper. update rewrites
 * both tables from a given Clustering and then hands the static copy to the same helper. The node
 * identifier comes from the host part of the database session's user, and comparing it with the
 * master node's address decides whether this process is the master. Per-object refresh times live
 * in jss_cluster_updates and are only used while clustering is enabled.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ClusteringHelper extends CRUDHelper<Clustering>
{
   // Logging
   private static Logger jamfLog = Logger.getLogger(ClusteringHelper.class);
   /**
    * Shared by every static method below; it is passed to the superclass when each helper is
    * built, and each refresh replaces it.
    */
   private static Clustering clustering = new Clustering();
   
   /********************************************
    * Constructors
    ********************************************/
   public ClusteringHelper() {super(clustering);}
   
   /********************************************
    * CRUD Methods
    ********************************************/
	@Override
   protected boolean create(Clustering Object)
   {
      return true;
   }   
   
	@Override
   protected Clustering read(int id)
   {
      // The id argument is unused because the tables hold a single cluster configuration; this
      // default is returned as is if the settings query finds no row.
      Clustering c = new Clustering();
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         String STATEMENT_SELECT = "SELECT * FROM jss_cluster_settings";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
         
         rs = DataSource.executeQuery(ps);
         
         // If the settings table has several rows, the last one read wins.
         while (rs.next())
         {
            c = new Clustering(rs);
         }
         
         DataSource.closeResultSet(ps,rs);
         
         STATEMENT_SELECT = "SELECT * FROM jss_cluster_nodes";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
         
         rs = DataSource.executeQuery(ps);
         
         while(rs.next())
         {
            // Nodes are appended to the settings object built above, so this query has to run
            // after that one.
            c.getNodes().add(new JSSNode(rs));
         }
         
         DataSource.closeResultSet(ps,rs);
         //This node identifier not stored in the database so need to query it for the master setup
         STATEMENT_SELECT = "SELECT USER()";
         ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
         
         rs = DataSource.executeQuery(ps);
         
         if(rs.next())
         {
            String thisNodeAddress = rs.getString(1);
            
            // USER() gives user@host and only the host part is kept, so "jss@hostA" becomes
            // "hostA", which isMasterClusterNode compares with node addresses.
            if(thisNodeAddress.contains("@"))
            {
               thisNodeAddress = thisNodeAddress.substring(thisNodeAddress.indexOf('@') + 1);
            }
            
            c.setNodeIdentifier(thisNodeAddress);
         }
         
         DataSource.closeResultSet(ps,rs);
      }
      catch(Exception e)
      {
         // Errors are logged, not thrown; the caller gets whatever was filled in before the
         // failure.
         jamfLog.error(e,e);
      }
      finally
      {
         DataSource.closeResultSet(ps,rs);
      }
      return c;
   }

	@Override
   protected boolean update(Clustering c)
   {
      boolean success = true;
      
      PreparedStatement ps = null;
      
      try
      {
         // Truncating before the insert keeps the settings table at one row per save.
         String STATEMENT_TRUNCATE = "TRUNCATE jss_cluster_settings";
         
         ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
         DataSource.execute(ps);
         
         String STATEMENT_UPDATE = "INSERT INTO jss_cluster_settings (clustered, cluster_monitor_frequency) VALUES(?, ?)";
         
         ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
         
         // Booleans are stored as 1 or 0, matching the is_master == 1 test used when nodes are
         // read back.
         ps.setInt(1, c.isClusteringEnabled() ? 1 : 0);
         ps.setInt(2, c.getClusterMonitorFrequency());
         
         DataSource.execute(ps);
         
         STATEMENT_TRUNCATE = "TRUNCATE jss_cluster_nodes";
         
         ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
         DataSource.execute(ps);
         
         // With no nodes the table stays empty after the truncate and no insert is prepared.
         if(!c.getNodes().isEmpty())
         {
            STATEMENT_UPDATE = "INSERT INTO jss_cluster_nodes (address, is_master, last_check_in_epoch) VALUES(?, ?, ?)";
            
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            for(JSSNode node : c.getNodes())
            {
               ps.setString(1, node.getAddress());
               ps.setInt(2,node.isMaster() ? 1 : 0);
               // Contact time is stored as epoch milliseconds, which JSSNode reads back from
               // last_check_in_epoch.
               ps.setLong(3, node.getLastContactTime().getTimeInMillis());
               ps.addBatch();
            }
            DataSource.execute(ps);
         }
         ClusterThreadHelper.updateClusteringThread(clustering);
      }
      catch(Exception e)
      {
         jamfLog.error(e,e);
         success = false;
      }
      finally
      {
         DataSource.closeStatement(ps);
      }
      
      return success;
   }

	@Override
   protected boolean delete(Clustering Object)
   {
      return true;
   }
   
	@Override
   public void refresh()
   {
      // The new copy is read and stored before super.refresh, so it is already current when the
      // thread is updated.
      clustering = new ClusteringHelper().read(0);
      
      super.refresh();
      
      ClusterThreadHelper.updateClusteringThread(clustering);
   }
   
   /********************************************
    * Public Methods
    ********************************************/
   public static Clustering getClustering()
   {
      return clustering;
   }
   
   public static JSSNode getMasterNode()
   {
      // Returns the first node flagged as master in list order, or null if none is flagged.
      for(JSSNode node : clustering.getNodes())
      {
         if(node.isMaster())
         {
            return node;
         }
      }
      return null;
   }
   
   public static boolean isMasterClusterNode()
   {
      JSSNode masterNode = getMasterNode();
      if(masterNode == null)
      {
         return false;
      }
      // Case-insensitive match of the master's address against the host part of this session's
      // USER(); false when no master is stored.
      return masterNode.getAddress().equalsIgnoreCase(clustering.getNodeIdentifier());
   }
   
   public static boolean isClusteringEnabled()
   {
      return clustering.isClusteringEnabled();
   }
   
   /**
    * Returns -1 when clustering is off; otherwise it keeps the later of updateTime and the stored
    * time. With stored 5000, an update of 6000 writes and returns 6000, while an update of 4000
    * writes nothing and returns 5000. With no stored row, getLastRefreshTime gives -1, so any
    * larger time is written.
    */
   public static long updateLastRefreshTime(int objectID, long updateTime)
   {
      long returnTime = -1;
      if(clustering.isClusteringEnabled())
      {
         long tableTime = getLastRefreshTime(objectID);
         if(updateTime > tableTime)
         {
            returnTime = updateTime;
            PreparedStatement ps = null;
            try
            {
               String SQL_STRING = "REPLACE INTO jss_cluster_updates(class_id, last_update_epoch) VALUES(?,?)";

               ps = DataSource.prepareStatementForExecute(SQL_STRING);
               ps.setInt(1, objectID);
               ps.setLong(2,updateTime);

               DataSource.execute(ps);
            }
            catch(Exception e)
            {
               // A failed write is only logged, and returnTime still holds updateTime.
               jamfLog.error("Unable to update jss_cluster_updates",e);
            }
            finally
            {
               DataSource.closeStatement(ps);
            }
         }
         else
         {
            returnTime = tableTime;
         }
      }
      
      return returnTime;
   }
   
   public static long getLastRefreshTime(int objectID)
   {
      // -1 means clustering is off, no row exists for objectID, or the query failed.
      long lastTime = -1;
      
      if(clustering.isClusteringEnabled())
      {
         PreparedStatement ps = null;
         ResultSet rs = null;

         try
         {
            String SQL_STRING = "SELECT last_update_epoch FROM jss_cluster_updates WHERE class_id = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setInt(1, objectID);

            rs = DataSource.executeQuery(ps);

            if(rs.next())
            {
               lastTime = rs.getLong("last_update_epoch");
            }
         }
         catch(Exception e)
         {
            jamfLog.error("", e);
         }
         finally
         {
            DataSource.closeResultSet(ps,rs);
         }
      }
      
      return lastTime;
   }
   
   public static String getClusteringTitleString()
   {
      // Marks the title: empty without clustering, two asterisks on the master node, one on any
      // other node.
      if(!isClusteringEnabled())
      {
         return "";
      }
      else if(isMasterClusterNode())
      {
         return "**";
      }
      else
      {
         return "*";
      }
   }

   @Override
   public List<FreqWrapper> getFrequencyDistributionMetric() {
       return null;
   }
}
