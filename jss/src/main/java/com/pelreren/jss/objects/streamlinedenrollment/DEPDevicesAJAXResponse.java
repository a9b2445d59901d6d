/*
 * Builds the rows of a device table for a DeviceEnrollmentProgramInstance, optionally narrowed to
 * one prestage, and writes them through the owning HTMLResponse. process waits for the instance
 * inventory and loads the devices. It then fetches links to matching computers and mobile devices
 * in two batch queries and gathers every mobile device and computer prestage. Next it builds one
 * JSON row per device on the ThreadPool; the workers only read the fields set beforehand and add
 * to a Vector, and a latch holds process until every task has counted down. The rows are then
 * sorted by their checkbox column and written.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InternalAJAXResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestageHelper;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.Selector;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class DEPDevicesAJAXResponse implements InternalAJAXResponse {

    private static final Logger jamfLog = Logger.getLogger(DEPDevicesAJAXResponse.class);
    
    public static final String ACCOUNT_DEVICES = "ACCOUNT_DEVICES";

    private HTMLResponse<? extends CRUDObject> response;
    private DeviceEnrollmentProgramInstance instance;
    private DeviceEnrollmentPrestage prestage;
    private List<DeviceEnrollmentProgramDevice> devices;
    /**
     * Serial numbers already scoped to the prestage. This is set only when a prestage is given and
     * is read only by getCheckboxForDevice, which returns early when there is no prestage.
     */
    private Collection<String> scopedDeviceSerialNumbers;
    private List<DeviceEnrollmentPrestage> prestages;
    private Map<String, JssDeviceLink> jssDevices = null;

    public DEPDevicesAJAXResponse(HTMLResponse<? extends CRUDObject> response, DeviceEnrollmentProgramInstance instance) {
        this(response, instance, null);
    }

    public DEPDevicesAJAXResponse(HTMLResponse<? extends CRUDObject> response, DeviceEnrollmentPrestage prestage) {
        this(response, prestage.getDeviceEnrollmentProgramInstance(), prestage);
    }

    /**
     * Both shorter constructors end here. A null instance makes process write an empty table, and
     * a null prestage lists the whole instance without checkboxes.
     */
    public DEPDevicesAJAXResponse(HTMLResponse<? extends CRUDObject> response, DeviceEnrollmentProgramInstance instance, DeviceEnrollmentPrestage prestage) {
        this.instance = instance;
        this.response = response;
        this.prestage = prestage;
    }

    @Override
	public int process() throws IOException {
        // A Vector, because the row tasks on the thread pool add to it concurrently.
        final Vector<JSONArray> deviceResponse = new Vector<>();
        
        if(instance != null) {
            instance.waitForInventory();
            if(prestage != null) {
                devices = DeviceEnrollmentProgramDeviceHelper.getInstanceDevicesForPrestage(instance.getID(), prestage);
                scopedDeviceSerialNumbers = prestage.getDevices();
            } else {
                devices = DeviceEnrollmentProgramDeviceHelper.getDevicesForInstance(instance.getID());
            }
            
            // Collects the serial numbers of all listed devices, so links are looked up in two
            // queries rather than one per device.
            Collection<String> serialNumbers = CollectionUtils.getCollectionFromCollection(devices, DeviceEnrollmentProgramDeviceHelper.serialNumberSelector);
            jssDevices = getAllLinks(serialNumbers);
            
            prestages = new ArrayList<DeviceEnrollmentPrestage>();
            prestages.addAll(MobileDevicePrestageHelper.getPrestages());
            prestages.addAll(ComputerPrestageHelper.getPrestages());

            // Holds one count per device, so await returns once every task has reached its finally
            // block; with no devices the count is zero and await returns at once.
            CountDownLatch latch = new CountDownLatch(devices.size());
            for(final DeviceEnrollmentProgramDevice device : devices) {
                ThreadPool.submit(new PriorityRunnable() {
                    @Override
                    public void run() {
                        try {
                        // Columns in order: type, checkbox, device link, serial, model,
                        // description, asset tag, prestage link, status and assigned date. The
                        // comparator reads index 1, the checkbox.
                        JSONArray array = new JSONArray();
                        array.put(device.getDeviceType().toString());
                        array.put(getCheckboxForDevice(device));
                        array.put(getLinkForSerialNumber(device.getSerialNumber()));
                        array.put(HTMLEncoding.encodeHTML(device.getSerialNumber()));
                        array.put(HTMLEncoding.encodeHTML(device.getModel()));
                        array.put(HTMLEncoding.encodeHTML(device.getDescription()));
                        array.put(HTMLEncoding.encodeHTML(device.getAssetTag()));
                        array.put(getLinkForProfileUUID(device.getProfileUuid()));
                        array.put(getStatus(device));
                        array.put(getSortableDate(device.getDeviceAssignedDate()));
                        deviceResponse.add(array);
                        } finally {
                        // Runs even if something above throws, so await is never left blocked.
                        latch.countDown();
                        }
                    }
                });
            }
            // If the wait is interrupted, it ends there, and only the rows finished by then are
            // sorted and written.
            try {
                latch.await();
            } catch (InterruptedException e1) {
            }
        }

        // Sorts on the checkbox HTML. With a prestage, that HTML begins with the serial number, so
        // "<input id='C02X1'..." sorts before "<input id='F17Y2'...". Without a prestage every
        // cell is "", all rows compare equal, and the stable sort keeps the order in which the
        // tasks finished.
        Collections.sort(deviceResponse, dataTableComparator);
        
        response.writeAOData(deviceResponse);
        return 307;
    }

    
    /**
     * Maps serial numbers to links for the matching computers and mobile devices.
     */
    private Map<String, JssDeviceLink> getAllLinks(Collection<String> serialNumbers) {
        // Sized for one entry per serial number. The computer query runs first and the mobile
        // device query second, so a serial found in both maps to the mobile device link.
        Map<String, JssDeviceLink> results = new HashMap<String, DEPDevicesAJAXResponse.JssDeviceLink>(serialNumbers.size());

        // The serials are encoded and joined into an IN list, which is appended to both statements
        // rather than bound as parameters.
        Collection<String> encodedSerialNumbers = SQLUtils.encodeSql(serialNumbers);
        String inClause = SQLUtils.generateInClause(encodedSerialNumbers);
        String mobileDeviceLink = "mobileDevices.html?id=";
        String computerLink = "computers.html?id=";
        String postfix = "&o=r";

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT computer_id, computer_name, serial_number FROM computers_denormalized WHERE serial_number IN " + inClause;
        // Each query has its own try block: a failure is logged, the map keeps what was read so
        // far, and the next query still runs.
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                // For example, computer_id 42 gives computers.html?id=42&o=r.
                String link = computerLink + rs.getInt("computer_id") + postfix;
                JssDeviceLink jdl = new JssDeviceLink(rs.getString("computer_name"), link);
                results.put(rs.getString("serial_number"), jdl);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "SELECT mobile_device_id, display_name, serial_number FROM mobile_devices_denormalized WHERE serial_number IN " + inClause;
        
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                String link = mobileDeviceLink + rs.getInt("mobile_device_id") + postfix;
                JssDeviceLink jdl = new JssDeviceLink(rs.getString("display_name"), link);
                results.put(rs.getString("serial_number"), jdl);
            }
        } catch (Exception t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return results;
    }

    /**
     * The status text begins with a hidden epoch value. "assigned" shows Assigned with the profile
     * assign time, and "pushed" shows Completed with the push time. Any other status shows
     * Unassigned with epoch 0, giving "<pre class='hidden'>0</pre>Unassigned".
     */
    private String getStatus(DeviceEnrollmentProgramDevice device) {
        String status = device.getProfileStatus();
        String displayStatus;
        GregorianCalendar date;
        if (status.equals("assigned")) {
            displayStatus = "Assigned";
            date = device.getProfileAssignTime();
        } else if (status.equals("pushed")) {
            displayStatus = "Completed";
            date = device.getProfilePushTime();
        } else {
            return getHiddenEpoch(DateUtils.getGCFromEpoch(0L)) + "Unassigned";
        }
        return getHiddenEpoch(date) + displayStatus + " - " + getDisplayDate(date);
    }

    /**
     * Empty when no computer or mobile device shares the serial; otherwise an anchor to its
     * inventory page, with the encoded name as the link text.
     */
    private String getLinkForSerialNumber(String serialNumber) {
        JssDeviceLink link = jssDevices.get(serialNumber);
        if (link != null) {
            return "<a href=\"" + link.getLink() + "\">" + HTMLEncoding.encodeHTML(link.getName()) + "</a>";
        }
        return "";
    }

    private String getLinkForProfileUUID(final String uuid) {
        if (this.prestage != null) {
            // if we are viewing a prestage, the device will be in scope or out of scope 
            // of that one prestage, so no need to display the scope for every device
            // in the prestage.
            return "";
        }
        // Searches the prestages one by one for the one whose profile UUID equals the device's; a
        // device with no matching prestage gets an empty cell.
        DeviceEnrollmentPrestage prestage = CollectionUtils.get(prestages, new Selector<DeviceEnrollmentPrestage>() {
            @Override
            public boolean matches(DeviceEnrollmentPrestage o) {
                return o.getProfileUUID().equals(uuid);
            }
        });
        if (prestage != null) {
            return "<a href=\"" + prestage.getHyperlink() + "\">" + HTMLEncoding.encodeHTML(prestage.getName()) + "</a>";
        }
        return "";
    }

    private String getCheckboxForDevice(DeviceEnrollmentProgramDevice device) {
        if (prestage == null) {
            // if we're not viewing a prestage, we don't want a checkbox
            return "";
        }
        // %1$s is used twice, as the element id and as the argument to deviceAddRemove. For serial
        // ABC123, in scope, on a read request, the result is <input id='ABC123' ...
        // deviceAddRemove(this,"ABC123") checked disabled="disabled" />.
        String checkbox = "<input id='%1$s' class='deviceCheckbox' type='checkbox' onclick='deviceAddRemove(this,\"%1$s\")' %2$s %3$s />";
        String checked = scopedDeviceSerialNumbers.contains(device.getSerialNumber())?"checked":"";
        String disabled = response.isReadRequest()?"disabled=\"disabled\"":"";
        return String.format(checkbox, device.getSerialNumber(), checked, disabled);
    }

    private String getSortableDate(GregorianCalendar date) {
        return getHiddenEpoch(date) + getDisplayDate(date);
    }

    /**
     * Puts the time in milliseconds inside a pre element with class hidden, ahead of the visible
     * text; for example, epoch 0 gives <pre class='hidden'>0</pre>.
     */
    private String getHiddenEpoch(GregorianCalendar date) {
        return "<pre class='hidden'>" + date.getTimeInMillis() + "</pre>";
    }

    private String getDisplayDate(GregorianCalendar date) {
        return response.getDisplayDateTime(date);
    }

    /**
     * Compares index 1 as strings; if either row lacks a string there, it returns -1 whichever
     * order the arguments come in.
     */
    public static final Comparator<JSONArray> dataTableComparator = new Comparator<JSONArray>() {
        @Override
        public int compare(JSONArray o1, JSONArray o2) {
            try {
                String s1 = o1.getString(1);
                String s2 = o2.getString(1);
                return s1.compareTo(s2);
            } catch (Exception e) {
                return -1;
            }
        }
    };
    
    /**
     * Name and href of a matching inventory record, built in getAllLinks and read by
     * getLinkForSerialNumber.
     */
    private static class JssDeviceLink {
        private String name;
        private String link;
        
        public JssDeviceLink(String name, String link) {
            this.name = name;
            this.link = link;
        }
        
        public String getName() {
            return name;
        }
        
        public String getLink() {
            return link;
        }
    }
}
