/*
 * Runs roster syncs against an HTTP service that the test serves itself. Both the ASM_API_URL and
 * DEP_Service_URL_Override settings point at that service, and the setup adds one device
 * enrollment instance whose secrets are stored encrypted with PasswordService. The service hands
 * out session-1 on /session and answers roster paths only when that token arrives in the
 * X-ADM-Auth-Session header. Volatile fields, read by the service's handler thread, change its
 * answers between runs. The first test runs AsmSyncRunnable four times against the same tables and
 * checks them after each run. The second pins Joda's clock to compute a monthly next sync.
 */
package com.pelreren.jss.edu.sync;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.edu.settings.ASMUpdateInterval;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstance;
import com.pelreren.jss.edu.settings.AppleSchoolManagerInstanceHelper;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.utils.PasswordService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A school roster sync against a stand-in for the roster service that the ASM_API_URL knob names,
 * with the session of the device enrollment instance the school's account uses (its service
 * named by the DEP_Service_URL_Override knob, here the same stand-in).
 */
public class AsmSyncRunnableTest
{
    private static TestDatabase database;
    private static TestDatabase.FakeService roster;
    /**
     * When false, every roster request gets status 400, so the sync fails.
     */
    private static volatile boolean available = true;
    /**
     * Ann's grade; changing it to 6 shows whether the next sync updates her existing row.
     */
    private static volatile String grade = "5";
    /**
     * When false, course c2 and location l2 drop out of their lists, while class k2 still names
     * them.
     */
    private static volatile boolean allCoursesAndLocations = true;
    /**
     * The source fields that only some entries carry; the entries without them exercise the
     * optional-field path.
     */
    private static final String SIS = "\"source\":\"SIS\",\"source_system_identifier\":\"sis-1\"";

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("asm");
        // The handler answers each request with {status, body}; a null body goes with the error
        // statuses.
        roster = new TestDatabase.FakeService((method, path, body, headers) -> {
            if (path.equals("/session"))
            {
                return new Object[] {200, "{\"auth_session_token\":\"session-1\"}"};
            }
            // The token is checked before any path. A wrong token gives 401 while the service is
            // available, and every request gives 400 once it is not.
            if (!available || !"session-1".equals(headers.getFirst("X-ADM-Auth-Session")))
            {
                return new Object[] {available ? 401 : 400, null};
            }
            switch (path)
            {
                case "/roster/persons":
                    // Three people: Ann with a grade, Tom without one, and Bob with only an id and
                    // a name.
                    return new Object[] {200, "{\"persons\":[{\"unique_identifier\":\"p1\",\"name\":\"Ann\",\"managed_apple_id\":\"ann@school.example\","
                            + SIS + ",\"grade\":\"" + grade + "\"},{\"unique_identifier\":\"t1\",\"name\":\"Tom\",\"managed_apple_id\":\"tom@school.example\","
                            + SIS + "},{\"unique_identifier\":\"p2\",\"name\":\"Bob\"}],\"more_to_follow\":false}"};
                case "/roster/courses":
                    return new Object[] {200, "{\"courses\":[{\"unique_identifier\":\"c1\",\"name\":\"Math\"," + SIS + "}"
                            + (allCoursesAndLocations ? ",{\"unique_identifier\":\"c2\",\"name\":\"Art\"}" : "") + "],\"more_to_follow\":false}"};
                case "/roster/locations":
                    return new Object[] {200, "{\"locations\":[{\"unique_identifier\":\"l1\",\"name\":\"North\"," + SIS + "}"
                            + (allCoursesAndLocations ? ",{\"unique_identifier\":\"l2\",\"name\":\"South\"}" : "") + "],\"more_to_follow\":false}"};
                default:
                    // Any other path returns the classes. k1 has a room and source fields, k2 has
                    // neither, and each has one student and instructor t1.
                    return new Object[] {200, "{\"classes\":[{\"unique_identifier\":\"k1\",\"name\":\"Math 5A\",\"room\":\"12\"," + SIS + ","
                            + "\"course\":{\"unique_identifier\":\"c1\",\"name\":\"Math\"},\"location\":{\"unique_identifier\":\"l1\",\"name\":\"North\"},"
                            + "\"student_unique_identifiers\":[\"p1\"],"
                            + "\"instructor_unique_identifiers\":[\"t1\"]},{\"unique_identifier\":\"k2\",\"name\":\"Art 1\","
                            + "\"course\":{\"unique_identifier\":\"c2\",\"name\":\"Art\"},\"location\":{\"unique_identifier\":\"l2\",\"name\":\"South\"},"
                            + "\"student_unique_identifiers\":[\"p2\"],\"instructor_unique_identifiers\":[\"t1\"]}],\"more_to_follow\":false}"};
            }
        });
        // The roster URL ends in /roster/, which matches the paths the handler switches on. The
        // enrollment override is the bare base, where /session is served.
        database.execute("INSERT INTO jss_custom_settings VALUES ('" + SettingsKeys.ASM_API_URL.getKey() + "', '" + roster.url + "/roster/'),"
                + " ('" + SettingsKeys.DEP_Service_URL_Override.getKey() + "', '" + roster.url + "')");
        // Enrollment instance 1, which the sync instance inserted in the test refers to.
        database.execute("INSERT INTO device_enrollment_program_instances (device_enrollment_program_instance_id, name, server_name, server_uuid,"
                + " admin_id, org_name, org_email, org_phone, org_address, consumer_key, consumer_secret_encrypted, access_token,"
                + " access_secret_encrypted, uploaded_token_name, request_cursor) VALUES (1, 'School', 'MDM', 'uuid', 'admin', 'School', '', '', '',"
                + " 'CK_1', '" + PasswordService.encrypt("CS_1") + "', 'AT_1', '" + PasswordService.encrypt("AS_1") + "', 'token.p7m', '')");
        // Runs after the settings rows exist, so the knobs pick up the service URLs.
        Knobs.setupKnobs();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // The service is stopped before the database is dropped.
        roster.stop();
        database.drop();
    }

    /**
     * People, courses, locations and classes with their members, with or without their optional
     * fields, come into the roster tables of the school's instance (an MDM entry without a Managed
     * Apple ID is left alone) and the sync is recorded as a success; the next sync updates what changed;
     * when the service refuses it the sync is recorded as failed and the roster is kept.
     */
    @Test
    public void rosterIsStoredAndEachSyncRecorded() throws Exception
    {
        // Sync instance 1 is linked to enrollment instance 1, with all interval fields zero and
        // the UTC zone.
        database.execute("INSERT INTO apple_school_manager_instance (instance_id, display_name, device_enrollment_program_instance_id, interval_type,"
                + " interval_offset, interval_time, interval_time_zone) VALUES (1, 'School', 1, 0, 0, 0, 'UTC')");
        // The helper is refreshed so it knows the row that was just inserted.
        AppleSchoolManagerInstanceHelper.getInstance().refresh();
        AppleSchoolManagerInstance asm = AppleSchoolManagerInstanceHelper.getInstance().getById(1);
        // A local entry with source MDM and no Managed Apple ID; the sync must leave it alone.
        database.execute("INSERT INTO roster_user (roster_name, roster_source, roster_unique_identifier) VALUES ('Local', 'MDM', 'm1')");

        new AsmSyncRunnable(asm, AsmSyncType.Manual).run();

        // Missing fields are stored as empty strings: CONCAT_WS skips NULLs, yet Bob shows four
        // slashes, one for each empty value.
        assertEquals("Ann/5/ann@school.example/SIS/sis-1,Bob////,Tom//tom@school.example/SIS/sis-1", database.value("SELECT GROUP_CONCAT(CONCAT_WS('/',"
                + " roster_name, roster_grade, roster_managed_apple_id, roster_source, roster_source_system_identifier) ORDER BY roster_name) FROM roster_user WHERE dep_id=1"));
        // Art 1 has no room or source fields, so four empty values follow its name before c2 and
        // l2.
        assertEquals("Art 1////c2/l2/Art/South,Math 5A/12/SIS/sis-1/c1/l1/Math/North", database.value("SELECT GROUP_CONCAT(CONCAT_WS('/', k.name, k.room, k.source,"
                + " k.source_system_identifier, k.course_unique_identifier, k.location_unique_identifier, c.name, l.name) ORDER BY k.name) FROM roster_class k"
                + " JOIN roster_course c ON c.unique_identifier=k.course_unique_identifier JOIN roster_location l ON l.unique_identifier=k.location_unique_identifier"
                + " WHERE k.dep_id=1"));
        // One row per class, because each class has exactly one student and one instructor.
        assertEquals("Art 1 p2 t1,Math 5A p1 t1", database.value("SELECT GROUP_CONCAT(CONCAT(k.name, ' ', s.user_unique_id, ' ', i.user_unique_id) ORDER BY k.name)"
                + " FROM roster_class k JOIN roster_class_student s ON s.class_unique_id=k.unique_identifier JOIN roster_class_instructor i ON i.class_unique_id=k.unique_identifier"));
        // The MDM entry keeps its name, its identifier and its dep_id of -1.
        assertEquals("Local m1 -1", database.value("SELECT CONCAT_WS(' ', roster_name, roster_unique_identifier, dep_id) FROM roster_user WHERE roster_source='MDM'"));

        grade = "6";
        new AsmSyncRunnable(asm, AsmSyncType.Manual).run();
        // Ann now shows grade 6 and there are still four users, so the second sync updated her row
        // rather than adding one.
        assertEquals("Ann6,Bob,Local,Tom", database.value("SELECT GROUP_CONCAT(CONCAT(roster_name, roster_grade) ORDER BY roster_name) FROM roster_user"));
        // Two distinct course ids in two rows: the repeat sync added no duplicate courses.
        assertEquals("2 2", database.value("SELECT CONCAT(COUNT(DISTINCT c.unique_identifier), ' ', COUNT(*)) FROM roster_course c"));

        available = false;
        new AsmSyncRunnable(asm, AsmSyncType.Manual).run();
        // The sync records in time order: two successes, then the refused sync recorded as 0.
        assertEquals("1 1 0", database.value("SELECT GROUP_CONCAT(success ORDER BY sync_time SEPARATOR ' ') FROM apple_school_manager_sync_records"));
        // The failed sync deleted nobody: all four roster users remain.
        assertEquals("4", database.value("SELECT COUNT(*) FROM roster_user"));

        // a course and a location that only a class still names are kept
        available = true;
        allCoursesAndLocations = false;
        new AsmSyncRunnable(asm, AsmSyncType.Manual).run();
        // c2 and l2 survive even though the service no longer lists them, because class k2 still
        // names them.
        assertEquals("c1,c2 l1,l2", database.value("SELECT CONCAT((SELECT GROUP_CONCAT(unique_identifier ORDER BY unique_identifier) FROM roster_course),"
                + " ' ', (SELECT GROUP_CONCAT(unique_identifier ORDER BY unique_identifier) FROM roster_location))"));
    }

    /**
     * A monthly sync set for a day that the current month lacks falls on the month's last day.
     */
    @Test
    public void monthlySyncOnADayTheMonthLacksFallsOnItsLastDay()
    {
        // A monthly interval on day 31 at 09:30 UTC.
        AppleSchoolManagerInstance asm = new AppleSchoolManagerInstance();
        asm.getUpdateInterval().setIntervalType(ASMUpdateInterval.ASMUpdateIntervalType.MONTHLY);
        asm.getUpdateInterval().setIntervalOffset(31);
        asm.getUpdateInterval().setUpdateTime(new DateTime(2017, 1, 1, 9, 30, DateTimeZone.UTC));
        // The clock is pinned inside a 30-day month, so day 31 has to fall back to day 30.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2017, 4, 10, 12, 0, DateTimeZone.UTC).getMillis());
        try
        {
            // Expected result: day 30 of the pinned month at the configured 09:30.
            assertEquals(new DateTime(2017, 4, 30, 9, 30, DateTimeZone.UTC).getMillis(), AppleSchoolManagerInstanceHelper.getInstance().getNextSync(asm).getMillis());
        }
        finally
        {
            // The system clock is restored in finally, so later tests do not see the pinned time.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
