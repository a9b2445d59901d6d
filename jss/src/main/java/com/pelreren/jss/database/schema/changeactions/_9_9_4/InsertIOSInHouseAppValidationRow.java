/*
 * Saves default iOS in-house app validation settings, with validation scheduled and a weekly
 * frequency of 1. The next run is set one day after this step runs, in epoch milliseconds. The
 * step's success is whatever IOSInhouseAppValidatorSettingsHelper.update returns.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_4;

import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettings;
import com.pelreren.jss.appmaintenance.inhouseappvalidator.IOSInhouseAppValidatorSettingsHelper;
import com.pelreren.jss.database.schema.DatabaseVersionAction;
import com.pelreren.jss.database.schema.VersionActionOrder;
import com.pelreren.jss.database.schema.VersionChange;

import org.joda.time.DateTime;

/**
 * Insert default iOS in-house app validation settings
 */
@VersionChange(version = "9.94", order = VersionActionOrder.AFTER_HELPERS)
public class InsertIOSInHouseAppValidationRow extends DatabaseVersionAction {
    @Override
    public boolean process() {
        IOSInhouseAppValidatorSettings settings = new IOSInhouseAppValidatorSettings();
        settings.setScheduleValidation(true);
        settings.setWeeklyFrequency(1);
        // For a step run at noon on one day, the first validation is due at noon the next day.
        settings.setNextRunEpochTime(DateTime.now().plusDays(1).getMillis());

        return new IOSInhouseAppValidatorSettingsHelper().update(settings);
    }
}
