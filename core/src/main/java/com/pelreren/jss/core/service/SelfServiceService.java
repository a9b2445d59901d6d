/*
 * Supplies the self-service configuration through a single getter.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.ISelfService;

public interface SelfServiceService {
    ISelfService getSelfService();
}
