/*
 * Reads the database server's process list to see which hosts are connected. getAllConnections
 * turns each process row into an SQLClusterConnection; getConnectionCount counts the ones
 * belonging to one node, and getAllConnectedNodes maps them onto the stored cluster nodes.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.DatabaseConfiguration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class JSSNodeHelper
{
   //Logging
   private static Logger jamfLog = Logger.getLogger(JSSNodeHelper.class);
   
   /********************************************
    * Public Methods
    ********************************************/
   public static int getConnectionCount(JSSNode n)
   {
      List<SQLClusterConnection> allConnections = getAllConnections();
      
      DatabaseConfiguration dbConfig = DataSource.getDatabaseConfigurationSettings();
      
      int count = 0;
      
      // A connection counts only when its database, host and user equal the configured database,
      // the node's address and the configured username, all ignoring case; rows with no database
      // never match.
      for(SQLClusterConnection connection : allConnections)
      {
         if(dbConfig.getDatabase().equalsIgnoreCase(connection.getDatabase()))
         {
            if(n.getAddress().equalsIgnoreCase(connection.getHost()))
            {
               if(dbConfig.getUsername().equalsIgnoreCase(connection.getUser()))
               {
                  count++;
               }
            }
         }
      }
      
      return count;
   }
   
   public static List<SQLClusterConnection> getAllConnections()
   {
      List<SQLClusterConnection> allConnections = new LinkedList<>();
      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
         // MySQL's SHOW PROCESSLIST gives one row per server thread, with the User, Host and db
         // columns read below.
         String SQL_STRING = "SHOW processlist";
         
         ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
         
         rs = DataSource.executeQuery(ps);
         
         while(rs.next())
         {
            allConnections.add(new SQLClusterConnection(rs.getString("User"),rs.getString("Host"),rs.getString("db")));
         }
      }
      catch(Exception t)
      {
         // On failure the rows read so far are still returned, possibly none.
         jamfLog.error("Error getting cluster node's connection count",t);
      }
      finally
      {
         DataSource.closeResultSet(ps, rs);
      }
      
      return allConnections;
   }
   
   public static List<JSSNode> getAllConnectedNodes()
   {
      // A host that matches a stored node gives the stored node, with its master flag and contact
      // time; any other host becomes a plain JSSNode.
      List<JSSNode> knownClusterNodes = ClusteringHelper.getClustering().getNodes();
      
      List<JSSNode> output = new LinkedList<>();
      
      for(SQLClusterConnection connection : getAllConnections())
      {
         JSSNode node = new JSSNode();
         node.setAddress(connection.getHost());
         
         // Equality is by address ignoring case, so several connections from one host give a
         // single entry.
         if(!output.contains(node))
         {
            int index = knownClusterNodes.indexOf(node);
            
            if(index != -1)
            {
               output.add(knownClusterNodes.get(index));
            }
            else
            {
               output.add(node);
            }
         }
      }
      
      return output;
   }
}
