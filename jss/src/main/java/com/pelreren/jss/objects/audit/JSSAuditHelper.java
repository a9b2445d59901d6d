/*
 * Records audit entries for objects whose class carries Auditable. log rejects nulls, unannotated
 * classes, userless calls when system-user auditing is off, and classes with no Audit-marked
 * fields. It then builds a location string from the request, turns the Audit-marked field values
 * into an XML-like string with createAuditDetail, and fills child and primary object IDs with
 * populateMetadata. Finally it persists through audit.create. Saving and loading go through the
 * two transformer beans around JSSAuditRepository, and delete always refuses.
 */
package com.pelreren.jss.objects.audit;

import com.google.common.collect.Collections2;
import com.pelreren.jss.audit.Audit;
import com.pelreren.jss.audit.AuditChildObjectID;
import com.pelreren.jss.audit.AuditChildObjectType;
import com.pelreren.jss.audit.Auditable;
import com.pelreren.jss.dal.entity.JSSAuditEntity;
import com.pelreren.jss.dal.repository.JSSAuditRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.user.Account;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Persists audit entries. Objects annotated with Auditable are audited by
 * recording who performed the action, when it happened, the values of their
 * fields marked with the Audit annotation as an XML string, and where the
 * action originated.
 */
@Component
public class JSSAuditHelper extends CRUDHelper<JSSAudit> {

    private static Logger jamfLog = Logger.getLogger(JSSAuditHelper.class);

    @Autowired
    private JSSAuditRepository auditRepository;

    @Autowired
    private JSSAuditToJSSAuditEntityTransformer CRUDObjectToEntityTransformer;

    @Autowired
    private JSSAuditEntityToJSSAuditTransformer entityToCRUDObjectTransformer;

    private JSSAuditHelper() {
        super(new JSSAudit());
    }

    @Override
    protected boolean create(JSSAudit audit) {
        // Transforms, saves, then copies the generated entity ID back onto the audit so the caller
        // sees it; an audit ID of -1 reaches the repository as null.
        final JSSAuditEntity auditEntity = CRUDObjectToEntityTransformer
                .apply(audit);
        final JSSAuditEntity createdEntity = auditRepository.save(auditEntity);
        audit.setID(createdEntity.getId());
        return true;
    }

    @Override
    protected JSSAudit read(int id) {
        return entityToCRUDObjectTransformer.
                apply(auditRepository.findOne(id));
    }

    /**
     * Follows the same path as create, including copying the saved ID back onto the audit.
     */
    @Override
    protected boolean update(JSSAudit audit) {
        final JSSAuditEntity auditEntity = CRUDObjectToEntityTransformer
                .apply(audit);
        final JSSAuditEntity savedAuditEntity = auditRepository.save(auditEntity);
        audit.setID(savedAuditEntity.getId());
        return true;
    }

    @Override
    protected boolean delete(JSSAudit object) {
        // Audits cannot be deleted
        return false;
    }

    public void batchSave(@Nonnull Collection<JSSAudit> auditList) {
        // Collections2.transform gives a lazy view, so each audit is converted only as the
        // repository iterates it; saved IDs are not copied back onto the audits, unlike create.
        final Collection<JSSAuditEntity> jssAuditEntities =
                Collections2.transform(auditList, CRUDObjectToEntityTransformer);
        auditRepository.batchSave(jssAuditEntities);
    }

