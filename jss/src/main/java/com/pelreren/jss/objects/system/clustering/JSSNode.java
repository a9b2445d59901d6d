/*
 * Holds one cluster node's address, master flag and last contact time, built either empty or from
 * a jss_cluster_nodes row. Two nodes are equal when their addresses match ignoring case, which
 * JSSNodeHelper relies on for its contains and indexOf calls.
 */
package com.pelreren.jss.objects.system.clustering;

import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class JSSNode
{
   /********************************************
    * Constructors
    ********************************************/
   public JSSNode()
   {
      setLastContactTime(0);
   }
   
   public JSSNode(ResultSet rs) throws SQLException
   {
      // is_master is stored as an int, and only 1 counts as master.
      setMaster(rs.getInt("is_master") == 1);
      setAddress(rs.getString("address"));
      // The stored epoch milliseconds are turned into a calendar by DateUtils.
      setLastContactTime(rs.getLong("last_check_in_epoch"));
   }
   
   /********************************************
    * Member Variables
    ********************************************/
   private String address = "";
   private boolean master = false;
   private GregorianCalendar lastContactTime = null;

   /********************************************
    * Accessor/Mutators
    ********************************************/
   public String getAddress()
   {
      return address;
   }

   public void setAddress(String address)
   {
      this.address = address;
   }

   public boolean isMaster()
   {
      return master;
   }

   public void setMaster(boolean master)
   {
      this.master = master;
   }

   public GregorianCalendar getLastContactTime()
   {
      return lastContactTime;
   }

   /**
    * Takes epoch milliseconds, not a calendar; the no-argument constructor passes 0.
    */
   public void setLastContactTime(long lastPostDate)
   {
      lastContactTime = DateUtils.getGCFromEpoch(lastPostDate);
   }
   
   /********************************************
    * Overrides
    ********************************************/
   @Override
   public int hashCode()
   {
      return getAddress().hashCode();
   }
   
   @Override
   public boolean equals(Object o)
   {
      if(!(o instanceof JSSNode))
      {
         return false;
      }
      else
      {
         JSSNode n = (JSSNode) o;
         
         return n.getAddress().equalsIgnoreCase(this.getAddress());
      }
   }
}
