package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.pushnotification.PushCapableEndpoint;
import com.pelreren.jss.pushnotification.PushNotification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Helper for DefaultMobileDevice. Object creation and the queries work, but every detail lookup,
 * fill, update and check-in call throws UnsupportedOperationException.
 */
public class DefaultMobileDeviceHelper extends MobileDeviceHelper<DefaultMobileDevice>
{
  private static final String IMPLEMENTATION_WARNING = "DefaultMobileDevice should not be used as an endpoint in the mobile device CRUD hierarchy";

  public DefaultMobileDeviceHelper()
  {
    // The template instance is built with the no-arg constructor, so it also logs the debug
    // warning when that option is on.
    super(new DefaultMobileDevice());
  }

  @Override
  public DefaultMobileDevice createNewObject()
  {
    return new DefaultMobileDevice();
  }

  @Override
  public DefaultMobileDevice createNewObject(ResultSet rs) throws SQLException
  {
    return new DefaultMobileDevice(rs);
  }

  @Override
  protected boolean updateDevice(DefaultMobileDevice device, List<CRUDHelper.UpdateCriteria> changedFields)
  {
    // DefaultMobileDeviceHelper is not intended to be used as a helper for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  protected boolean updateDeviceDetails(DefaultMobileDevice device)
  {
    // DefaultMobileDeviceHelper is not intended to be used as a helper for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  protected boolean lookupDeviceDetails(DefaultMobileDevice device) throws SQLException
  {
    // DefaultMobileDeviceHelper is not intended to be used as a helper for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  protected boolean fillDeviceDetails(DefaultMobileDevice device, ResultSet rs) throws SQLException
  {
    // DefaultMobileDeviceHelper is not intended to be used as a helper for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  protected String getQuery()
  {
    return getMobileDeviceJoinedQuery();
  }

  @Override
  protected String getBatchQuery()
  {
    // %batch% is a placeholder in the query text that is replaced with an IN list of device ids
    // before the query runs.
    return getQuery() + " WHERE mobile_devices.mobile_device_id IN %batch%";
  }

  @Override
  protected String getManagedQuery()
  {
    // Restricts results to devices flagged as managed.
    return getMobileDeviceJoinedQuery() + " WHERE mobile_devices.is_managed=1";
  }

  @Override
  public PushNotification<?, ?> getCheckInNotification(PushCapableEndpoint device)
  {
    // DefaultMobileDeviceHelper is not intended to be used as a helper for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }
}
