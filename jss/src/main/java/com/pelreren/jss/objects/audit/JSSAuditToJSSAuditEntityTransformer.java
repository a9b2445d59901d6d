/*
 * Copies each property of a JSSAudit onto a new JSSAuditEntity as a Guava Function. JSSAuditHelper
 * uses it for single saves and, through Collections2.transform, for batch saves. A null input
 * returns null.
 */
package com.pelreren.jss.objects.audit;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JSSAuditEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JSSAuditToJSSAuditEntityTransformer implements Function<JSSAudit, JSSAuditEntity> {
    @Override
    @Nullable
    public JSSAuditEntity apply(JSSAudit jssAudit) {
        if (jssAudit == null) {
            return null;
        }

        final JSSAuditEntity jssAuditEntity = new JSSAuditEntity();

        final Integer id = jssAudit.getID();
        // An ID of -1 is stored as null, and any other ID is stored unchanged; for example, 42
        // stays 42.
        jssAuditEntity.setId(id == -1 ? null : id);
        jssAuditEntity.setPrimaryObjectTypeId(jssAudit.getPrimaryObjectTypeID());
        jssAuditEntity.setPrimaryObjectId(jssAudit.getPrimaryObjectID());
        jssAuditEntity.setChildObjectTypeId(jssAudit.getChildObjectTypeID());
        jssAuditEntity.setChildObjectId(jssAudit.getChildObjectID());
        jssAuditEntity.setWho(jssAudit.getWho());
        jssAuditEntity.setWhen(jssAudit.getWhen());
        jssAuditEntity.setWhat(jssAudit.getWhat());
        // The entity's what holds the XML-like detail string, and whatClassName holds the audited
        // class's simple name.
        jssAuditEntity.setWhatClassName(jssAudit.getAuditWhatClassName());
        jssAuditEntity.setWhere(jssAudit.getWhere());

        return jssAuditEntity;
    }
}
