/*
 * Generic CRUD operations for push notification keystores, with nothing added.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.PushNotificationKeystore;

public interface PushNotificationKeystoreService extends CrudService<PushNotificationKeystore> {
}
