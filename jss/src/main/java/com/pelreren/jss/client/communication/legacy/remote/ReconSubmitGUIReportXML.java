/*
 * Handles a legacy browser inventory submission: it authenticates the caller, requires the "Add
 * Hardware" privilege, loads the computer the request identifies, copies recognised request
 * parameters onto its location, purchasing, peripheral and extension attribute data, saves it, and
 * writes a small XML reply holding the computer ID. All the work happens in process, which returns
 * false with nothing changed when authentication, the privilege check or the computer lookup
 * fails. Peripherals arrive as numbered parameter groups: first the ones to add or update, then
 * the ones to detach, each read up to the first missing index. Parse problems in those groups are
 * stored in the session attribute lastError instead of being thrown. The private getValue
 * overloads turn date strings into Date objects and build DOM elements on the document that
 * process creates, so they rely on xmldoc being assigned first.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.spring.SpringBridge;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Recon submission via browser.
 */
@Deprecated
public class ReconSubmitGUIReportXML extends Action {

    /**
     * Shared by every instance of this action.
     */
    private static final Logger jamfLog = Logger.getLogger(ReconSubmitGUIReportXML.class);
    /**
     * Shared static pattern for every date parameter. getValue(String) parses with a clone of it,
     * so concurrent requests never share one SimpleDateFormat's parsing state.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Scratch fields for the element-building getValue overloads. Each call overwrites them, so
     * they only hold the most recently built element and text node.
     */
    private Element value;
    /**
     * Stays null until process builds the response, and the element-building getValue overloads
     * dereference it.
     */
    private Document xmldoc = null;
    /**
     * Text node that pairs with value and is replaced on every element build.
     */
    private Node n = null;

    /**
     * Returns true only after the computer has been saved. The controller then calls success, and
     * a false return leads it to call failWhale instead.
     */
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        // authenticate account for privileges
        Account user = null;
        try {
            // A failed login with bad parameters is only logged. user stays null, and the check
            // below then ends the request.
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }

        // Both a missing account and an account without the "Add Hardware" legacy privilege return
        // false before anything is read or saved.
        if(user == null || !user.isLegacyPrivileged("Add Hardware")){
            return false;
        }
        // The session carries lastError messages from the peripheral parsing and the computerID
        // attribute set near the end.
        HttpSession session = request.getSession();
        // Never reassigned, so every path that gets past the early returns yields true.
        boolean b = true;

