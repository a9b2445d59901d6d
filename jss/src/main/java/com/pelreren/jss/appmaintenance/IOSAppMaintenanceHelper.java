/*
 * Persists the app maintenance record by delegating to the update settings helper and the in-house
 * validator settings helper, always addressing record 0 of each.
 */
package com.pelreren.jss.appmaintenance;

import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettingsHelper;
import com.pelreren.jss.appmaintenance.updater.settings.ios.IOSAppUpdateSettingsHelper;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.List;

public class IOSAppMaintenanceHelper extends CRUDHelper<IOSAppMaintenance> {

    public IOSAppMaintenanceHelper() {
        super(new IOSAppMaintenance());
    }

    public IOSAppMaintenanceHelper(IOSAppMaintenance appMaintenanceSettings) {
        super(appMaintenanceSettings);
    }

    protected boolean create(IOSAppMaintenance object) {
        return false;
    }

    /**
     * The id argument is ignored; both settings are read as record 0 of their own helper.
     */
    protected IOSAppMaintenance read(int id) {
        IOSAppMaintenance appMaintenance = new IOSAppMaintenance();

        appMaintenance.setIosAppUpdateSettings(new IOSAppUpdateSettingsHelper().read(0));
        appMaintenance.setIosInhouseAppValidatorSettings(new IOSInhouseAppValidatorSettingsHelper().read(0));

        return appMaintenance;
    }

    protected boolean update(IOSAppMaintenance object) {
        // The && short-circuits: if saving the update settings fails, the validator settings are
        // not saved and false is returned; delete below follows the same order and rule.
        return new IOSAppUpdateSettingsHelper().update(object.getIosAppUpdateSettings())
                && new IOSInhouseAppValidatorSettingsHelper().update(object.getIosInhouseAppValidatorSettings());
    }

    protected boolean delete(IOSAppMaintenance object) {
        return new IOSAppUpdateSettingsHelper().delete(object.getIosAppUpdateSettings())
                && new IOSInhouseAppValidatorSettingsHelper().delete(object.getIosInhouseAppValidatorSettings());
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        // No frequency metric exists for this record, so callers receive null.
        return null;
    }
}