    public List<JSSAudit> lookupAuditHistoryForChildObject(CRUDObject o) {
        // Passes the object's type ID as the child object type and its own ID as the child object
        // ID.
        final List<JSSAuditEntity> jssAuditEntities =
                auditRepository.findByChildObjectTypeIdAndChildObjectIdOrderByWhenDesc(
                        o.getObjectID(), o.getID());
        // Copied into an ArrayList because the transformed view is lazy and would re-run the
        // conversion on each access.
        return new ArrayList<>(Collections2.transform(jssAuditEntities, entityToCRUDObjectTransformer));
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    public void log(HttpServletRequest request, Account user,
                    Object classToAudit, String where) {
        if (classToAudit == null) {
            jamfLog.debug("The classToAudit was null, entry will not be logged");
            return;
        }

        if (classToAudit.getClass().isAnnotationPresent(Auditable.class) == false) {
            jamfLog.debug("The classToAudit doesn't have the Auditable annotation, entry will not be logged");
            return;
        }

        // Don't perform this audit if the user is null and audits of "System (No User)" is disabled
        if (user == null) {
            // The flag is read from the static settings instance in JSSAuditSettingsHelper, so a
            // change is only seen after refresh replaces that instance.
            if (JSSAuditSettingsHelper.getJssAuditSettings().isAuditSystemUser() == false) {
                return;
            }
        }

        // getDeclaredFields returns only fields declared on the runtime class itself, so
        // Audit-marked fields in superclasses are not found. The same array feeds the detail and
        // the metadata steps.
        final Field fields[] = classToAudit.getClass().getDeclaredFields();

        if (hasAuditAnnotation(fields) == false) {
            jamfLog.debug("The class to audit did not contain fields marked with the audit annotation");
            return;
        }


        String whereString = null;

        if (request != null) {
            // For example, servlet path "/a.html", query "id=5" and where "update" give
            // "[/a.html,id=5]:update"; null parts become empty strings, and with no request, where
            // is used as is, even if null.
            whereString = "["
                    + (request.getServletPath() != null ? request.getServletPath() : "")
                    + ","
                    + (request.getQueryString() != null ? request.getQueryString() : "")
                    + "]:" + (where != null ? where : "");
        } else {
            whereString = where;
        }

        // The timing covers only building and saving the entry, not the checks above.
        final long start = System.currentTimeMillis();

        final JSSAudit audit = new JSSAudit(
                user == null ? "System (No User)" : user.getName(), // who
                System.currentTimeMillis(), // when
                this.createAuditDetail(fields, classToAudit),
                whereString
        );
        // Runs after construction because it sets the object type and ID fields on the finished
        // audit.
        this.populateMetadata(fields, classToAudit, audit);
        // Persists through the audit's own create, called with a null account.
        audit.create(null);
        final long end = System.currentTimeMillis();

        jamfLog.debug("Total audit time: " + (end - start) + "ms");
    }

    /**
     * Makes each field accessible as it goes, but stops at the first Audit-marked one, so later
     * fields are left untouched.
     */
    private boolean hasAuditAnnotation(Field[] fields) {
        for (Field f : fields) {
            f.setAccessible(true); // now we can get field values, even private ones
            if (f.isAnnotationPresent(Audit.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the simple class name, then the values of fields marked AuditChildObjectID or
     * AuditChildObjectType. A field carrying both marks is treated only as the ID.
     */
    private void populateMetadata(Field[] fields, Object classToAudit, JSSAudit audit) {
        audit.setAuditWhatClassName(classToAudit.getClass().getSimpleName());
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(classToAudit);
                if (field.isAnnotationPresent(AuditChildObjectID.class)) {
                    // A value that is not an Integer throws ClassCastException. The generic catch
                    // logs it and ends the loop, leaving the remaining fields unread, while the
                    // CRUDObject step below still runs.
                    audit.setChildObjectID((Integer) value);
                } else if (field.isAnnotationPresent(AuditChildObjectType.class)) {
                    audit.setChildObjectTypeID((Integer) value);
                }
            }
        } catch (SecurityException e) {
            jamfLog.error("Field cannot be accessed based on java security", e);
        } catch (IllegalArgumentException e) {
            jamfLog.error("Error getting value from field", e);
        } catch (IllegalAccessException e) {
            jamfLog.error("Error getting value from field", e);
        } catch (Exception e) {
            jamfLog.error("Exception in Audit", e);
        }

        // if it's a CRUDObject, definitely record the primary object type and ID.
        if (classToAudit instanceof CRUDObject) {
            final CRUDObject o = (CRUDObject) classToAudit;
            audit.setPrimaryObjectID(o.getID());
            audit.setPrimaryObjectTypeID(o.getObjectID());
        }
    }

    /**
     * Produces "<canonical.ClassName><field>value</field>...</canonical.ClassName>" for
     * Audit-marked fields only. For example, a class com.x.Foo with name="a" gives
     * "<com.x.Foo><name>a</name></com.x.Foo>". Values are appended with toString and without
     * escaping. If an exception occurs, the partial string is returned without the closing tag.
     */
    private String createAuditDetail(Field[] fields, Object classToAudit) {
        StringBuffer details = new StringBuffer();
        try {
            // Build the name of this class we're auditing
            final String className = classToAudit.getClass().getCanonicalName();
            details.append("<" + className + ">");
            for (Field field : fields) {
                field.setAccessible(true); // now we can get field values, even private ones
                Object value = field.get(classToAudit); // get the value of the field
                if (field.isAnnotationPresent(Audit.class)) {
                    String fieldName = field.getName();
                    if (value != null) {
                        // Uses the value's runtime class, so a nested object with its own
                        // Audit-marked fields is replaced by its recursively built XML.
                        Field[] fieldsOfCurrentField = value.getClass().getDeclaredFields();

                        // see if our subfield has audit annotations
                        if (hasAuditAnnotation(fieldsOfCurrentField)) {
                            // the subfield has audit annotations, so we'll go through and audit these recursively
                            value = createAuditDetail(fieldsOfCurrentField, value);
                        }
                    }

                    // NOTE: This means that every field with the Audit annotation must have a valid java representation of that value
                    // or else the toString() method will fail
                    details.append("<" + fieldName + ">" + value + "</" + fieldName + ">");
                }
            }
            details.append("</" + className + ">");
        } catch (SecurityException e) {
            jamfLog.error("Field cannot be accessed based on java security", e);
        } catch (IllegalArgumentException e) {
            jamfLog.error("Error getting value from field", e);
        } catch (IllegalAccessException e) {
            jamfLog.error("Error getting value from field", e);
        } catch (Exception e) {
            jamfLog.error("Exception in Audit", e);
        }

        return details.toString();
    }

    /**
     * Compares by reference identity, so a subclass of a listed class does not match.
     */
    private static boolean containsClass(Class<?>[] classList, Class<?> clazz) {
        for (int i = 0; i < classList.length; i++) {
            if (clazz == classList[i]) {
                return true;
            }
        }
        return false;
    }


}
