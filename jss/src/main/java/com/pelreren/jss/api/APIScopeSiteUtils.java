/*
 * Converts API XML describing a site, a location, purchasing data, Self Service settings and a
 * deployment scope into lists of XMLObjectPair, then applies those lists to domain objects. The
 * parse_ methods walk DOM NodeLists and skip text nodes. Leaf elements become (name, trimmed text)
 * pairs, and known container elements become pairs holding nested lists, so each value has the
 * shape that the matching set_ method casts it to. The set_ methods resolve names or IDs through
 * helper lookups and write IDs or objects onto the target. Each returns "" on success or a
 * message, and their loops stop at the first non-empty message. A collection setter clears its
 * target collection before filling it, so a request replaces that part of the scope rather than
 * adding to it.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.ibeacon.IBeaconHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class declares no fields, so instances carry no state between calls. Only getSiteXML and
 * isSiteEnabled are static; every parse_ and set_ method needs an instance, and calls on any two
 * instances behave alike.
 */
public class APIScopeSiteUtils {

    /**
     * Decides whether user may act on o under site rules. The check applies only when site
     * awareness is on and the account lacks full access; in every other case the result is true.
     * Under the check, the object's site must be assigned and its ID must equal the account's
     * current site ID. Example: an object in site 4 with a user whose current site is 4 gives
     * true; a current site of 7, or an object with no assigned site, gives false.
     */
    public static boolean isSiteEnabled(CRUDObject o, Account user) {
        if (SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS) {
            Site site = SiteHelper.getSiteForObject(o);
            // Either failing test denies access, so a restricted account can never reach an object
            // whose site is unassigned, whatever its own current site is.
            if (!site.isAssigned() || user.getCurrentSiteID() != site.getID()) {
                return false;
            }
        }
        return true;
    }

    /****
     * XML Retrieval
     ****/

    public static List<XMLObjectPair> getSiteXML(final Site s) {
        // Builds the id/name pair list for a site element. A null site becomes id -1 with the name
        // "None", the same values that set_site maps back to no site, so this output can be sent
        // back through parse_site and set_site without changing the assignment.
        final List<XMLObjectPair> siteXML = new ArrayList<XMLObjectPair>();
        if (s == null) {
            siteXML.add(new XMLObjectPair("id", -1));
            siteXML.add(new XMLObjectPair("name", "None"));
        } else {
            siteXML.add(new XMLObjectPair("id", s.getID()));
            siteXML.add(new XMLObjectPair("name", s.getName()));
        }
        return siteXML;
    }

