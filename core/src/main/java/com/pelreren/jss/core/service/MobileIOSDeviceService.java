/*
 * Generic CRUD operations for mobile iOS devices, with nothing added.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.MobileIOSDevice;

public interface MobileIOSDeviceService extends CrudService<MobileIOSDevice> {
}
