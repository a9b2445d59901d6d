/*
 * CRUD helper that restricts the shared mobile device join query to rows whose model identifier
 * starts with the Apple TV model prefix, and offers static lookups. getTVs() builds objects from
 * rows, closes the result set, and only then fills extra details through the default
 * MobileDeviceHelper. The single-device lookups return null when nothing matches or the result is
 * not an Apple TV. Recalculation extends the parent's by also refreshing configuration profiles
 * for non-personal devices.
 */
package com.pelreren.jss.objects.appletv;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.iosdevice.IOSDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceTypes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AppleTVHelper extends IOSDeviceHelper<AppleTV>
{
    
    private static final Logger jamfLog = org.apache.log4j.Logger.getLogger(AppleTVHelper.class);
    
    /**
     * Built once at class load as a SQL LIKE prefix match. The model string is concatenated into
     * the literal, and a trailing "%" is added so any identifier beginning with it matches.
     */
    static String APPLE_TV_JOINED_SQL = MobileDeviceHelper.getMobileDeviceJoinedQuery() + " WHERE mobile_devices_denormalized.model_identifier like '"+MobileDeviceTypes.AppleTV.getModel()+"%'";

    public AppleTVHelper()
    {
        super(new AppleTV());
    }
    
    @Override
    public AppleTV createNewObject()
    {
        return new AppleTV();
    }

    @Override
    public AppleTV createNewObject(ResultSet rs) throws SQLException
    {
        return new AppleTV(rs);
    }
    
    /**
     * There are no Apple TV–specific columns to read, so this reports success without touching the
     * row.
     */
    @Override
    protected boolean fillDeviceDetails(AppleTV device, ResultSet rs) throws SQLException
    {
        //nothing to see here
        return true;
    }
    
    @Override
    protected String getQuery()
    {
        return APPLE_TV_JOINED_SQL;
    }
    
    @Override
    protected String getBatchQuery()
    {
        // The "%batch%" placeholder is left in place for the caller to substitute. "AND" is used
        // because the base query already has a WHERE clause.
        return getQuery() + " AND mobile_devices.mobile_device_id IN %batch%";
    }
    
    @Override
    protected String getManagedQuery()
    {
        return APPLE_TV_JOINED_SQL + " and mobile_devices.is_managed = 1";
    }

    
    /**
     * If reading fails partway, the error is logged and the rows read so far are still returned.
     * Detail filling runs only after the result set has been closed.
     */
    private static List<AppleTV> getTVs(String sql)
    {
        List<AppleTV> tvs = new ArrayList<AppleTV>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try
        {  
            pstmt = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(pstmt);
            
            while(rs.next())
            {
                tvs.add(new AppleTV(rs));
            }
        }
        catch(Exception t)
        {
            jamfLog.error("Error reading Apple TV devices", t);
        }
        finally
        {
            DataSource.closeResultSet(pstmt, rs);
        }

        for(AppleTV tv: tvs)
        {
            MobileDeviceHelper.getDefaultInstance().fillMobileDeviceDetails(tv);
        }
        
        return tvs;
    }
    
    public static List<AppleTV> getTVs()
    {
        return getTVs(APPLE_TV_JOINED_SQL);
    }
    
    public static AppleTV getAppleTVByID(int id)
    {
        // The cast on null picks the read overload that takes an Account. A null result also fails
        // instanceof, so it returns null.
        MobileDevice md = AppleTVHelper.getInstance().read(id, ((Account)null));
        if(md instanceof AppleTV)
        {
            return (AppleTV)md;
        }
        else
        {
            return null;
        }
    }
     
    public static void requestMDMInventoryUpdate(Account u, AppleTV device)
    {
        // Queues an inventory update under the iPhone MDM command type, using this device's ID and
        // attributing the command to account u.
        CommandFactory.insertCommand(CommandFactory.createCommand(MDMCapableType.iPhone, MDMCommand.UpdateInventory, device.getID()), u);
    }

    public static AppleTV getAppleTVByUDID(String udid)
    {
        // The lookup covers all device types, so a UDID belonging to any other kind of device
        // yields null.
        MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
        if(md instanceof AppleTV)
        {
            return (AppleTV)md;
        }
        else
        {
            return null;
        }
    }
    
    public static AppleTV getAppleTVByDeviceID(String deviceId)
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try
        {            
            // Unlike getQuery(), this has no Apple TV model filter, so any mobile device row with
            // this device_id is built as an AppleTV. Only the first row is used, and SQL errors
            // are logged and result in null.
            pstmt = DataSource.prepareStatementForExecuteQuery(MobileDeviceHelper.getMobileDeviceJoinedQuery() + " WHERE device_id = ?");
            pstmt.setString(1, deviceId);
            rs = DataSource.executeQuery(pstmt);
            
            if(!rs.next())
            {
                // The finally block still runs on this return, so the statement and result set are
                // closed.
                return null;
            }
                       
            return new AppleTV(rs);
        }
        catch (SQLException e)
        {
            jamfLog.error(e, e);
        }
        finally
        {
            DataSource.closeResultSet(pstmt, rs);
        }
                
        return null;
    }
    
    public static AppleTVHelper getInstance()
    {
        // Fetches the shared instance that CRUDHelper keeps for this class.
        return CRUDHelper.getCRUDHelper(AppleTVHelper.class);
    }
    
    @Override
    public List<AppleTV> getDependsOn(CRUDObject dependency)
    {
        List<AppleTV> devices = new ArrayList<AppleTV>();
        
        // For a User, the devices are taken from that user's own device list rather than from a
        // query. Other dependencies are passed to the parent.
        if(dependency instanceof User)
        {
            for(MobileDevice device: ((User)dependency).getMobileDevices())
            {
                if(device instanceof AppleTV)
                {
                    devices.add((AppleTV)device);
                }
            }
            return devices;
        }
        else
        {
            return super.getDependsOn(dependency);
        }
    }
    
    @Override
    public void recalculate(AppleTV tv)
    {
        recalculate(tv, false);
    }
    
    @Override
    public void recalculate(AppleTV tv, boolean onlyDeviceSite)
    {
        super.recalculate(tv, onlyDeviceSite);

        // Personal devices skip profile recalculation. onlyDeviceSite only affects the parent
        // step.
        if(!tv.isPersonal())
        {
            this.recalculateConfigurationProfiles(tv);
        }
    }
    
}