    // -------- CRUD OBJECT SITE
    public String set_site(final CRUDObject o, final List<XMLObjectPair> fields) {
        // Applies a site to o from id/name pairs and returns "" or a message. Only the last id and
        // the last name seen are kept, and a non-blank name wins over any id. The names "None" and
        // "No Site Assigned" (any case) and the id "-1" clear the site with -1. Example: [id=3,
        // name=Main] looks up "Main" and ignores 3, while [id=3] looks up ID 3. If both are blank,
        // o is left unchanged and "" is returned.
        String worked = "";
        // id, name
        String id = "";
        String name = "";

        // The loop has no try/catch, so a value that is not a String (a nested list) throws
        // ClassCastException out of this method. parse_site produces only leaf strings.
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                id = (String) fieldValue;
            } else if ("name".equals(fieldName)) {
                name = (String) fieldValue;
            }
        }

        // The name is tested first, so a request carrying both keys is settled by name even when
        // the id points at another site.
        if (StringUtils.isNotBlank(name)) {
            if ("None".equalsIgnoreCase(name) || "No Site Assigned".equalsIgnoreCase(name)) {
                // -1 is the no-site value, the same ID that getSiteXML writes for a null site.
                o.setSiteForEdit(-1);
            } else {
                final Site s = SiteHelper.getSiteByName(name);
                // An unknown name leaves o's current site in place and reports the problem instead
                // of clearing the site.
                if (s == null) {
                    worked = "Problem with site name";
                } else {
                    o.setSiteForEdit(s.getID());
                }
            }
        } else if (StringUtils.isNotBlank(id)) {
            // The sentinel "-1" is compared as a string before any lookup, so it never reaches
            // getSiteByID.
            if ("-1".equals(id)) {
                o.setSiteForEdit(-1);
            } else {
                final Site s = SiteHelper.getSiteByID(id);
                if (s == null) {
                    worked = "Problem with site ID";
                } else {
                    o.setSiteForEdit(s.getID());
                }
            }
        }

        return worked;
    }

    // -------- COMPUTER/MD LOCATION
    public String set_location(final LocationInformation l, final List<XMLObjectPair> fields) {
        // Copies location fields onto l in list order. Plain text fields are set exactly as given,
        // including empty strings, so <phone/> sets the phone to "". Department and building go
        // through name lookups. The loop stops at the first field whose handling leaves a
        // non-empty message; fields before it stay applied and fields after it are not applied. An
        // exception, such as a nested value that is not a String, becomes "Problem with location".
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("username".equals(fieldName)) {
                    l.setUsername((String) fieldValue);
                } else if ("real_name".equals(fieldName)) {
                    l.setRealname((String) fieldValue);
                } else if ("email_address".equals(fieldName)) {
                    l.setEmail((String) fieldValue);
                } else if ("position".equals(fieldName)) {
                    l.setPosition((String) fieldValue);
                } else if ("phone".equals(fieldName)) {
                    l.setPhone((String) fieldValue);
                } else if ("department".equals(fieldName)) {
                    // worked takes the helper's result directly, so after this line "" means the
                    // department was found and set.
                    worked = set_department(l, (String) fieldValue);
                } else if ("building".equals(fieldName)) {
                    worked = set_building(l, (String) fieldValue);
                } else if ("room".equals(fieldName)) {
                    l.setRoom((String) fieldValue);

                }

                // The check runs after every field. The catch below records its message without
                // breaking, so the loop ends once the next field has been handled.
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                // This message replaces any earlier one, and processing goes on to the next field
                // before the check above can stop the loop.
                worked = "Problem with location";
            }
        }


        return worked;
    }

    /**
     * Sets l's department from an exact-name lookup through the Spring-provided DepartmentHelper.
     * A blank value clears it to a new, empty Department, so the location holds an object rather
     * than null. An unknown name keeps the old department and returns a message. Example:
     * "Science" sets that department, "" sets a fresh Department, and "Sciense" returns "Problem
     * with department in location".
     */
    public String set_department(final LocationInformation l, final String fieldValue) {
        String worked = "";
        final DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        // StringUtils.isBlank treats null, "" and whitespace-only text alike, so <department>
        // </department> clears the department too.
        if (StringUtils.isBlank(fieldValue)) {
            l.setDepartment(new Department());
        } else {
            final Department d = departmentHelper.getDepartmentByName(fieldValue);
            if (d != null) {
                l.setDepartment(d);
            } else {
                worked = "Problem with department in location";
            }
        }
        return worked;
    }

    /**
     * Follows the same rules as set_department, but for buildings. A blank value gives a new,
     * empty Building, a known name gives that building, and an unknown name keeps the current
     * building and returns "Problem with building in location". The helper is fetched only when a
     * lookup is actually needed.
     */
    public String set_building(final LocationInformation l, final String fieldValue) {
        String worked = "";
        if (StringUtils.isBlank(fieldValue)) {
            l.setBuilding(new Building());
        } else {
            final BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            final Building b = buildingHelper.getBuildingByName(fieldValue);
            if (b != null) {
                l.setBuilding(b);
            } else {
                worked = "Problem with building in location";
            }
        }
        return worked;
    }

    /**
     * Builds a new LocationInformation that merges li with the stored user who has li's username.
     * Returns null when li is null, its username is blank, or no user has that username. Text
     * fields take li's value when it is non-blank, otherwise the user's. Building, department and
     * room take li's value when it is non-null, then the stored location's, then null. Example:
     * with username jdoe, a blank email and room "", the email comes from the stored user but the
     * room stays "", because only null falls back.
     */
    public LocationInformation update_location_from_existing(final LocationInformation li) {
        final LocationInformation newLi = new LocationInformation();
        if (li == null) {
            return null;
        }
        // The username is the only key for finding the stored user; without one there is nothing
        // to merge from.
        if (StringUtils.isBlank(li.getUsername())) {
            return null;
        }
        final User existing = UserHelper.getUserByUsername(li.getUsername());
        if (existing == null) {
            return null;
        }
        newLi.setUsername(li.getUsername());
        // isNotBlank counts whitespace-only values as missing, so a real name of "  " in li falls
        // back to the stored real name.
        newLi.setRealname(StringUtils.isNotBlank(li.getRealname()) ? li.getRealname() : existing.getRealname());
        newLi.setEmail(StringUtils.isNotBlank(li.getEmail()) ? li.getEmail() : existing.getEmail());
        newLi.setPosition(StringUtils.isNotBlank(li.getPosition()) ? li.getPosition() : existing.getPosition());
        newLi.setPhone(StringUtils.isNotBlank(li.getPhone()) ? li.getPhone() : existing.getPhone());

        // l is null for a stored user without a location. The three branches below then fall
        // through to explicit nulls instead of dereferencing it.
        final LocationInformation l = existing.getLocation();
        final Building b = li.getBuilding();
        // Building and department are tested for null, not emptiness, so an empty Building placed
        // by set_building still overrides the stored one.
        if (b != null) {
            newLi.setBuilding(b);
        } else if (l != null) {
            newLi.setBuilding(l.getBuilding());
        } else {
            newLi.setBuilding(null);
        }

        final Department d = li.getDepartment();
        if (d != null) {
            newLi.setDepartment(d);
        } else if (l != null) {
            newLi.setDepartment(l.getDepartment());
        } else {
            newLi.setDepartment(null);
        }

        final String room = li.getRoom();
        if (room != null) {
            newLi.setRoom(room);
        } else if (l != null) {
            newLi.setRoom(l.getRoom());
        } else {
            newLi.setRoom(null);
        }

        return newLi;
    }

    // ----------- COMPUTER/MD PURCHASING
    public String set_purchasing(final PurchasingInformation p, final List<XMLObjectPair> fields) {
        // Applies purchasing pairs to p in list order and stops at the first message. The PO,
        // warranty and lease dates each accept three spellings: yyyy-MM-dd, a UTC timestamp, and a
        // raw long. All spellings of one date write the same setter, so when two are present the
        // later one in the list wins. Example: [po_date=2020-01-05, po_date_epoch=0] ends with the
        // epoch value. Blank date values are skipped and keep the stored date.
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("is_purchased".equals(fieldName)) {
                    // Any value other than "true" (any case), including blank, sets false rather
                    // than leaving the flag as it was.
                    p.setPurchased("true".equalsIgnoreCase((String) fieldValue));
                } else if ("is_leased".equals(fieldName)) {
                    p.setLeased("true".equalsIgnoreCase((String) fieldValue));
                } else if ("po_number".equals(fieldName)) {
                    p.setPoNumber((String) fieldValue);
                } else if ("vendor".equals(fieldName)) {
                    p.setVendor((String) fieldValue);
                } else if ("applecare_id".equals(fieldName)) {
                    p.setAppleCareID((String) fieldValue);
                } else if ("purchase_price".equals(fieldName)) {
                    p.setPurchasePrice((String) fieldValue);
                } else if ("purchasing_account".equals(fieldName)) {
                    p.setPurchasingAccount((String) fieldValue);
                } else if ("po_date".equals(fieldName)) {
                    // Blank values skip parsing entirely. A parse failure is caught at this level
                    // so the message names the field and its expected format instead of the
                    // generic purchasing message from the outer catch.
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            // APIUtils.getStandardDate turns yyyy-MM-dd text into the value
                            // setPoDate takes; any exception it throws is reported with that
                            // format.
                            p.setPoDate(APIUtils.getStandardDate((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with po_date, use format: yyyy-MM-dd";
                        }
                    }
                } else if ("po_date_utc".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            // The UTC form requires the full pattern with milliseconds and zone,
                            // as quoted in the message, so plain yyyy-MM-dd text fails here.
                            p.setPoDate(APIUtils.getUTCDateTime((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with po_date_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                } else if ("po_date_epoch".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            // The epoch form goes straight to Long.parseLong, so any text that is
                            // not a whole number, such as "12.5" or "2020-01-05", gives the epoch
                            // message.
                            p.setPoDate(Long.parseLong((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with po_date_epoch";
                        }
                    }
                } else if ("warranty_expires".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setWarrantyDate(APIUtils.getStandardDate((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with warranty_expires, use format: yyyy-MM-dd";
                        }
                    }
                } else if ("warranty_expires_utc".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setWarrantyDate(APIUtils.getUTCDateTime((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with warranty_expires_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                } else if ("warranty_expires_epoch".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setWarrantyDate(Long.parseLong((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with warranty_expires_epoch";
                        }
                    }
                } else if ("lease_expires".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setLeaseDate(APIUtils.getStandardDate((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with lease_expires, use format: yyyy-MM-dd";
                        }
                    }
                } else if ("lease_expires_utc".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setLeaseDate(APIUtils.getUTCDateTime((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with lease_expires_utc, use format: yyyy-MM-dd'T'HH:mm:ss'.'SSSZ";
                        }
                    }
                } else if ("lease_expires_epoch".equals(fieldName)) {
                    if (StringUtils.isNotBlank((String) fieldValue)) {
                        try {
                            p.setLeaseDate(Long.parseLong((String) fieldValue));
                        } catch (Exception e) {
                            worked = "Problem with lease_expires_epoch";
                        }
                    }
                } else if ("life_expectancy".equals(fieldName)) {
                    try {
                        // This branch has no blank guard, so an empty element reaches parseInt and
                        // returns the integer message. Example: "36" sets 36, while "" or "3
                        // years" fails.
                        p.setLifeExpectancy(Integer.parseInt((String) fieldValue));
                    } catch (Exception e) {
                        worked = "Life expectency is an integer";
                    }
                } else if ("purchasing_contact".equals(fieldName)) {
                    p.setPurchasingContact((String) fieldValue);
                } else if ("attachments".equals(fieldName)) {
                    // The value must be a nested list. A String here throws ClassCastException,
                    // which the outer catch reports as "Problem with purchasing".
                    worked = set_attachments((List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                // Catches casting and setter failures for a single field. The loop then continues,
                // and the message stops it after the next field.
                worked = "Problem with purchasing";
            }
        }

        return worked;
    }

    /**
     * Walks the attachments container and hands each element named attachment to set_attachment
     * with a new FileAttachment. Elements with any other name are ignored.
     */
    public String set_attachments(final List<XMLObjectPair> fields) {
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                final FileAttachment attachment = new FileAttachment();
                if ("attachment".equals(fieldName)) {
                    set_attachment(attachment, (List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with attachments";
            }
        }

        return worked;
    }

    /**
     * Copies the filename pair onto attachment as its name. Every other field name is ignored.
     */
    public String set_attachment(final FileAttachment attachment, final List<XMLObjectPair> fields) {
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("filename".equals(fieldName)) {
                    attachment.setName((String) fieldValue);
                } else if ("uri".equals(fieldName)) {
                    // can't set it
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with attachment";
            }
        }

        return worked;
    }

    // --------- SELF SERVICE
    public String set_self_service_icon(final SelfServiceObject sso, final List<XMLObjectPair> fields) {
        // Sets sso's icon either from inline base64 data or from an existing icon ID. The loop
        // collects id, data and a name taken from either name or filename, whichever comes later;
        // uri is ignored. Non-blank data takes precedence over id. Example: [id=12, data=<base64>]
        // decodes the data into a new Icon and ignores 12. With neither data nor id the result is
        // "Problem with icon" and sso is untouched.
        String worked = "";
        String id = "", name = "", data = "";

        // Collection only records strings here. No lookup or decoding happens until every field
        // has been seen, so the field order matters only for the name/filename choice.
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    id = (String) fieldValue;
                } else if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                } else if ("filename".equals(fieldName)) {
                    // filename writes the same variable as name, so the later of the two in the
                    // list supplies the icon's name.
                    name = (String) fieldValue;
                } else if ("uri".equals(fieldName)) {
                    // do nothing
                } else if ("data".equals(fieldName)) {
                    data = (String) fieldValue;
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with self_service_icon";
            }
        }

        // A fresh Icon is built up front but is used only on the data path; the ID path replaces
        // it with the stored icon.
        Icon icon = new Icon();
        if (StringUtils.isNotBlank(data)) {
            try {
                // sso.setIcon comes after decoding, so a malformed payload leaves sso's current
                // icon in place and returns the decoding message.
                byte[] bytes = EncodingUtils.base64Decode(data);
                icon.setContents(bytes);
                icon.setName(name);
                sso.setIcon(icon);
            } catch (Exception e) {
                worked = "Problem decoding icon contents";
            }
        } else if (StringUtils.isNotBlank(id)) {
            // A non-numeric id throws NumberFormatException inside this try and is reported as an
            // icon ID problem.
            try {
                int iconID = Integer.parseInt(id);
                icon = IconHelper.getIconByID(iconID);
                sso.setIcon(icon);
            } catch (Exception e) {
                worked = "Problem with icon ID";
            }
        } else {
            // Reached when both data and id are blank, for example when the element held only a
            // uri or filename.
            worked = "Problem with icon";
        }

        return worked;
    }


    // ---------- DEPLOYABLE OBJECT SCOPE
    public String set_scope(final DeployableObject o, final List<XMLObjectPair> fields) {
        // Dispatches each top-level scope pair to its setter in list order and stops at the first
        // message. The all_ flags are true only for "true" in any case; any other value, blank
        // included, turns the flag off. Each list setter replaces its own collection on o. A
        // request that omits computers keeps the old computer targets, while an empty <computers/>
        // element clears them, since it parses to an empty list.
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            // This loop has no try/catch, so a cast failure in any branch propagates to the caller
            // instead of becoming a message.
            if ("all_computers".equals(fieldName)) {
                o.setAllComputers("true".equalsIgnoreCase((String) fieldValue));
            } else if ("all_mobile_devices".equals(fieldName)) {
                o.setAllMobileDevices("true".equalsIgnoreCase((String) fieldValue));
            } else if ("computers".equals(fieldName)) {
                worked = set_deployment_computers(o, (List<XMLObjectPair>) fieldValue);
            } else if ("computer_groups".equals(fieldName)) {
                worked = set_deployment_computer_groups(o, (List<XMLObjectPair>) fieldValue);
            } else if ("mobile_devices".equals(fieldName)) {
                worked = set_deployment_mobile_devices(o, (List<XMLObjectPair>) fieldValue);
            } else if ("mobile_device_groups".equals(fieldName)) {
                worked = set_deployment_mobile_device_groups(o, (List<XMLObjectPair>) fieldValue);
            } else if ("buildings".equals(fieldName)) {
                worked = set_deployment_buildings(o, (List<XMLObjectPair>) fieldValue);
            } else if ("departments".equals(fieldName)) {
                worked = set_deployment_departments(o, (List<XMLObjectPair>) fieldValue);
            } else if ("classes".equals(fieldName)) {
                worked = set_deployment_classes(o, (List<XMLObjectPair>) fieldValue);
            } else if ("all_jss_users".equals(fieldName)) {
                o.setAllUsers("true".equalsIgnoreCase((String) fieldValue));
            } else if ("jss_users".equals(fieldName)) {
                worked = set_deployment_jss_users(o, (List<XMLObjectPair>) fieldValue);
            } else if ("jss_user_groups".equals(fieldName)) {
                worked = set_deployment_jss_user_groups(o, (List<XMLObjectPair>) fieldValue);
            } else if ("limit_to_users".equals(fieldName)) {
                // limit_to_users is the name-string form of user limitations, handled by
                // set_limit_to_users.
                worked = set_limit_to_users(o, (List<XMLObjectPair>) fieldValue);
            } else if ("limitations".equals(fieldName)) {
                // set_limitations' user_groups clears the same getUserGroups collection that
                // limit_to_users' user_groups clears, so when both appear the later one in the
                // list decides the final groups.
                worked = set_limitations(o, (List<XMLObjectPair>) fieldValue);
            } else if ("exclusions".equals(fieldName)) {
                worked = set_exclusions(o, (List<XMLObjectPair>) fieldValue);
            }
            // Every branch assigns worked, so "" from a successful setter also clears any earlier
            // empty state before this check.
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    /**
     * Handles the limit_to_users element. users go to set_limitation_users and user_groups to the
     * name-only group path. The loop stops at the first message, and an exception, such as a
     * String where a list is cast, becomes "Problem with limit_to_users".
     */
    private String set_limit_to_users(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("users".equals(fieldName)) {
                    worked = set_limitation_users(o, (List<XMLObjectPair>) fieldValue);
                } else if ("user_groups".equals(fieldName)) {
                    worked = set_old_limitation_user_groups(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with limit_to_users";
            }
        }

        return worked;
    }

    /**
     * Replaces o's LDAP user-group limitations with groups given by plain name. Each value is a
     * String, as parse_old_user_groups produces from a user_group element's text, not a nested
     * list. The collection is cleared before the loop, so groups added before a failing name stay
     * and those after it are never added.
     */
    private String set_old_limitation_user_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // Clearing first gives replace semantics. Example: an existing list of [A, B] with a
        // request for [C] ends as [C].
        o.getUserGroups().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user_group".equals(fieldName)) {
                    worked = set_old_limitation_user_group(o, (String) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with limit_to_users user groups";
            }
        }

        return worked;
    }

    /**
     * Adds the LDAP group whose name matches groupName exactly. A blank name returns "" with no
     * search, so an empty <user_group/> is skipped without error. A name with no exact match, or
     * with more than one across all servers, gives the matching message.
     */
    private String set_old_limitation_user_group(final DeployableObject o, final String groupName) {
        String worked = "";
        // Returning early avoids an LDAP search for an empty element that parse_old_user_groups
        // turns into "".
        if (StringUtils.isBlank(groupName)) return worked;
        LDAPObject ldapUg = lookupGroup(groupName);
        if (ldapUg == null) {
            worked = "Problem matching limit_to_users user group ";
        } else {
            // The contains check keeps a repeated name from adding the same group twice.
            if (!o.getUserGroups().contains(ldapUg)) {
                o.getUserGroups().add(ldapUg);
            }
        }
        return worked;
    }

    /**
     * Searches every LDAP server for groupName and counts only results whose name equals it
     * exactly, case included. Returns the single exact match, or null when there are none or more
     * than one. Example: results Staff, Staff-Admins and Staff from two servers give two exact
     * matches and null; with only one Staff, that one is returned.
     */
    private LDAPObject lookupGroup( String groupName) {
        LDAPObject ldapUg = null;

        int numMatches = 0;
        // A null or empty result skips the loop, leaving numMatches at 0 and the method returning
        // null.
        List<LDAPObject> matchingGroups = LDAPLookupHelper.searchForGroupInAllServers(groupName, true);
        if (matchingGroups != null && !matchingGroups.isEmpty()) {
            for (final LDAPObject lo : matchingGroups) {
                // The equality test is case-sensitive, so a result named "staff" is not counted
                // for "Staff".
                if (groupName.equals(lo.getName())) {
                    numMatches++;
                    // The first exact match is kept; later ones only raise the count used by the
                    // ambiguity test below.
                    if (ldapUg == null) {
                        ldapUg = lo;
                    }
                }
            }
        }
        // An ambiguous group name matches nothing
        if (numMatches > 1) {
            ldapUg = null;
        }
        return ldapUg;
    }

    /**
     * Replaces o's targeted computer IDs with those resolved from each computer element. The clear
     * happens before any lookup, so a failure partway leaves only the computers resolved so far
     * and returns that failure's message.
     */
    private String set_deployment_computers(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // Example: targets [1, 2] and a request for computers 5 and 9 end as [5, 9]; if 9 is
        // unknown they end as [5] with "Unable to match computer ".
        o.getComputerIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("computer".equals(fieldName)) {
                    worked = set_deployment_computer(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with computers";
            }
        }

        return worked;
    }

    /**
     * Resolves one computer from the first recognised identifier in the order the fields appear
     * (id, name, mac_address, alt_mac_address, serial_number or udid) and adds its ID. Later
     * identifiers are not tried even if the first finds nothing. Example: [name=lab-01, id=5]
     * searches by name only; if no computer has that name the result is "Unable to match computer
     * " even though ID 5 exists.
     */
    private String set_deployment_computer(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // c stays null unless a lookup returns a computer, and the null check after the loop turns
        // that into the no-match message.
        ComputerShell c = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerHelper.getComputerByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerHelper.getComputerByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("alt_mac_address".equals(fieldName)) {
                    // The alternate MAC is searched with the same getComputerByMACAddress lookup
                    // as the primary one.
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    c = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    c = ComputerHelper.getComputerByUDID((String) fieldValue);
                } else {
                    // Unrecognised elements are skipped, so only an identifying field can end the
                    // search.
                    continue;
                }
                // only the first identifying field is used
                break;
            } catch (Exception e) {
                // When a lookup throws, the loop moves on to the next field. If nothing later
                // matches, the no-match message below replaces this one.
                worked = "Problem during computer search " + e;
            }
        }

        // The outcome rests only on whether c was found, not on worked, so a match after an
        // earlier exception is still added.
        if (c == null) {
            worked = "Unable to match computer ";
        } else {
            o.getComputerIDs().add(c.getID());
        }

        return worked;
    }

    /**
     * Replaces o's targeted computer-group IDs one computer_group element at a time. The loop
     * stops at the first group that cannot be resolved and keeps the ones before it.
     */
    private String set_deployment_computer_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getComputerGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("computer_group".equals(fieldName)) {
                    worked = set_deployment_computer_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with computer groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a computer group from whichever of id or name appears first and adds its ID.
     * Example: [id=8] adds group 8, [name=Lab Macs] adds that group's ID, and an element with
     * neither key ends with "Unable to match computer group".
     */
    private String set_deployment_computer_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        ComputerGroup c = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerGroupHelper.getComputerGroupByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerGroupHelper.getComputerGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                // Reached only after an id or name branch, so the first identifying field ends the
                // search whatever it returned.
                break;
            } catch (Exception e) {
                worked = "Problem during computer group search " + e;
            }
        }

        // A null result, whether from no identifying field, an unknown value or a thrown lookup,
        // gives this message and adds nothing.
        if (c == null) {
            worked = "Unable to match computer group";
        } else {
            o.getComputerGroupIDs().add(c.getID());
        }

        return worked;
    }

    /**
     * Replaces o's targeted mobile-device IDs from mobile_device elements. Because the clear comes
     * first, a failing device leaves only those resolved before it.
     */
    private String set_deployment_mobile_devices(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getMobileDeviceIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("mobile_device".equals(fieldName)) {
                    worked = set_deployment_mobile_device(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mobile devices";
            }
        }

        return worked;
    }

    /**
     * Resolves a mobile device through the default MobileDeviceHelper instance by the first of id,
     * name, mac_address, serial_number or udid. This list has no alt_mac_address key, so such an
     * element is skipped like any other unknown field. The ID is added only if it is not already
     * present.
     */
    private String set_deployment_mobile_device(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        MobileDeviceShell md = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during mobile device search " + e;
            }
        }

        if (md == null) {
            worked = "Unable to match mobile device";
        } else {
            // Listing the same device twice, for example by ID and then by serial number in two
            // elements, still yields a single entry.
            if (!o.getMobileDeviceIDs().contains(md.getID())) {
                o.getMobileDeviceIDs().add(md.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's targeted mobile-device-group IDs from mobile_device_group elements and stops at
     * the first one that does not resolve.
     */
    private String set_deployment_mobile_device_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getMobileDeviceGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("mobile_device_group".equals(fieldName)) {
                    worked = set_deployment_mobile_device_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with mobile device groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a mobile device group from the first id or name field and adds its ID if it is not
     * already present. Example: two elements naming the same group leave one ID.
     */
    private String set_deployment_mobile_device_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        MobileDeviceGroup c = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = MobileDeviceGroupHelper.getMobileDeviceGroupByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = MobileDeviceGroupHelper.getMobileDeviceGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during mobile device group search " + e;
            }
        }

        if (c == null) {
            worked = "Unable to match mobile device group";
        } else {
            // Duplicate IDs are filtered here, so the order of distinct groups follows their first
            // appearance in the request.
            if (!o.getMobileDeviceGroupIDs().contains(c.getID())) {
                o.getMobileDeviceGroupIDs().add(c.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's targeted building IDs from building elements. An unresolved building stops the
     * loop and leaves earlier buildings in place.
     */
    private String set_deployment_buildings(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getBuildingIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("building".equals(fieldName)) {
                    worked = set_deployment_building(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with buildings";
            }
        }

        return worked;
    }

    /**
     * Resolves a building by the first id or name field through the Spring-provided BuildingHelper
     * and adds its ID once. Example: [name=North Hall] adds that building's ID; [name=North Hall]
     * repeated in a second element adds nothing more.
     */
    private String set_deployment_building(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        Building b = null;
        // The helper is fetched once, before the loop, because every branch below uses it.
        final BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    b = buildingHelper.getBuildingByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    b = buildingHelper.getBuildingByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during building search " + e;
            }
        }

        if (b == null) {
            worked = "Unable to match building ";
        } else {
            // The contains check skips an ID that an earlier building element already added.
            if (!o.getBuildingIDs().contains(b.getID())) {
                o.getBuildingIDs().add(b.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's targeted department IDs from department elements, clearing first and stopping
     * at the first department that cannot be resolved.
     */
    private String set_deployment_departments(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getDepartmentIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("department".equals(fieldName)) {
                    worked = set_deployment_department(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with departments";
            }
        }

        return worked;
    }

    /**
     * Resolves a department by the first id or name field through the Spring-provided
     * DepartmentHelper and adds its ID if it is not already present. Lookups are exact by name;
     * the helper decides how names compare.
     */
    private String set_deployment_department(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        Department d = null;
        final DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    d = departmentHelper.getDepartmentByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    d = departmentHelper.getDepartmentByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during department search " + e;
            }
        }

        if (d == null) {
            worked = "Unable to match department ";
        } else {
            // Keeps each department ID once even when the request names the same department twice.
            if (!o.getDepartmentIDs().contains(d.getID())) {
                o.getDepartmentIDs().add(d.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's class targets from class elements. The loop stops at the first class that does
     * not resolve, and classes resolved before it stay.
     */
    private String set_deployment_classes(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // Clears the classroom objects and the classroom ID list that set_deployment_class fills.
        o.getClassrooms().clear();
        o.getClassroomIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("class".equals(fieldName)) {
                    worked = set_deployment_class(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with classes";
            }
        }

        return worked;
    }

    /**
     * Resolves a classroom through the ClassroomHelper singleton by the first id or name field and
     * records only its ID, skipping IDs already present.
     */
    private String set_deployment_class(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        Classroom classroom = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    classroom = ClassroomHelper.getInstance().getClassroomByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    classroom = ClassroomHelper.getInstance().getClassroomByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during classroom search " + e;
            }
        }

        if (classroom == null) {
            worked = "Unable to match classroom ";
        } else {
            // Only the ID list is written here, and a classroom appearing twice in the request is
            // recorded once.
            if (!o.getClassroomIDs().contains(classroom.getID())) {
                o.getClassroomIDs().add(classroom.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's targeted JSS user IDs. Both user and jss_user are accepted for an entry,
     * matching parse_jss_users, which emits pairs under either name.
     */
    private String set_deployment_jss_users(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getUserIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                // The two branches call the same resolver, so a request may mix both element names
                // freely.
                if ("user".equals(fieldName)) {
                    worked = set_deployment_jss_user(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_user".equals(fieldName)) {
                    worked = set_deployment_jss_user(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with jss_users";
            }
        }

        return worked;
    }

    /**
     * Resolves a JSS user by the first id or name field and adds the user's ID once. The name key
     * is resolved by username, so it must be the account's username, not a display name.
     */
    private String set_deployment_jss_user(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        User user = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    // The id is passed as text, so the parsing of non-numeric input is left to
                    // UserHelper.
                    user = UserHelper.getUserById((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    // getUserByUsername is the same lookup update_location_from_existing uses to
                    // find the stored user.
                    user = UserHelper.getUserByUsername((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during jss user search " + e;
            }
        }

        if (user == null) {
            worked = "Unable to match jss user ";
        } else {
            if (!o.getUserIDs().contains(user.getID())) {
                o.getUserIDs().add(user.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's targeted JSS user-group IDs, accepting both user_group and jss_user_group
     * element names for the same resolver.
     */
    private String set_deployment_jss_user_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getUserGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user_group".equals(fieldName)) {
                    worked = set_deployment_jss_user_group(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_user_group".equals(fieldName)) {
                    worked = set_deployment_jss_user_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with jss_user_groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a JSS user group by the first id or name field and adds its ID if it is not already
     * present. An element with neither key, or an unknown value, leaves the list as it is and
     * returns the message.
     */
    private String set_deployment_jss_user_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        UserGroup userGroup = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    userGroup = UserGroupHelper.getUserGroupById((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    userGroup = UserGroupHelper.getUserGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during jss user search " + e;
            }
        }

        if (userGroup == null) {
            worked = "Unable to match jss user ";
        } else {
            if (!o.getUserGroupIDs().contains(userGroup.getID())) {
                o.getUserGroupIDs().add(userGroup.getID());
            }
        }

        return worked;
    }

    /**
     * Dispatches the limitations element's four kinds: usernames, LDAP user groups, network
     * segments and iBeacons. Unlike set_scope, this loop catches exceptions and reports them as
     * "Problem with limitations". Each child setter clears its own collection, so kinds missing
     * from the request keep their current limitations.
     */
    private String set_limitations(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("users".equals(fieldName)) {
                    worked = set_limitation_users(o, (List<XMLObjectPair>) fieldValue);
                } else if ("user_groups".equals(fieldName)) {
                    worked = set_limitation_user_groups(o, (List<XMLObjectPair>) fieldValue);
                } else if ("network_segments".equals(fieldName)) {
                    worked = set_limitation_network_segments(o, (List<XMLObjectPair>) fieldValue);
                } else if ("ibeacons".equals(fieldName)) {
                    worked = set_limitation_ibeacons(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with limitations";
            }
        }

        return worked;
    }

    /**
     * Replaces o's username limitations from user elements. Each user element must carry a
     * non-blank name, or the loop stops with that element's message.
     */
    private String set_limitation_users(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // Clearing before the loop means an empty <users/> removes every username limitation.
        o.getUsernames().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user".equals(fieldName)) {
                    worked = set_limitation_user(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with users";
            }
        }

        return worked;
    }

    /**
     * Builds a Username from the element's name field and adds it if it is not already present. A
     * name field always ends the loop, whether it sets u or records a blank-name message. Other
     * fields are skipped while no message is pending; an exception sets one, and the next field of
     * any name then ends the loop. Example: [id=4, name=jdoe] skips id and adds jdoe.
     */
    private String set_limitation_user(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        DeployableObject.Username u = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                // Only name identifies a username limitation; no lookup is made, so any non-blank
                // text is accepted as a username.
                if ("name".equals(fieldName)) {
                    String username = (String) fieldValue;
                    if (StringUtils.isNotBlank(username)) {
                        u = new DeployableObject.Username((String) fieldValue);
                    } else {
                        worked = "Username must be specified";
                    }
                } else if (StringUtils.isBlank(worked)) {
                    // Non-name fields are passed over so that a leading id or other leaf does not
                    // end the search before name is reached.
                    continue;
                }
                // Reached after a name field, or after an unrecognised field while a message is
                // pending.
                break;
            } catch (Exception e) {
                worked = "Problem with user";
            }
        }

        // Any path that leaves u null ends with this message, which replaces the blank-name
        // message set inside the loop.
        if (u == null) {
            worked = "Username must be specified in limitation_user";
        } else {
            // The contains check relies on Username equality to keep the same name from being
            // added twice.
            if (!o.getUsernames().contains(u)) {
                o.addUsername(u);
            }
        }

        return worked;
    }

    /**
     * Replaces o's LDAP user-group limitations from user_group elements. This clears the same
     * collection as set_old_limitation_user_groups, so the two element forms overwrite each other.
     */
    private String set_limitation_user_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getUserGroups().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user_group".equals(fieldName)) {
                    worked = set_limitation_user_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with user groups";
            }
        }

        return worked;
    }

    /**
     * Collects id and name, keeping the last of each, then resolves the group with the
     * two-argument lookupGroup, where id only breaks ties between groups sharing a name. When both
     * are blank no search is made and the matching message is returned. The resolved group is
     * added once.
     */
    private String set_limitation_user_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        LDAPObject ldapUg = null;
        String name = "";
        String id = "";
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                // id and name are read by two separate ifs rather than a chain, so each field is
                // tested against both keys; the outcome is the same since a field has one name.
                if ("id".equals(fieldName)) {
                    id = (String) fieldValue;
                }
                // The last name in the element wins if name appears more than once.
                if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                }
            } catch (Exception e) {
                worked = "Problem with user group limitation";
            }
        }
        // A search runs when either key is non-blank. With only an id, the search is made with a
        // blank name.
        if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(id)) {
            ldapUg = lookupGroup(id, name);
        }

        // A null result covers no match, several matches without a deciding id, and both keys
        // blank.
        if (ldapUg == null) {
            worked = "Problem matching limitation user group ";
        } else {
            if (!o.getUserGroups().contains(ldapUg)) {
                o.getUserGroups().add(ldapUg);
            }
        }

        return worked;
    }

    /**
     * Uses the same exact-name search as the one-argument form, but when more than one result has
     * that name the id chooses, by exact ID, among every search result. Example: two groups named
     * Teachers with IDs "101" and "202": id "202" returns the second, while "-1" or "999" returns
     * null. With a single exact match the id is not consulted, so a wrong id still returns that
     * group.
     */
    private LDAPObject lookupGroup( String id, String groupName) {
        int numMatches = 0;
        LDAPObject ldapUg = null;
        // groupName must not be null, because it is dereferenced in the equality test below; the
        // callers pass "" rather than null.
        List<LDAPObject> matchingGroups = LDAPLookupHelper.searchForGroupInAllServers(groupName, true);
        if (matchingGroups != null && !matchingGroups.isEmpty()) {
            for (final LDAPObject lo : matchingGroups) {
                // Exact-name results are counted exactly as in lookupGroup(String).
                if (groupName.equals(lo.getName())) {
                    numMatches++;
                    if (ldapUg == null) {
                        ldapUg = lo;
                    }
                }
            }
        }
        // If the name matches several groups, only the supplied ID can pick one
        if (numMatches > 1) {
            // The first exact match is dropped once the name proves ambiguous, so only the id can
            // settle it from here.
            ldapUg = null;
            // "-1" means no usable id, so an ambiguous name with that id returns null without
            // scanning.
            if (!"-1".equals(id)) {
                // This loop runs only after numMatches exceeded 1, which needs at least two
                // results, so matchingGroups is non-null here.
                for (final LDAPObject lo : matchingGroups) {
                    // The comparison is exact string equality on the group's ID, and the first
                    // result with that ID is taken.
                    if (lo.getID().equals(id)) {
                        ldapUg = lo;
                        break;
                    }
                }
            }
        }
        return ldapUg;
    }

    /**
     * Replaces o's network-segment limitation IDs from network_segment elements, stopping at the
     * first segment that cannot be resolved.
     */
    private String set_limitation_network_segments(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        // An empty <network_segments/> leaves the list cleared and returns "".
        o.getNetworkSegmentIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("network_segment".equals(fieldName)) {
                    worked = set_limitation_network_segment(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with network_segments";
            }
        }

        return worked;
    }

    /**
     * Replaces o's iBeacon limitation IDs from ibeacon elements, with the same clear-first and
     * stop-at-first-failure rules as network segments.
     */
    private String set_limitation_ibeacons(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getIbeaconIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("ibeacon".equals(fieldName)) {
                    worked = set_limitation_ibeacon(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with ibeacons";
            }
        }

        return worked;
    }

    /**
     * Resolves one network segment from the first id or name field and adds its ID once. Fields of
     * other names are skipped unless an earlier lookup threw; in that case the next field of any
     * name ends the loop. Example: [uri=x, name=Office LAN] skips uri and resolves by name.
     */
    private String set_limitation_network_segment(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        NetworkSegment ns = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    ns = NetworkSegmentHelper.getNetworkSegmentByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    ns = NetworkSegmentHelper.getNetworkSegmentByName((String) fieldValue);
                } else if (StringUtils.isBlank(worked)) {
                    // Skipping only while no message is pending means a thrown lookup ends the
                    // search at the very next field.
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem with network_segment";
            }
        }

        if (ns == null) {
            worked = "Unable to match network segment ";
        } else {
            if (!o.getNetworkSegmentIDs().contains(ns.getID())) {
                o.getNetworkSegmentIDs().add(ns.getID());
            }
        }

        return worked;
    }

    /**
     * Resolves one iBeacon from the first id or name field through the Spring-provided
     * IBeaconHelper and adds its ID if it is not already present. The skip rules for other field
     * names match set_limitation_network_segment.
     */
    private String set_limitation_ibeacon(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        IBeacon beacon = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            // The helper is fetched from the Spring bridge on each pass of the loop, outside the
            // try, so a failure in that call is not turned into a message here.
            final IBeaconHelper iBeaconHelper = SpringBridge.beans().getIBeaconHelper();
            try {
                if ("id".equals(fieldName)) {
                    beacon = iBeaconHelper.getIBeaconByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    beacon = iBeaconHelper.getIBeaconByName((String) fieldValue);
                } else if (StringUtils.isBlank(worked)) {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem with ibeacon";
            }
        }

        if (beacon == null) {
            worked = "Unable to match iBeacon";
        } else {
            if (!o.getIbeaconIDs().contains(beacon.getID())) {
                o.getIbeaconIDs().add(beacon.getID());
            }
        }

        return worked;
    }

    /**
     * Dispatches each exclusion kind to its setter in list order and stops at the first message.
     * The kinds cover set_scope's targets plus usernames, LDAP user groups, network segments and
     * iBeacons. Each setter clears only its own excluded collection, so kinds absent from the
     * request keep their current exclusions. Exceptions become "Problem with exclusions".
     */
    private String set_exclusions(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("computers".equals(fieldName)) {
                    worked = set_exclusion_computers(o, (List<XMLObjectPair>) fieldValue);
                } else if ("computer_groups".equals(fieldName)) {
                    worked = set_exclusion_computer_groups(o, (List<XMLObjectPair>) fieldValue);
                } else if ("mobile_devices".equals(fieldName)) {
                    worked = set_exclusion_mobile_devices(o, (List<XMLObjectPair>) fieldValue);
                } else if ("mobile_device_groups".equals(fieldName)) {
                    worked = set_exclusion_mobile_device_groups(o, (List<XMLObjectPair>) fieldValue);
                } else if ("buildings".equals(fieldName)) {
                    worked = set_exclusion_buildings(o, (List<XMLObjectPair>) fieldValue);
                } else if ("departments".equals(fieldName)) {
                    worked = set_exclusion_departments(o, (List<XMLObjectPair>) fieldValue);
                } else if ("users".equals(fieldName)) {
                    worked = set_exclusion_users(o, (List<XMLObjectPair>) fieldValue);
                } else if ("user_groups".equals(fieldName)) {
                    worked = set_exclusion_user_groups(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_users".equals(fieldName)) {
                    worked = set_exclusion_jss_users(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_user_groups".equals(fieldName)) {
                    worked = set_exclusion_jss_user_groups(o, (List<XMLObjectPair>) fieldValue);
                } else if ("network_segments".equals(fieldName)) {
                    worked = set_exclusion_network_segments(o, (List<XMLObjectPair>) fieldValue);
                } else if ("ibeacons".equals(fieldName)) {
                    worked = set_exclusion_ibeacons(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with exclusions";
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded computer IDs from computer elements. The clear comes first, so a
     * failing computer leaves only those excluded before it.
     */
    private String set_exclusion_computers(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedComputerIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("computer".equals(fieldName)) {
                    worked = set_exclusion_computer(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded computers";
            }
        }

        return worked;
    }

    /**
     * Resolves one computer to exclude, using the same first-identifier rule as
     * set_deployment_computer: the earliest of id, name, mac_address, alt_mac_address,
     * serial_number or udid decides. The ID is added only if it is not already excluded. Example:
     * [serial_number=C02X, udid=...] searches by serial number alone.
     */
    private String set_exclusion_computer(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        ComputerShell c = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerHelper.getComputerByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerHelper.getComputerByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("alt_mac_address".equals(fieldName)) {
                    c = ComputerHelper.getComputerByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    c = ComputerHelper.getComputerBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    c = ComputerHelper.getComputerByUDID((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded computer search " + e;
            }
        }

        if (c == null) {
            worked = "Unable to match excluded computer ";
        } else {
            if (!o.getExcludedComputerIDs().contains(c.getID())) {
                o.getExcludedComputerIDs().add(c.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded computer-group IDs from computer_group elements and stops at the first
     * that does not resolve.
     */
    private String set_exclusion_computer_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedComputerGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("computer_group".equals(fieldName)) {
                    worked = set_exclusion_computer_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded computer groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a computer group to exclude from the first id or name field and adds its ID once.
     * Exclusions are stored apart from the targeted group IDs, so a group may appear in both
     * lists.
     */
    private String set_exclusion_computer_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        ComputerGroup c = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    c = ComputerGroupHelper.getComputerGroupByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    c = ComputerGroupHelper.getComputerGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded computer group search " + e;
            }
        }

        if (c == null) {
            worked = "Unable to match excluded computer group";
        } else {
            if (!o.getExcludedComputerGroupIDs().contains(c.getID())) {
                o.getExcludedComputerGroupIDs().add(c.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded mobile-device IDs from mobile_device elements, with clear-first and
     * stop-at-first-failure rules.
     */
    private String set_exclusion_mobile_devices(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedMobileDeviceIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("mobile_device".equals(fieldName)) {
                    worked = set_exclusion_mobile_device(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded mobile devices";
            }
        }

        return worked;
    }

    /**
     * Resolves a mobile device to exclude from the first of id, name, mac_address, serial_number
     * or udid through the default MobileDeviceHelper instance, and adds its ID once. A thrown
     * lookup moves on to the next field; if nothing matches, the no-match message is returned.
     */
    private String set_exclusion_mobile_device(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        MobileDeviceShell md = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
                } else if ("mac_address".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
                } else if ("serial_number".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
                } else if ("udid".equals(fieldName)) {
                    md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded mobile device search " + e;
            }
        }

        if (md == null) {
            worked = "Unable to match excluded mobile device";
        } else {
            if (!o.getExcludedMobileDeviceIDs().contains(md.getID())) {
                o.getExcludedMobileDeviceIDs().add(md.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded mobile-device-group IDs from mobile_device_group elements.
     */
    private String set_exclusion_mobile_device_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedMobileDeviceGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("mobile_device_group".equals(fieldName)) {
                    worked = set_exclusion_mobile_device_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded mobile device groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a mobile device group to exclude from the first id or name field and adds its ID if
     * it is not already excluded.
     */
    private String set_exclusion_mobile_device_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        MobileDeviceGroup mdg = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded mobile device group search " + e;
            }
        }

        if (mdg == null) {
            worked = "Unable to match excluded mobile device group";
        } else {
            if (!o.getExcludedMobileDeviceGroupIDs().contains(mdg.getID())) {
                o.getExcludedMobileDeviceGroupIDs().add(mdg.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded building IDs from building elements, stopping at the first that cannot
     * be resolved.
     */
    private String set_exclusion_buildings(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedBuildingIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("building".equals(fieldName)) {
                    worked = set_exclusion_building(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded buildings";
            }
        }

        return worked;
    }

    /**
     * Resolves a building to exclude from the first id or name field through BuildingHelper,
     * fetched once before the loop, and adds its ID once.
     */
    private String set_exclusion_building(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        Building b = null;
        final BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    b = buildingHelper.getBuildingByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    b = buildingHelper.getBuildingByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded building search " + e;
            }
        }

        if (b == null) {
            worked = "Unable to match excluded building ";
        } else {
            if (!o.getExcludedBuildingIDs().contains(b.getID())) {
                o.getExcludedBuildingIDs().add(b.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded department IDs from department elements.
     */
    private String set_exclusion_departments(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedDepartmentIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("department".equals(fieldName)) {
                    worked = set_exclusion_department(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded departments";
            }
        }

        return worked;
    }

    /**
     * Resolves a department to exclude from the first id or name field and adds its ID once. The
     * DepartmentHelper is fetched on each pass, outside the try, so a failure in that fetch
     * propagates instead of becoming a message.
     */
    private String set_exclusion_department(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        Department d = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            final DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            try {
                if ("id".equals(fieldName)) {
                    d = departmentHelper.getDepartmentByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    d = departmentHelper.getDepartmentByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during excluded department search " + e;
            }
        }

        if (d == null) {
            worked = "Unable to match excluded department ";
        } else {
            if (!o.getExcludedDepartmentIDs().contains(d.getID())) {
                o.getExcludedDepartmentIDs().add(d.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded usernames from user elements. An empty <users/> clears every username
     * exclusion.
     */
    private String set_exclusion_users(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedUsernames().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user".equals(fieldName)) {
                    worked = set_exclusion_user(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded users";
            }
        }

        return worked;
    }

    /**
     * Builds a Username to exclude from the element's name field, with the same loop rules as
     * set_limitation_user: a name field ends the loop, and other fields are skipped unless a
     * message is pending. A blank or missing name returns "Username must be specified in
     * exclusion_user". The name is stored without any lookup.
     */
    private String set_exclusion_user(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        DeployableObject.Username u = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("name".equals(fieldName)) {
                    String username = (String) fieldValue;
                    if (StringUtils.isNotBlank(username)) {
                        u = new DeployableObject.Username((String) fieldValue);
                    } else {
                        worked = "Username must be specified";
                    }
                } else if (StringUtils.isBlank(worked)) {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem with user";
            }
        }

        if (u == null) {
            worked = "Username must be specified in exclusion_user";
        } else {
            if (!o.getExcludedUsernames().contains(u)) {
                o.addExcludedUsername(u);
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded LDAP user groups. Both user_group and group are accepted as element
     * names for the same resolver.
     */
    private String set_exclusion_user_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedUserGroups().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user_group".equals(fieldName)) {
                    // The group key reaches the same resolver as user_group and must also carry a
                    // nested id/name list.
                    worked = set_exclusion_user_group(o, (List<XMLObjectPair>) fieldValue);
                } else if ("group".equals(fieldName)) {
                    worked = set_exclusion_user_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded user groups";
            }
        }

        return worked;
    }

    /**
     * Collects the last id and name and resolves the group with the two-argument lookupGroup, so
     * an ambiguous name needs a matching id. The group is added once.
     */
    private String set_exclusion_user_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        LDAPObject ldapUg = null;
        String name = "";
        String id = "";
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    id = (String) fieldValue;
                }
                if ("name".equals(fieldName)) {
                    name = (String) fieldValue;
                }
            } catch (Exception e) {
                worked = "Problem with user group exclusion";
            }
        }
        // Both keys blank skips the search, and the null result gives the message below.
        if (StringUtils.isNotBlank(name) || StringUtils.isNotBlank(id)) {
            ldapUg = lookupGroup(id, name);
        }

        if (ldapUg == null) {
            // The message covers both null outcomes of lookupGroup: no exact match, or several
            // matches the id did not settle.
            worked = "Problem matching exclusion user group. Group not found or group name not unique. ";
        } else {
            if (!o.getExcludedUserGroups().contains(ldapUg)) {
                o.getExcludedUserGroups().add(ldapUg);
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded JSS user IDs, accepting user and jss_user as element names for the
     * same resolver.
     */
    private String set_exclusion_jss_users(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedUserIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user".equals(fieldName)) {
                    worked = set_exclusion_jss_user(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_user".equals(fieldName)) {
                    worked = set_exclusion_jss_user(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with jss_users";
            }
        }

        return worked;
    }

    /**
     * Resolves a JSS user to exclude by id or by username, whichever field comes first, and adds
     * the user's ID once.
     */
    private String set_exclusion_jss_user(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        User user = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    user = UserHelper.getUserById((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    user = UserHelper.getUserByUsername((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during jss user search " + e;
            }
        }

        if (user == null) {
            worked = "Unable to match jss user ";
        } else {
            if (!o.getExcludedUserIDs().contains(user.getID())) {
                o.getExcludedUserIDs().add(user.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded JSS user-group IDs, accepting user_group and jss_user_group as element
     * names.
     */
    private String set_exclusion_jss_user_groups(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedUserGroupIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("user_group".equals(fieldName)) {
                    worked = set_exclusion_jss_user_group(o, (List<XMLObjectPair>) fieldValue);
                } else if ("jss_user_group".equals(fieldName)) {
                    worked = set_exclusion_jss_user_group(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with jss_user_groups";
            }
        }

        return worked;
    }

    /**
     * Resolves a JSS user group to exclude from the first id or name field and adds its ID if it
     * is not already excluded.
     */
    private String set_exclusion_jss_user_group(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        UserGroup userGroup = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    userGroup = UserGroupHelper.getUserGroupById((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    userGroup = UserGroupHelper.getUserGroupByName((String) fieldValue);
                } else {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem during jss user search " + e;
            }
        }

        if (userGroup == null) {
            worked = "Unable to match jss user ";
        } else {
            if (!o.getExcludedUserGroupIDs().contains(userGroup.getID())) {
                o.getExcludedUserGroupIDs().add(userGroup.getID());
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded network-segment IDs from network_segment elements, stopping at the
     * first that cannot be resolved.
     */
    private String set_exclusion_network_segments(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedNetworkSegmentIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("network_segment".equals(fieldName)) {
                    worked = set_exclusion_network_segment(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded network_segments";
            }
        }

        return worked;
    }

    /**
     * Replaces o's excluded iBeacon IDs from ibeacon elements.
     */
    private String set_exclusion_ibeacons(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        o.getExcludedIBeaconIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("ibeacon".equals(fieldName)) {
                    worked = set_exclusion_ibeacon(o, (List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with excluded ibeacons";
            }
        }

        return worked;
    }

    /**
     * Resolves a network segment to exclude from the first id or name field and adds its ID once.
     * Other fields are skipped unless a thrown lookup left a message, in which case the next field
     * ends the loop.
     */
    private String set_exclusion_network_segment(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        NetworkSegment ns = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    ns = NetworkSegmentHelper.getNetworkSegmentByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    ns = NetworkSegmentHelper.getNetworkSegmentByName((String) fieldValue);
                } else if (StringUtils.isBlank(worked)) {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem with excluded network_segment";
            }
        }

        if (ns == null) {
            worked = "Unable to match excluded network segment ";
        } else {
            if (!o.getExcludedNetworkSegmentIDs().contains(ns.getID())) {
                o.getExcludedNetworkSegmentIDs().add(ns.getID());
            }
        }

        return worked;
    }

    /**
     * Resolves an iBeacon to exclude from the first id or name field and adds its ID once.
     */
    private String set_exclusion_ibeacon(final DeployableObject o, final List<XMLObjectPair> fields) {
        String worked = "";

        IBeacon beacon = null;

        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            try {
                // Here the helper is fetched inside the try, so a failure in the fetch becomes
                // "Problem with excluded ibeacon" and the loop carries on.
                final IBeaconHelper iBeaconHelper = SpringBridge.beans().getIBeaconHelper();
                if ("id".equals(fieldName)) {
                    beacon = iBeaconHelper.getIBeaconByID((String) fieldValue);
                } else if ("name".equals(fieldName)) {
                    beacon = iBeaconHelper.getIBeaconByName((String) fieldValue);
                } else if (StringUtils.isBlank(worked)) {
                    continue;
                }
                break;
            } catch (Exception e) {
                worked = "Problem with excluded ibeacon";
            }
        }

        if (beacon == null) {
            worked = "Unable to match excluded iBeacon ";
        } else {
            if (!o.getExcludedIBeaconIDs().contains(beacon.getID())) {
                o.getExcludedIBeaconIDs().add(beacon.getID());
            }
        }

        return worked;
    }

    /****
     * XML Parsing
     ****/

    protected List<XMLObjectPair> parse_location(final NodeList nl) {
        // Flattens the location element's children into (name, text) pairs in document order. An
        // element with no children gives "", one with a single child gives that child's text
        // trimmed, and one with two or more children produces no pair. Example: <room> 101 </room>
        // gives (room, "101"), and <room/> gives (room, "").
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            // Text nodes, such as the whitespace between child elements, are reported under the
            // node name "#text" and are skipped.
            if (!"#text".equals(nodeName)) {
                // An empty element still yields a pair, so set_location applies it. For example,
                // <department/> resets the department through set_department's blank rule.
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    // getFirstChild cannot be null because the length is 1. If that child is
                    // itself an element, as in <a><b>x</b></a> with no whitespace, its whole text
                    // content "x" is used.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    protected List<XMLObjectPair> parse_purchasing(final NodeList nl) {
        // Uses the same leaf-only flattening as parse_location for the purchasing element. Dates
        // and flags arrive as trimmed strings for set_purchasing to parse.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    public List<XMLObjectPair> parse_site(final NodeList nl) {
        // Produces the id and name pairs that set_site reads, using the same leaf rules as
        // parse_location.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    public List<XMLObjectPair> parse_scope(final NodeList nl) {
        // Turns a scope element into pairs. Each known container is parsed with the parser for its
        // item type into a nested list, which the set_ methods later cast with
        // (List<XMLObjectPair>); every other child is treated as a leaf. Example:
        // <computers><computer><id>5</id></computer></computers> becomes (computers, [(computer,
        // [(id, "5")])]).
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                // Container names are matched before the leaf tests, so an empty <computers/>
                // still becomes an empty list rather than "".
                if ("computers".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
                } else if ("computer_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_groups(x)));
                } else if ("mobile_devices".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
                } else if ("mobile_device_additions".equals(nodeName)) {
                    // The additions and deletions containers reuse the plain item parsers, so
                    // their lists have the same shape as computers and mobile_devices.
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
                } else if ("mobile_device_deletions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
                } else if ("computer_additions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
                } else if ("computer_deletions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
                } else if ("mobile_device_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_device_groups(x)));
                } else if ("buildings".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_buildings(x)));
                } else if ("departments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_departments(x)));
                } else if ("classes".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_classes(x)));
                } else if ("jss_users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_users(x)));
                } else if ("jss_user_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user_groups(x)));
                } else if ("limit_to_users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_limit_to_users(x)));
                } else if ("network_limitations".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_network_limitations(x)));
                } else if ("limitations".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_limitations(x)));
                } else if ("exclusions".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_exclusions(x)));
                } else if (x.getLength() == 0) {
                    // Flags such as all_computers fall through to these leaf branches and arrive
                    // as strings for the "true" comparison.
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_limit_to_users(final NodeList nl) {
        // Recurses only into user_groups, turning it into name strings through
        // parse_old_user_groups. Every other child is handled as a leaf.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user_groups".equals(nodeName)) {
                    // The result is a list of (user_group, name) pairs whose values are Strings,
                    // the shape set_old_limitation_user_groups casts.
                    arguments.add(new XMLObjectPair(nodeName, parse_old_user_groups(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_network_limitations(final NodeList nl) {
        // Recurses only into network_segments; every other child of a network limitations element
        // is treated as a leaf.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("network_segments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_network_segments(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_limitations(final NodeList nl) {
        // Recurses into the four kinds that set_limitations dispatches on, giving each a nested
        // list. Any other child becomes a leaf pair.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_users(x)));
                } else if ("user_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_groups(x)));
                } else if ("network_segments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_network_segments(x)));
                } else if ("ibeacons".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_ibeacons(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_exclusions(final NodeList nl) {
        // Recurses into each kind that set_exclusions handles, reusing the same item parsers as
        // the scope targets, so exclusion entries have the same id/name shape as target entries.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("computers".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computers(x)));
                } else if ("computer_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_groups(x)));
                } else if ("mobile_devices".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
                } else if ("mobile_device_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_device_groups(x)));
                } else if ("buildings".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_buildings(x)));
                } else if ("departments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_departments(x)));
                } else if ("users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_users(x)));
                } else if ("user_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_groups(x)));
                } else if ("jss_users".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_users(x)));
                } else if ("jss_user_groups".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user_groups(x)));
                } else if ("network_segments".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_network_segments(x)));
                } else if ("ibeacons".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_ibeacons(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_computers(final NodeList nl) {
        // Each computer element becomes a (computer, list) pair holding its identifier leaves in
        // document order. set_deployment_computer and set_exclusion_computer rely on that order to
        // pick the first identifier.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("computer".equals(nodeName)) {
                    // Only elements named computer are recursed into; any other child of the
                    // container is kept as a leaf and ignored by the setters.
                    arguments.add(new XMLObjectPair(nodeName, parse_computer(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_computer(final NodeList nl) {
        // Example: <computer><name>lab-01</name><id>5</id></computer> yields [(name, "lab-01"),
        // (id, "5")] in that order, so the name is the identifier used.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_computer_groups(final NodeList nl) {
        // Each computer_group child becomes a nested list of its id and name leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("computer_group".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_computer_group(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_computer_group(final NodeList nl) {
        // Flattens one computer group's leaves. An element with nested children is dropped, so
        // only id and name text reach the resolver.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_mobile_devices(final NodeList nl) {
        // Each mobile_device child becomes a nested list of identifier leaves in document order.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("mobile_device".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_device(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_mobile_device(final NodeList nl) {
        // Flattens one mobile device's leaves. Example:
        // <mobile_device><udid>ABC</udid></mobile_device> yields [(udid, "ABC")].
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_mobile_device_groups(final NodeList nl) {
        // Each mobile_device_group child becomes a nested list of its leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("mobile_device_group".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_mobile_device_group(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_mobile_device_group(final NodeList nl) {
        // Flattens one mobile device group's id and name leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_buildings(final NodeList nl) {
        // Each building child becomes a nested list of its leaves for set_deployment_building or
        // set_exclusion_building.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("building".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_building(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_building(final NodeList nl) {
        // Flattens one building's leaves. An empty <name/> gives (name, ""), which the building
        // lookup then has to resolve.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_departments(final NodeList nl) {
        // Each department child becomes a nested list of its leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("department".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_department(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_department(final NodeList nl) {
        // Flattens one department's id and name leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_classes(final NodeList nl) {
        // Each class child becomes a nested list of its leaves for set_deployment_class.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("class".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_class(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_class(final NodeList nl) {
        // Flattens one class's id and name leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_jss_users(final NodeList nl) {
        // Accepts both user and jss_user item names and keeps the name given, so the setters can
        // match on either.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user".equals(nodeName)) {
                    // Both item names share one leaf parser, so their nested lists have the same
                    // shape.
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user(x)));
                } else if ("jss_user".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_jss_user(final NodeList nl) {
        // Flattens one JSS user's id and name leaves; name holds the username used for lookup.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_jss_user_groups(final NodeList nl) {
        // Accepts both user_group and jss_user_group item names, each parsed into a nested list of
        // leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user_group".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user_group(x)));
                } else if ("jss_user_group".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_jss_user_group(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_jss_user_group(final NodeList nl) {
        // Flattens one JSS user group's id and name leaves.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_users(final NodeList nl) {
        // Each user child of a limitations or exclusions users element becomes a nested list whose
        // name leaf carries the username.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_user(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_user(final NodeList nl) {
        // Flattens one user entry's leaves. Example: <user><name>jdoe</name></user> yields [(name,
        // "jdoe")].
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_old_user_groups(final NodeList nl) {
        // Each user_group element becomes a pair whose value is its trimmed text rather than a
        // list, which is the String that set_old_limitation_user_groups casts. Example:
        // <user_group>Staff</user_group> gives (user_group, "Staff").
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user_group".equals(nodeName)) {
                    // An empty <user_group/> has no first child, so the null test yields "", which
                    // set_old_limitation_user_group then skips.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild() == null ? "" : n.getFirstChild().getTextContent().trim()));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_user_groups(final NodeList nl) {
        // Each user_group child becomes a nested list of id and name leaves for the two-argument
        // LDAP group lookup.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("user_group".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_user_group(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_user_group(final NodeList nl) {
        // Flattens one LDAP user group entry. Both id and name are kept so an ambiguous name can
        // be settled by id.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_network_segments(final NodeList nl) {
        // Each network_segment child becomes a nested list through the shared segment/iBeacon leaf
        // parser.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("network_segment".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_network_segment(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_ibeacons(final NodeList nl) {
        // Each ibeacon child becomes a nested list through the shared segment/iBeacon leaf parser.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("ibeacon".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_ibeacon(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_network_segment_or_ibeacon(final NodeList nl) {
        // Shared leaf parser for a single network segment or iBeacon element. The setters for both
        // read only id and name, so one parser serves both.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    private List<XMLObjectPair> parse_network_segment(final NodeList nl) {
        // Delegates to the shared parser, since a segment entry has the same leaf shape as an
        // iBeacon entry.
        return parse_network_segment_or_ibeacon(nl);
    }

    private List<XMLObjectPair> parse_ibeacon(final NodeList nl) {
        // Delegates to the shared parser for the same reason as parse_network_segment.
        return parse_network_segment_or_ibeacon(nl);
    }

    public List<XMLObjectPair> parse_self_service(final NodeList nl) {
        // Recurses into self_service_icon and self_service_categories. Every other Self Service
        // child, such as a flag or description, becomes a leaf pair.
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("self_service_icon".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_self_service_icon(x)));
                } else if ("self_service_categories".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_self_service_categories(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    /**
     * Flattens the icon element into id, name, filename, uri and data leaves as present. Trimming
     * strips the whitespace around a base64 payload before set_self_service_icon decodes it.
     */
    public List<XMLObjectPair> parse_self_service_icon(final NodeList nl) {
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    /**
     * Each category child becomes a nested list of its id, name, display_in and feature_in leaves.
     */
    protected List<XMLObjectPair> parse_self_service_categories(final NodeList nl) {
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("category".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_self_service_category(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    /**
     * Flattens one category entry. Example:
     * <category><name>Utilities</name><display_in>true</display_in></category> yields [(name,
     * "Utilities"), (display_in, "true")].
     */
    protected List<XMLObjectPair> parse_self_service_category(final NodeList nl) {
        final List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            final NodeList x = n.getChildNodes();
            final String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    /**
     * Replaces both the display and featured category lists from category elements. Both lists are
     * cleared before the loop, and the loop stops at the first category that cannot be resolved,
     * leaving those before it applied. An empty <self_service_categories/> clears both lists and
     * returns "".
     */
    public String set_self_service_categories(final SelfServiceObject sso, final List<XMLObjectPair> fields) {
        String worked = "";

        // Both lists are cleared together, so a category missing from the request drops out of the
        // featured list as well as the display list.
        sso.getCategoryIDs().clear();
        sso.getFeaturedCategoryIDs().clear();
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            if ("category".equals(fieldName)) {
                worked = set_self_service_category(sso, (List<XMLObjectPair>) fieldValue);
            }
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }

        return worked;
    }

    /**
     * Reads id, name, display_in and feature_in, then resolves the category by id when present,
     * otherwise by name. The ID goes to the display list only when display_in is "true", and to
     * the featured list only when feature_in is "true", in any case. Example: [name=Utilities,
     * display_in=true, feature_in=false] adds the ID to the display list only. A resolved category
     * with neither flag true changes nothing and returns "".
     */
    public String set_self_service_category(final SelfServiceObject sso, final List<XMLObjectPair> fields) {
        String worked = "";

        String id = "", name = "", displayIn = "", featureIn = "";
        Category category = null;
        // An empty category element returns at once without error and adds nothing.
        if (fields.size() == 0) return "";
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                id = (String) fieldValue;
            } else if ("name".equals(fieldName)) {
                name = (String) fieldValue;
            } else if ("display_in".equals(fieldName)) {
                displayIn = (String) fieldValue;
            } else if ("feature_in".equals(fieldName)) {
                featureIn = (String) fieldValue;
            }
        }
        // A non-blank id wins even when it fails to resolve; the name is then not tried, and the
        // category problem is reported.
        if (StringUtils.isNotBlank(id)) {
            category = CategoryHelper.getCategoryByID(id);
        } else if (StringUtils.isNotBlank(name)) {
            category = CategoryHelper.getCategoryByName(name);
        }
        // The two flags are independent, so one category can be displayed, featured, both or
        // neither.
        if (category != null) {
            if ("true".equalsIgnoreCase(displayIn)) {
                sso.getCategoryIDs().add(category.getID());
            }
            if ("true".equalsIgnoreCase(featureIn)) {
                sso.getFeaturedCategoryIDs().add(category.getID());
            }
        } else {
            worked = "Problem with category";
        }

        return worked;
    }

    /**
     * Sets sso's single category from a name. Blank, "Unknown", "None" and "No category assigned"
     * (any case) all set -1. Any other name must match an existing category, or a message is
     * returned and the current category is kept. Example: "Printers" found with ID 6 sets 6, while
     * "printerz" returns "No match found for category printerz".
     */
    public String set_general_category(final SelfServiceObject sso, final String field) {
        String worked = "";
        // The blank case returns straight away with "", the same result as the named no-category
        // values below.
        if (StringUtils.isBlank(field)) {
            sso.setCategoryID(-1);
            return worked;
        } else if ("Unknown".equalsIgnoreCase(field)
                || "None".equalsIgnoreCase(field)
                || "No category assigned".equalsIgnoreCase(field)) {
            // These three names are matched without a lookup, so a real category with one of these
            // names cannot be chosen by name.
            sso.setCategoryID(-1);
        } else {
            Category c = CategoryHelper.getCategoryByName(field);
            if (c != null) {
                sso.setCategoryID(c.getID());
            } else {
                worked = "No match found for category " + field;
            }
        }
        return worked;
    }

    /**
     * List form of the same rule. An empty list sets -1; the id "-1" sets -1 without a lookup; any
     * other id or name is resolved. Fields apply in list order, so [id=6, name=None] ends with -1
     * because the later name overrides the ID. The loop stops at the first value that does not
     * resolve.
     */
    public String set_general_category(final SelfServiceObject sso, final List<XMLObjectPair> fields) {
        String worked = "";
        // An empty category element means no category, not "leave unchanged".
        if (fields.size() == 0) {
            sso.setCategoryID(-1);
            return worked;
        }
        for (final XMLObjectPair field : fields) {
            final String fieldName = field.getFirst();
            final Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                // equals works on the uncast Object, so the sentinel test comes before the String
                // cast that the lookup needs.
                if ("-1".equals(fieldValue)) {
                    sso.setCategoryID(-1);
                } else {
                    Category c = CategoryHelper.getCategoryByID((String) fieldValue);
                    if (c != null) {
                        sso.setCategoryID(c.getID());
                    } else {
                        worked = "No match found for category " + fieldValue;
                    }
                }
            } else if ("name".equals(fieldName)) {
                if ("Unknown".equalsIgnoreCase((String) fieldValue)
                        || "None".equalsIgnoreCase((String) fieldValue)
                        || "No category assigned".equalsIgnoreCase((String) fieldValue)) {
                    sso.setCategoryID(-1);
                } else {
                    Category c = CategoryHelper.getCategoryByName((String) fieldValue);
                    if (c != null) {
                        sso.setCategoryID(c.getID());
                    } else {
                        worked = "No match found for category " + fieldValue;
                    }
                }
            }
            // The check follows each field, so a failed id stops the loop before a later name
            // could supply a category.
            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }

        return worked;
    }

}
