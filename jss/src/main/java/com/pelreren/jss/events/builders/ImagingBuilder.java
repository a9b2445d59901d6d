/*
 * Builds one Imaging event entry for a computer from a log record, choosing the most specific
 * source it can find. The detail lines are joined into one text. Autorun data for the prestage and
 * computer is tried first, then the prestage itself. If neither is found, a basic entry with no
 * linked object is used, and the result is a single-element list.
 */
package com.pelreren.jss.events.builders;

import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.impl.ImagingEventLogEntry;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.AutoRunDataHelper;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.autorun.PreStageHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ImagingBuilder implements EventLogBuilder {
    private final ComputerShell computer;
    private final Log log;
    private final int prestageID;
    private final EventLogStatus status;
    private final String[] detailLines;

    public ImagingBuilder(ComputerShell computer, Log log, int prestageID, EventLogStatus status, String[] detailLines) {
        this.computer = computer;
        this.log = log;
        this.prestageID = prestageID;

        this.status = status;
        this.detailLines = detailLines;
    }

    @Override
    public List<EventLogEntry> build() {
        // StringUtils.join returns null for a null array, so details may be null. Lines "a" and
        // "b" become "a\nb".
        String details = StringUtils.join(detailLines, "\n");

        EventLogEntry entry = null;
        AutoRunData autoRunData = AutoRunDataHelper.getAutoRunDataFromPrestageAndComputer(prestageID, computer.getID(), false);

        // first choice is autorun data
        if (autoRunData == null) {
            // try prestage
            PreStage preStage = PreStageHelper.getPreStageById(prestageID, false, false);
            if (preStage != null) {
                entry = new ImagingEventLogEntry(computer, log, preStage, status, details);
            }
        }
        else {
            entry = new ImagingEventLogEntry(computer, log, autoRunData, status, details);
        }

        // Reached when there is no autorun data and no prestage with this id. This entry carries
        // -1 ids and an empty object name.
        if (entry == null) {
            // settle for basic entry
            entry = new ImagingEventLogEntry(computer, log, status, details);
        }

        // singletonList is immutable, so callers must copy it before adding entries.
        return Collections.singletonList(entry);
    }
}
