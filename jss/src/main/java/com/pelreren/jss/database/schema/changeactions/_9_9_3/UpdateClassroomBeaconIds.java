/*
 * Assigns beacon ids to classrooms in two passes. A single UPDATE copies classroom_id into
 * beacon_id for every classroom whose id is below 65535. Then each classroom still lacking a
 * beacon_id is loaded and handed to ClassroomHelper.updateBeaconId.
 */
package com.pelreren.jss.database.schema.changeactions._9_9_3;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateClassroomBeaconIds extends DatabaseChangeAction {
    private static final Logger log = Logger.getLogger(UpdateClassroomBeaconIds.class);

    @Override
    public boolean process() {
        DataSource.runQuery("UPDATE classrooms SET beacon_id = classroom_id WHERE classroom_id < 65535", log);
        // Runs after the UPDATE, so classrooms with an id below 65535 already have a beacon_id and
        // are not returned here.
        List<Classroom> classes = DataSource.runSelect("SELECT * FROM classrooms WHERE beacon_id IS NULL", log, new RsFunction<List<Classroom>>() {
            @Override
            public List<Classroom> apply(ResultSet rs) throws SQLException {
                List<Classroom> list = new ArrayList<Classroom>();
                while (rs.next()) {
                    list.add(new Classroom(rs));
                }
                return list;
            }
        });
        for (Classroom classroom: classes) {
            ClassroomHelper.getInstance().updateBeaconId(classroom);
        }
        // The runQuery result is not checked, so this step reports true once the loop finishes.
        return true;
    }
}
