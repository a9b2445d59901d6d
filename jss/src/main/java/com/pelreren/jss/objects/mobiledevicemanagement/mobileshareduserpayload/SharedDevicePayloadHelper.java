/*
 * Builds per-user payloads for shared mobile devices from the classrooms in which the user is a
 * student. It collects each classroom's payload of the requested type, picks a merger for that
 * type, and folds the collected payloads into a fresh iOS payload instance. needsPayloadForUser
 * runs the same collection step and reports whether any classroom supplies such a payload.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevice.SharedMobileDeviceUser;
import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SharedDevicePayloadHelper {
    private static final Logger jamfLog = Logger.getLogger(SharedMobileDeviceUser.class);

    private SharedDevicePayloadHelper() {
        super();
        // should not be used (utility class)
    }

    public static Payload getMergedPayloadForUser(User user, String payloadType) {
        Payload rootPayload = null;
        try {
            // Created before the merger check, so an unsupported type still performs this lookup
            // before null is returned.
            rootPayload = PayloadTypes.getInstance(payloadType, DeviceType.IOS);

            MobileUserPayloadMerger merger = MobileUserPayloadMergerFactory.getPayloadMergerForType(payloadType);
            if (merger == null) {
                jamfLog.error("Requested to merge invalid profile type: " + payloadType);
                return null;
            }

            List<Payload> payloads = getPayloadsForUser(user, payloadType);
            // With no classroom payloads the merge still runs; a restrictions root is set to a
            // whitelist with nothing added, and a layout root gets one page.
            merger.mergePayloads(rootPayload, payloads);
        } catch (Exception e) {
            jamfLog.error(e);
        }

        return rootPayload;
    }

    public static boolean needsPayloadForUser(User user, String payloadType) {
        List<Payload> payloads = getPayloadsForUser(user, payloadType);

        // True means a merge for this user and type would have at least one source payload.
        return !payloads.isEmpty();
    }

    private static List<Payload> getPayloadsForUser(User user, String payloadType) {
        Set<Integer> classrooms = ClassroomHelper.getInstance().selectClassroomsForStudent(user.getID());
        List<Payload> payloads = new ArrayList<Payload>();

        for (Integer classroomId : classrooms) {
            Classroom classroom = ClassroomHelper.getInstance().getClassroomByID(classroomId.intValue());
            // Classrooms without a payload of this type add nothing. Payload order follows the
            // set's iteration order, which decides page order for layouts.
            Payload classPayload = classroom.getPayloadByType(payloadType);
            if (classPayload != null) {
                payloads.add(classPayload);
            }
        }
        return payloads;
    }

}