        // retrieve computer from request
        Computer computer = null;
        // The lightweight shell is kept after the detailed lookup because its ID and name become
        // the parent fields of each submitted peripheral.
        ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);
        if (computerShell != null) {
            computer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
        }

        // Covers both an unmatched request and a shell whose detailed record cannot be loaded.
        if (computer == null) {
            return false;
        }
        // update computer from the request

        // If the user is logged in as enrollment then we'll add the computer's privilege group
        if (user.getPrivilegeLevel() == Account.PrivilegeLevelType.Enrollment) {
            // An enrollment-level account gets the computer's privilege group added before the
            // peripheral saves and the computer update that take this account.
            user.addPrivilege(new Privilege( computer.getPrivilegeUpdate( ) ) );
        }

        // Every field here uses the same rule: an absent parameter keeps the stored value, and a
        // present but empty parameter overwrites it with an empty string.
        if (request.getParameter("reportedIP") != null) {
            computer.setReportedIpAddress(request.getParameter("reportedIP"));
        }
        // part of the computer object
        if (request.getParameter("assetTag") != null) {
            computer.setAssetTag(request.getParameter("assetTag"));
        }
        if (request.getParameter("barCode1") != null) {
            computer.setBarCode1(request.getParameter("barCode1"));
        }
        if (request.getParameter("barCode2") != null) {
            computer.setBarCode2(request.getParameter("barCode2"));
        }

        // Location edits below go through the object the computer returns here, and the same
        // object is read again by the user update after the extension attributes.
        LocationInformation location = computer.getLocationInformation();
        if (request.getParameter("endUsername") != null) {
            location.setUsername(request.getParameter("endUsername"));
        }
        if (request.getParameter("realname") != null) {
            location.setRealname(request.getParameter("realname"));
        }
        if (request.getParameter("phone") != null) {
            location.setPhone(request.getParameter("phone"));
        }
        if (request.getParameter("email") != null) {
            location.setEmail(request.getParameter("email"));
        }
        if (request.getParameter("position") != null) {
            location.setPosition(request.getParameter("position"));
        }
        // "None" and names that match no department leave the current department unchanged, so a
        // blank choice never clears it.
        if ((request.getParameter("department") != null) && !(request.getParameter("department").equals("None"))) {
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            Department department = departmentHelper.getDepartmentByName(request.getParameter("department"));
            if (department != null) {
                location.setDepartment(department);
            }
        }
        // Uses the same rule as department: "None" or an unknown building name leaves the building
        // as it was.
        if ((request.getParameter("building") != null) && !(request.getParameter("building").equals("None"))) {
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            Building building = buildingHelper.getBuildingByName(request.getParameter("building"));
            if (building != null) {
                location.setBuilding(building);
            }
        }
        if (request.getParameter("room") != null) {
            location.setRoom(request.getParameter("room"));
        }

        if (request.getParameter("ldapServerID") != null) {
            // This parse is not guarded. A non-numeric value throws out of process before any
            // save, and the controller's catch writes the error into the response.
            location.setLDAPServerID(Integer.parseInt(request.getParameter("ldapServerID")));
        }
        if (request.getParameter("userID") != null) {
            location.setUid(request.getParameter("userID"));
        }

        // purchasing information
        PurchasingInformation pi = computer.getPurchasingInformation();
        // Sets the same purchasing field as osAppleCareID further down. When both parameters are
        // sent, the later one is the value kept.
        if (request.getParameter("appleCareID") != null) {
            pi.setAppleCareID(request.getParameter("appleCareID"));
        }
        if (request.getParameter("leaseDate") != null) {
            // Dates are read as yyyy-MM-dd by getValue. Text that does not parse becomes the
            // current time instead of failing the request.
            pi.setLeaseDate(this.getValue(request.getParameter("leaseDate")));
        }
        if (request.getParameter("isLeased") != null) {
            // Only the exact, case-sensitive string "true" sets leased. Any other present value,
            // such as "yes" or "TRUE", sets it to false.
            if (request.getParameter("isLeased").equals("true")) {
                pi.setLeased(true);
            } else {
                pi.setLeased(false);
            }
        }

        // Uses the same exact "true" rule as isLeased.
        if (request.getParameter("isPurchased") != null) {
            if (request.getParameter("isPurchased").equals("true")) {
                pi.setPurchased(true);
            } else {
                pi.setPurchased(false);
            }
        }
        if (request.getParameter("poDate") != null) {
            pi.setPoDate(this.getValue(request.getParameter("poDate")));
        }
        if (request.getParameter("poNumber") != null) {
            pi.setPoNumber(request.getParameter("poNumber"));
        }
        if (request.getParameter("vendor") != null) {
            pi.setVendor(request.getParameter("vendor"));
        }
        if (request.getParameter("warrantyDate") != null) {
            pi.setWarrantyDate(this.getValue(request.getParameter("warrantyDate")));
        }
        // Applied after appleCareID, so this value replaces it when both are present.
        if (request.getParameter("osAppleCareID") != null) {
            pi.setAppleCareID(request.getParameter("osAppleCareID"));
        }
        if (request.getParameter("osAppleCareIDExpires") != null) {
            // not sure what this is yet...
        }
        // Stored as the raw string, without any numeric parsing.
        if (request.getParameter("price") != null) {
            pi.setPurchasePrice(request.getParameter("price"));
        }
        if (request.getParameter("lifeExpectancy") != null) {
            // A non-numeric life expectancy such as "five" is stored as 0. Unlike the peripheral
            // version below, no lastError is set here.
            try {
                pi.setLifeExpectancy(Integer.parseInt(request.getParameter("lifeExpectancy")));
            } catch (Exception e) {
                pi.setLifeExpectancy(0);
            }
        }

        if (request.getParameter("purchasingAccount") != null) {
            pi.setPurchasingAccount(request.getParameter("purchasingAccount"));
        }
        if (request.getParameter("purchasingContact") != null) {
            pi.setPurchasingContact(request.getParameter("purchasingContact"));
        }

        // peripherals added in this request

        int cnt = 0;
        // Parameter prefix for the current peripheral group. The loop reads peripheral0ID,
        // peripheral1ID and so on, and stops at the first index with no ID. If peripheral0ID and
        // peripheral2ID are sent, only group 0 is handled.
        String periph = "peripheral0";
        // Keyed by peripheral ID, so a submitted peripheral replaces the looked-up one with the
        // same ID, and the map's values become the computer's new peripheral list.
        Map<Integer, Peripheral> periphMap = new HashMap<Integer, Peripheral>();

        // retrieve all peripherals at this step so we don't have to do it in
        // every iteration
        computer.setPeripherals(ComputerHelper.lookupPeripherals(computer.getLocationID()));

        // Seeds the map with the existing peripherals, so ones not mentioned in the request stay
        // attached when the list is rebuilt.
        for (Peripheral per : computer.getPeripherals()) {
            periphMap.put(per.getID(), per);
        }

        try {
            // Any exception inside this loop skips the remaining groups and the list rebuild, and
            // leaves only a lastError message.
            while (request.getParameter(periph + "ID") != null) {
                Peripheral p = new Peripheral();
                // pi now points at this peripheral's purchasing data. The computer's purchasing
                // fields are not touched after this point.
                pi = p.getPurchasingInformation();

                try {
                    // A missing or non-numeric ID becomes -1. Several such groups share the key -1
                    // in periphMap, so only the last of them stays in the rebuilt list.
                    p.setID(Integer.parseInt(request.getParameter(periph + "ID")));
                } catch (Exception e) {
                    p.setID(-1);
                }

                if (request.getParameter(periph + "type") != null) {
                    p.setType(request.getParameter(periph + "type"));
                }

                if (request.getParameter(periph + "field0") != null) {
                    p.setField_0(request.getParameter(periph + "field0"));
                }

                if (request.getParameter(periph + "field1") != null) {
                    p.setField_1(request.getParameter(periph + "field1"));
                }

                if (request.getParameter(periph + "field2") != null) {
                    p.setField_2(request.getParameter(periph + "field2"));
                }

                if (request.getParameter(periph + "field3") != null) {
                    p.setField_3(request.getParameter(periph + "field3"));
                }

                if (request.getParameter(periph + "field4") != null) {
                    p.setField_4(request.getParameter(periph + "field4"));
                }

                if (request.getParameter(periph + "field5") != null) {
                    p.setField_5(request.getParameter(periph + "field5"));
                }

                if (request.getParameter(periph + "field6") != null) {
                    p.setField_6(request.getParameter(periph + "field6"));
                }

                if (request.getParameter(periph + "barCode1") != null) {
                    p.setBarCode1(request.getParameter(periph + "barCode1"));
                }

                if (request.getParameter(periph + "barCode2") != null) {
                    p.setBarCode2(request.getParameter(periph + "barCode2"));
                }

                if (request.getParameter(periph + "appleCareID") != null) {
                    pi.setAppleCareID(request.getParameter(periph + "appleCareID"));
                }

                if (request.getParameter(periph + "lease") != null) {
                    pi.setLeaseDate(this.getValue(request.getParameter(periph + "lease")));
                }

                if (request.getParameter(periph + "poDate") != null) {
                    pi.setPoDate(this.getValue(request.getParameter(periph + "poDate")));
                }

                if (request.getParameter(periph + "poNumber") != null) {
                    pi.setPoNumber(request.getParameter(periph + "poNumber"));
                }

                if (request.getParameter(periph + "warranty") != null) {
                    pi.setWarrantyDate(this.getValue(request.getParameter(periph + "warranty")));
                }

                if (request.getParameter(periph + "vendor") != null) {
                    pi.setVendor(request.getParameter(periph + "vendor"));
                }

                if (request.getParameter(periph + "price") != null) {
                    pi.setPurchasePrice(request.getParameter(periph + "price"));
                }

                // On a bad number the peripheral keeps 0 and the loop continues, but the message
                // is recorded in the session for the caller to see.
                if (request.getParameter(periph + "lifeExpectancy") != null) {
                    try {
                        pi.setLifeExpectancy(Integer.parseInt(request.getParameter(periph + "lifeExpectancy")));
                    } catch (Exception e) {
                        pi.setLifeExpectancy(0);
                        session.setAttribute("lastError", "Error parsing life expectancy: " + e.toString());
                    }
                }

                if (request.getParameter(periph + "purchasingAccount") != null) {
                    pi.setPurchasingAccount(request.getParameter(periph + "purchasingAccount"));
                }
                if (request.getParameter(periph + "purchasingContact") != null) {
                    pi.setPurchasingContact(request.getParameter(periph + "purchasingContact"));
                }

                // Only the exact string "true" marks the peripheral as purchased.
                if (request.getParameter(periph + "purchased") != null) {
                    if (request.getParameter(periph + "purchased").equals("true")) {
                        pi.setPurchased(true);
                    } else {
                        pi.setPurchased(false);
                    }
                }

                // Links the peripheral to the computer through the shell found at the start.
                p.setParentComputerID(computerShell.getID());
                p.setParentComputerName(computerShell.getName());
                // Saved under the authenticated account before it enters the map. A failing save
                // jumps to the catch below, so the computer's list is not rebuilt.
                p.save(user);

                periphMap.put(p.getID(), p);
                cnt++;
                // Advances to the next numbered group. For example, after peripheral0 is handled
                // cnt is 1 and the next key tested is peripheral1ID.
                periph = "peripheral" + Integer.toString(cnt);
            }

            // The list is cleared and refilled from periphMap, so its order follows the HashMap
            // rather than the order of submission.
            computer.getPeripherals().clear();

            for (Peripheral tempPeriph : periphMap.values()) {
                computer.getPeripherals().add(tempPeriph);
            }

        } catch (Exception e) {
            // Groups handled before the failure were already saved, but the computer's list keeps
            // the looked-up peripherals.
            session.setAttribute("lastError", "Error parsing peripheral: " + e.toString());
        }

        // peripherals removed in this request
        cnt = 0;
        // Second numbered series for peripherals to detach. It uses the same stop-at-first-gap
        // rule with keys removedPeripheral0ID, removedPeripheral1ID and so on.
        periph = "removedPeripheral0";
        List<Peripheral> removedPeripherals = new ArrayList<Peripheral>();
        try {
            while (request.getParameter(periph + "ID") != null) {
                Peripheral p = new com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral();
                // Every field is parsed onto a fresh object. The object is never saved here; it
                // only serves for the removal steps below.
                pi = p.getPurchasingInformation();

                try {
                    // Uses the same -1 fallback as the added peripherals when the ID is missing or
                    // not a number.
                    p.setID(Integer.parseInt(request.getParameter(periph + "ID")));
                } catch (Exception e) {
                    p.setID(-1);
                }
                if (request.getParameter(periph + "type") != null) {
                    p.setType(request.getParameter(periph + "type"));
                }
                if (request.getParameter(periph + "field0") != null) {
                    p.setField_0(request.getParameter(periph + "field0"));
                }
                if (request.getParameter(periph + "field1") != null) {
                    p.setField_1(request.getParameter(periph + "field1"));
                }
                if (request.getParameter(periph + "field2") != null) {
                    p.setField_2(request.getParameter(periph + "field2"));
                }
                if (request.getParameter(periph + "field3") != null) {
                    p.setField_3(request.getParameter(periph + "field3"));
                }
                if (request.getParameter(periph + "field4") != null) {
                    p.setField_4(request.getParameter(periph + "field4"));
                }
                if (request.getParameter(periph + "field5") != null) {
                    p.setField_5(request.getParameter(periph + "field5"));
                }
                if (request.getParameter(periph + "field6") != null) {
                    p.setField_6(request.getParameter(periph + "field6"));
                }

                if (request.getParameter(periph + "barCode1") != null) {
                    p.setBarCode1(request.getParameter(periph + "barCode1"));
                }
                if (request.getParameter(periph + "barCode2") != null) {
                    p.setBarCode2(request.getParameter(periph + "barCode2"));
                }

                if (request.getParameter(periph + "appleCareID") != null) {
                    pi.setAppleCareID(request.getParameter(periph + "appleCareID"));
                }
                if (request.getParameter(periph + "lease") != null) {
                    pi.setLeaseDate(this.getValue(request.getParameter(periph + "lease")));
                }
                if (request.getParameter(periph + "poDate") != null) {
                    pi.setPoDate(this.getValue(request.getParameter(periph + "poDate")));
                }
                if (request.getParameter(periph + "poNumber") != null) {
                    pi.setPoNumber(request.getParameter(periph + "poNumber"));
                }
                if (request.getParameter(periph + "warranty") != null) {
                    pi.setWarrantyDate(this.getValue(request.getParameter(periph + "warranty")));
                }
                if (request.getParameter(periph + "vendor") != null) {
                    pi.setVendor(request.getParameter(periph + "vendor"));
                }
                if (request.getParameter(periph + "price") != null) {
                    pi.setPurchasePrice(request.getParameter(periph + "price"));
                }
                if (request.getParameter(periph + "lifeExpectancy") != null) {
                    try {
                        pi.setLifeExpectancy(Integer.parseInt(request.getParameter(periph + "lifeExpectancy")));
                    } catch (Exception e) {
                        pi.setLifeExpectancy(0);
                    }
                }
                if (request.getParameter(periph + "purchasingAccount") != null) {
                    pi.setPurchasingAccount(request.getParameter(periph + "purchasingAccount"));
                }
                if (request.getParameter(periph + "purchasingContact") != null) {
                    pi.setPurchasingContact(request.getParameter(periph + "purchasingContact"));
                }
                if (request.getParameter(periph + "purchased") != null) {
                    if (request.getParameter(periph + "purchased").equals("true")) {
                        pi.setPurchased(true);
                    } else {
                        pi.setPurchased(false);
                    }
                }

                // Location is cleared and the user link updated with a null user for each removed
                // peripheral as it is read. A later failure does not undo the earlier ones.
                removedPeripherals.add(p);
                LocationInformationHelper.clearLocation(p, false);
                // TODO actual user
                UserHelper.updateUserForObject(p, null);

                cnt++;
                periph = "removedPeripheral" + Integer.toString(cnt);
            }

            // drop the removed peripherals from this computer
            if (!removedPeripherals.isEmpty()) {
                // Runs once after all groups are read, and only when at least one group was
                // present. refresh is called only in that case too.
                computer.getPeripherals().removeAll(removedPeripherals);
                new PeripheralHelper().refresh();
            }
        } catch (Exception e) {
            // This is the only peripheral failure that is also logged. The session message names
            // group 0 whatever group actually failed.
            jamfLog.debug("Error preparing recon submit gui report response.", e);
            session.setAttribute("lastError", "Error parsing removed Peripheral0: " + e.toString());
        }

        // Extension Attributes from GUI
        for (ComputerExtensionAttribute cea : computer.getExtensionAttributes()) {
            // Each attribute reads its own parameter built from its ID. For an attribute with ID 7
            // the key is "ea7", and an absent key leaves that value unchanged.
            if (request.getParameter("ea" + cea.getID()) != null) {
                cea.setValueOnClient(request.getParameter("ea" + cea.getID()));
            }
        }

        // Stored as a decimal string, for example "42" for computer ID 42.
        session.setAttribute("computerID", Integer.toString(computer.getID()));


        // When the location's user cannot be applied, the user fields are reset from the user
        // already tied to the computer. With no such user they become empty strings and the LDAP
        // server ID becomes -1.
        if (!UserHelper.updateUserForObjectWithLocation(computer, computer.getLocationInformation(), user)) {

            User u = UserHelper.getUserForObject(computer);

            computer.getLocationInformation().setUsername(u == null? "": u.getUsername());
            computer.getLocationInformation().setRealname(u == null? "": u.getRealname());
            computer.getLocationInformation().setEmail(u == null? "": u.getEmail());
            computer.getLocationInformation().setPhone(u == null? "": u.getPhone());
            computer.getLocationInformation().setPosition(u == null? "": u.getPosition());
            computer.getLocationInformation().setLDAPServerID(u == null? -1: u.getLdapServerId());
        }

        // The computer is saved before the reply is built, so a failure while writing XML does not
        // undo the update.
        new ComputerHelper().update(computer, user);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();

            // Recreated on every call. The element-building getValue overloads below require this
            // assignment first.
            xmldoc = impl.createDocument(null, "jamfServlet", null);
            Element root = xmldoc.getDocumentElement();
            root.setAttribute("version", Versions.getJAMFBinaryVersion());
            root.setAttribute("server", Versions.getJssVersion());

            // Only the computer ID is returned, as a single text child of the root element.
            root.appendChild(this.getValue("computer_id", Integer.toString(computer.getID())));

            DOMSource domSource = new DOMSource(xmldoc);
            // The serialized document goes into the stream the controller already wrote its
            // opening wrapper and epoch to, and the controller appends its closing tag afterwards.
            OutputStream os = response.getOutputStream();
            StreamResult streamResult = new StreamResult(os);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // The parameter only has to be present; any value, even an empty one, turns
            // indentation on.
            if (request.getParameter("humanReadable") != null) {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                try {
                    tf.setAttribute("indent-number", 4);
                } catch (Exception e) {
                    // indent-number is optional; ignore if unsupported
                }

            } else {
                serializer.setOutputProperty(OutputKeys.INDENT, "no");
            }

            serializer.transform(domSource, streamResult);

        } catch (Exception e) {
            // Serialization errors are only logged. process still returns true because the
            // computer was already saved.
            jamfLog.error("Error creating recon GUI response", e);
        }

        return b;
    }

    /**
     * Parses yyyy-MM-dd with a clone of the shared format. Any text that fails to parse is logged
     * and replaced by the current time.
     */
    private Date getValue(String value) {
        try {
            return ((DateFormat) dateFormat.clone()).parse(value);
        } catch (ParseException e) {
            jamfLog.error("Error parsing date from GUI computer inventory", e);
            return new Date();
        }
    }

    /**
     * Converts the int to its decimal text, so 5 becomes the text "5" inside an element named lab.
     */
    private Element getValue(String lab, int i) {
        return this.getValue(lab, Integer.toString(i));
    }

    /**
     * Writes "Yes" for true and "No" for false.
     */
    private Element getValue(String lab, boolean val) {
        return this.getValue(lab, val ? "Yes" : "No");
    }

    /**
     * Calls toString on val, so a null Long throws NullPointerException instead of producing an
     * empty element.
     */
    private Element getValue(String lab, Long val) {
        return this.getValue(lab, val.toString());
    }

    /**
     * Null text becomes an empty element. The element has no namespace, and the caller must append
     * it because this method only creates it on xmldoc.
     */
    private Element getValue(String lab, String val) {
        if (val == null) {
            val = "";
        }
        this.value = this.xmldoc.createElementNS(null, lab);
        this.n = this.xmldoc.createTextNode(val);
        this.value.appendChild(this.n);
        return this.value;
    }

    /**
     * Adds nothing to the stream, because process already wrote the whole reply.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out) {
        // Writing all the output to the response in process
        return true;
    }

    /**
     * Writes nothing on failure, so a rejected login or an unknown computer gets only the
     * controller's wrapper and epoch.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        return true;
    }
}
