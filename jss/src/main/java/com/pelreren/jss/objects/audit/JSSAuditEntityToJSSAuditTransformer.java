/*
 * A Guava Function, registered as a Spring component, that copies every field of a JSSAuditEntity
 * onto a new JSSAudit; a null entity gives null.
 */
package com.pelreren.jss.objects.audit;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JSSAuditEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JSSAuditEntityToJSSAuditTransformer implements Function<JSSAuditEntity, JSSAudit> {

    @Nullable
    @Override
    public JSSAudit apply(JSSAuditEntity jssAuditEntity) {
        if (jssAuditEntity == null) {
            return null;
        }

        JSSAudit jssAudit = new JSSAudit();

        Integer id = jssAuditEntity.getId();
        // A null entity id is skipped, which leaves the audit's default id of 0.
        if (id != null) {
            jssAudit.setID(id);
        }

        jssAudit.setPrimaryObjectTypeID(jssAuditEntity.getPrimaryObjectTypeId());
        jssAudit.setPrimaryObjectID((jssAuditEntity.getPrimaryObjectId()));
        jssAudit.setChildObjectTypeID(jssAuditEntity.getChildObjectTypeId());
        jssAudit.setChildObjectID(jssAuditEntity.getChildObjectId());
        jssAudit.setWho(jssAuditEntity.getWho());
        jssAudit.setWhen(jssAuditEntity.getWhen());
        jssAudit.setWhat(jssAuditEntity.getWhat());
        // The entity's whatClassName becomes auditWhatClassName, which getHumanReadableDescription
        // reads.
        jssAudit.setAuditWhatClassName(jssAuditEntity.getWhatClassName());
        jssAudit.setWhere(jssAuditEntity.getWhere());

        return jssAudit;
    }
}
