/*
 * Holds the single metrics-collection settings record: its collection level, identifier, run
 * interval, the jnDev flag, and the time and bytes of the last successful submission. Instances
 * come either from a database row through the ResultSet constructor or from defaults through the
 * no-argument one, and both call init to fill the inherited privilege and display names. Identity
 * is fixed, since getID always returns 0 and the id and name setters do nothing. Reading and
 * updating go through JSSMetricsHelper, while create and delete always report false. The nested
 * CollectionLevel enum maps stored integer codes to levels and builds the select options for the
 * settings form.
 */
package com.pelreren.jss.objects.metrics;

import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Auditable
public class JSSMetrics extends CRUDObject
{
   public static final String FIELD_RAW_XML = "FIELD_RAW_XML";

   @Audit
   private String jssUuid;

   @Audit
   private CollectionLevel metricsCollectionLevel = CollectionLevel.Off;

   @Audit
   private boolean jnDev = false;

   /**
    * Milliseconds between runs; the default is 7 × 24 × 3600 × 1000 = 604,800,000.
    */
   @Audit
   private long runInterval = TimeUnit.DAYS.toMillis(7);

   /**
    * A fresh GregorianCalendar holds the current time, so a default object reports its
    * construction time as the last submission.
    */
   @Audit
   private GregorianCalendar lastSuccessfulSubmission = new GregorianCalendar();

   @Audit
   private byte[] lastSuccessfulSubmissionData;

   public enum CollectionLevel
   {
      Off(0, "Off"), Minimal(1, "Minimal"), Full(2, "Full");
      /**
       * Enum constants are initialised before this static field, so EnumSet.allOf already sees
       * Off, Minimal and Full when the map is built.
       */
      private static final Map<Integer, CollectionLevel> lookup = getLookupMap();

      private Integer value;
      private String readable;

      private static Map<Integer, CollectionLevel> getLookupMap()
      {
         Map<Integer, CollectionLevel> tempLookup = new HashMap<Integer, CollectionLevel>();
         for (CollectionLevel enumVal : EnumSet.allOf(CollectionLevel.class))
         {
            tempLookup.put(enumVal.getValue(), enumVal);
         }
         return tempLookup;
      }

      CollectionLevel(Integer value, String readableValue)
      {
         this.value = value;
         this.readable = readableValue;
      }

      /**
       * Returns the lookup map's key view, so iteration order follows the HashMap rather than the
       * declaration order.
       */
      public static Set<Integer> getValues()
      {
         return lookup.keySet();
      }

      public static Collection<CollectionLevel> getTypes()
      {
         return lookup.values();
      }

      public Integer getValue()
      {
         return this.value;
      }

      public String getHumanReadableValue()
      {
         return this.readable;
      }

      // Unknown values fall back to Minimal
      public static CollectionLevel fromValue(Integer value)
      {
         // A null argument also falls back, because the map holds no null key; for example,
         // fromValue(2) returns Full and fromValue(7) returns Minimal.
         if (lookup.containsKey(value))
         {
            return lookup.get(value);
         }

         return CollectionLevel.Minimal;
      }

      public static InputField.SelectOptions getOptions()
      {
         InputField.SelectOptions options = new InputField.SelectOptions();
         // values() keeps declaration order, so the options are listed as 0 Off, 1 Minimal, 2
         // Full.
         for (CollectionLevel o : CollectionLevel.values())
         {
            options.addOption(o.getValue().intValue(), o.getHumanReadableValue());
         }
         return options;
      }
   }

   public JSSMetrics(ResultSet rs) throws SQLException
   {
      super();
      // init runs before any column is read, so the privilege names are set even if a later column
      // read throws SQLException.
      init();

      // getInt yields 0 for SQL NULL, which maps to Off.
      this.metricsCollectionLevel = CollectionLevel.fromValue(rs.getInt("collection_level"));
      this.setJssUuid(rs.getString("jss_uuid"));
      this.setRunInterval(rs.getLong("run_every_millis"));
      // Only a stored 1 sets the flag; 0, NULL or any other number leaves it false.
      this.jnDev = rs.getInt("jn_dev") == 1 ? true : false;
      this.lastSuccessfulSubmission = DateUtils.getGCFromEpoch(rs.getLong("last_successful_submission"));
      this.setLastSuccessfulSubmissionData(rs.getBytes("last_successful_submission_data"));
   }

   public JSSMetrics()
   {
      super();
      init();
   }

   @Override
   protected void init()
   {
      privilegeCreate = "";
      privilegeRead = "Read Customer Experience Metrics";
      privilegeUpdate = "Update Customer Experience Metrics";
      privilegeDelete = "";
      humanReadableName = "Customer Experience Metrics";
      humanReadableNamePlural = "Customer Experience Metrics";
   }

   @Override
   public int getID()
   {
      return 0;
   }

   @Override
   public String getName()
   {
      return "";
   }

   @Override
   public void setID(int id)
   {
      ;
   }

   @Override
   public void setName(String name)
   {
      ;
   }

   @Override
   public boolean create(Account user)
   {
      return false;
   }

   @Override
   public CRUDObject read(Account user)
   {
      return new JSSMetricsHelper().read(0, user);
   }

   @Override
   public boolean update(Account user)
   {
      // Writes this object's current field values through the helper and returns the helper's
      // success flag.
      return new JSSMetricsHelper().update(this, user);
   }

   @Override
   public boolean delete(Account user)
   {
      return false;
   }

   @Override
   public int getObjectID()
   {
      return ObjectConstants.TYPE_JSS_METRICS;
   }

   @Override
   public String getObjectDescription(boolean html)
   {
      return null;
   }

   public CollectionLevel getMetricsCollectionLevel()
   {
      return metricsCollectionLevel;
   }

   public void setMetricsCollectionLevel(CollectionLevel metricsCollectionLevel)
   {
      this.metricsCollectionLevel = metricsCollectionLevel;
   }

   public String getJssUuid()
   {
      return jssUuid;
   }

   public void setJssUuid(String jssUuid)
   {
      this.jssUuid = jssUuid;
   }

   public boolean isJnDev()
   {
      return jnDev;
   }

   public void setJnDev(boolean jnDev)
   {
      this.jnDev = jnDev;
   }

   public GregorianCalendar getLastSuccessfulSubmission()
   {
      return lastSuccessfulSubmission;
   }

   public void setLastSuccessfulSubmission(GregorianCalendar lastSuccessfulSubmission)
   {
      this.lastSuccessfulSubmission = lastSuccessfulSubmission;
   }

   public long getRunInterval()
   {
      return runInterval;
   }

   public void setRunInterval(long runInterval)
   {
      this.runInterval = runInterval;
   }

   public byte[] getLastSuccessfulSubmissionData()
   {
      return lastSuccessfulSubmissionData;
   }

   public void setLastSuccessfulSubmissionData(byte[] lastSuccessfulSubmissionData) {
      this.lastSuccessfulSubmissionData = lastSuccessfulSubmissionData;
   }

}
