/*
 * Adds to the generic CRUD operations a lookup of enabled settings, a lookup by a second id, and a
 * status update by id.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.HclSettings;
import com.pelreren.jss.core.objects.HclStatusCode;

import java.util.List;

public interface HclSettingsService extends CrudService<HclSettings> {
    List<HclSettings> getAllEnabled();
    HclSettings getByJsamId(int id);
    void updateHclStatus(HclStatusCode status, int id);
}
