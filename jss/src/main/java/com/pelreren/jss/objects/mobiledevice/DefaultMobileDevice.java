/*
 * Fallback mobile device used when no specific device type applies. When the DefaultMobileDevice
 * debug option is on, each constructor logs a warning and the caller's stack. Reads go through the
 * default helper, and create, update and delete throw UnsupportedOperationException.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ServerUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DefaultMobileDevice extends MobileDevice
{
  protected static final String IMPLEMENTATION_WARNING = "DefaultMobileDevice should not be used as an endpoint in the mobile device CRUD hierarchy";
  protected static final String DEFAULT_DEVICE_WARNING = "WARNING: Using default MobileDevice implementation. Device type could not be inferred or device was explicity instantiated.";

  public DefaultMobileDevice()
  {
    super();
    if (ServerUtils.isDebug(ServerUtils.DebugOption.DefaultMobileDevice))
    {
      jamfLog.debug(DEFAULT_DEVICE_WARNING);
      // The Throwable is only created to record the caller's stack in the log; it is never thrown.
      jamfLog.debug("No error - DefaultMobileDevice Constructor Call Stack", new Throwable());
    }
  }

  public DefaultMobileDevice(ResultSet rs) throws SQLException
  {
    super(rs);
    if (ServerUtils.isDebug(ServerUtils.DebugOption.DefaultMobileDevice))
    {
      jamfLog.debug(DEFAULT_DEVICE_WARNING);
      jamfLog.debug("No error - DefaultMobileDevice Constructor Call Stack", new Throwable());
    }
  }

  @Override
  public boolean create(Account jamfAcctObj)
  {
    // DefaultMobileDevice is not intended to be used as an endpoint for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  public CRUDObject read(Account jamfAcctObj)
  {
    // read the device through the default helper
    return MobileDeviceHelper.getDefaultInstance().read(getID(), jamfAcctObj);
  }

  @Override
  public boolean update(Account jamfAcctObj)
  {
    // Like create and delete, this fails at once and leaves nothing written.
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }

  @Override
  public boolean delete(Account jamfAcctObj)
  {
    // DefaultMobileDevice is not intended to be used as an endpoint for CRUD
    throw new UnsupportedOperationException(IMPLEMENTATION_WARNING);
  }
}
