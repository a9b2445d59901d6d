/*
 * Converts AttachmentAssignment objects to and from AttachmentAssignmentEntity rows and saves,
 * deletes and searches them through an injected AttachmentAssignmentRepository. Each write
 * converts the object first. Create and update mark the object not new before converting, so the
 * entity carries that state. Every lookup loads all rows with findAll and filters them in memory
 * by attachment id, object type, object id or a mix, and returns new AttachmentAssignment copies
 * rather than the entities. batchSave converts a whole collection and hands it to the repository
 * in one call.
 */
package com.pelreren.jss.objects.attachmentassignment;

import com.pelreren.jss.dal.entity.AttachmentAssignmentEntity;
import com.pelreren.jss.dal.repository.AttachmentAssignmentRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentAssignmentHelper extends CRUDHelper<AttachmentAssignment> {

    /**
     * Field-injected by Spring, so it is set only on the instance that Spring creates as a bean.
     */
    @Autowired
    private AttachmentAssignmentRepository attachmentAssignmentRepository;

    public AttachmentAssignmentHelper() {
        // Hands the base class a fresh AttachmentAssignment instance.
        super(new AttachmentAssignment());
    }

    @Override
    protected boolean create(AttachmentAssignment attachmentAssignment) {
        // Marking the object first makes convertToAttachmentAssignmentEntity take the
        // notNewAnymore branch for the entity being saved.
        attachmentAssignment.notNewAnymore();
        AttachmentAssignmentEntity attachmentAssignmentEntity = convertToAttachmentAssignmentEntity(attachmentAssignment);
        AttachmentAssignmentEntity savedAttachmentAssignmentEntity = attachmentAssignmentRepository.save(attachmentAssignmentEntity);
        // Copies the id of the entity returned by save back onto the caller's object, so the
        // caller sees the stored id.
        attachmentAssignment.setID(savedAttachmentAssignmentEntity.getId());

        return true;
    }

    @Override
    protected AttachmentAssignment read(int id) {
        return null;
    }

    @Override
    protected boolean update(AttachmentAssignment attachmentAssignment) {
        attachmentAssignment.notNewAnymore();
        AttachmentAssignmentEntity attachmentAssignmentEntity = convertToAttachmentAssignmentEntity(attachmentAssignment);
        attachmentAssignmentRepository.save(attachmentAssignmentEntity);
        return true;
    }

    @Override
    protected boolean delete(AttachmentAssignment attachmentAssignment) {
        // Builds a new entity from the object's id, type and object id and passes that entity to
        // the repository delete.
        AttachmentAssignmentEntity attachmentAssignmentEntity = convertToAttachmentAssignmentEntity(attachmentAssignment);
        attachmentAssignmentRepository.delete(attachmentAssignmentEntity);
        return true;

    }

    /**
     * Goes straight to the protected create, with no Account argument.
     */
    public boolean createWithoutUsername(AttachmentAssignment attachmentAssignment) {
        return create(attachmentAssignment);
    }

    public boolean deleteWithoutUsername(AttachmentAssignment attachmentAssignment) {
        return delete(attachmentAssignment);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

    /**
     * Reads every row and converts each one; an empty repository gives an empty list.
     */
    public List<AttachmentAssignment> getAttachmentAssignments() {
        List<AttachmentAssignment> attachmentAssignmentList = new ArrayList<>();

        Iterable<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            attachmentAssignmentList.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
        }

        return attachmentAssignmentList;
    }

    /**
     * Returns the first row whose id, object id and object type all match, converted, or null when
     * no row matches. The id comparison unboxes the entity's Integer.
     */
    public AttachmentAssignment lookupAttachmentAssignmentByAllIds(int fileAttachmentId, String objectType, int objectId) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            if (attachmentAssignmentEntity.getId() == fileAttachmentId &&
                    attachmentAssignmentEntity.getObjectId() == objectId &&
                    attachmentAssignmentEntity.getObjectType().equals(objectType)) {
                return convertToAttachmentAssignment(attachmentAssignmentEntity);
            }
        }
        return null;
    }

    /**
     * Each row is checked against every id in the collection, so a row is added once per matching
     * copy: ids [5, 5] yield row 5 twice. Results follow the order from findAll, not the order of
     * the collection. An empty collection gives an empty array.
     */
    public AttachmentAssignment[] lookupAttachmentAssignmentsByAttachmentId(Collection<Integer> fileAttachmentIds) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        List<AttachmentAssignment> attachmentAssignments = new ArrayList<>();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {

            for (Integer fileAttachmentId : fileAttachmentIds) {
                if (attachmentAssignmentEntity.getId().equals(fileAttachmentId)) {
                    attachmentAssignments.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
                }
            }

        }

        return attachmentAssignments.toArray(new AttachmentAssignment[]{});

    }

    /**
     * Same scan for a single id, using equals on the boxed entity id.
     */
    public AttachmentAssignment[] lookupAttachmentAssignmentsByAttachmentId(int fileAttachmentId) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        List<AttachmentAssignment> attachmentAssignments = new ArrayList<>();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            if (attachmentAssignmentEntity.getId().equals(fileAttachmentId)) {
                attachmentAssignments.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
            }
        }

        return attachmentAssignments.toArray(new AttachmentAssignment[]{});
    }

    /**
     * Object types match only on exact, case-sensitive String.equals.
     */
    public AttachmentAssignment[] lookupAttachmentAssignmentByObjectType(String objectType) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        List<AttachmentAssignment> attachmentAssignments = new ArrayList<>();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            if (attachmentAssignmentEntity.getObjectType().equals(objectType)) {
                attachmentAssignments.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
            }
        }

        return attachmentAssignments.toArray(new AttachmentAssignment[]{});
    }

    /**
     * Matches on object id alone, so objects of different types that share the id are all
     * returned.
     */
    public AttachmentAssignment[] lookupAttachmentAssignmentsByObjectId(int objectId) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        List<AttachmentAssignment> attachmentAssignments = new ArrayList<>();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            if (attachmentAssignmentEntity.getObjectId().equals(objectId)) {
                attachmentAssignments.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
            }
        }

        return attachmentAssignments.toArray(new AttachmentAssignment[]{});
    }

    public AttachmentAssignment[] lookupAttachmentAssignmentsByObjectIdAndObjectType(int objectId, String objectType) {
        List<AttachmentAssignmentEntity> attachmentAssignmentEntities = attachmentAssignmentRepository.findAll();
        List<AttachmentAssignment> attachmentAssignments = new ArrayList<>();
        for (AttachmentAssignmentEntity attachmentAssignmentEntity : attachmentAssignmentEntities) {
            // Rows whose id is -1 are left out, on top of the object id and type filters.
            if (attachmentAssignmentEntity.getObjectId().equals(objectId) && attachmentAssignmentEntity.getObjectType().equals(objectType) && attachmentAssignmentEntity.getId() != -1) {
                attachmentAssignments.add(convertToAttachmentAssignment(attachmentAssignmentEntity));
            }
        }

        return attachmentAssignments.toArray(new AttachmentAssignment[]{});
    }

    /**
     * Produces a new object whose isNew flag stays at its default of true.
     */
    protected AttachmentAssignment convertToAttachmentAssignment(AttachmentAssignmentEntity attachmentAssignmentEntity) {
        AttachmentAssignment attachmentAssignment = new AttachmentAssignment();
        attachmentAssignment.setID(attachmentAssignmentEntity.getId());
        attachmentAssignment.setObjectType(attachmentAssignmentEntity.getObjectType());
        attachmentAssignment.setObjectId(attachmentAssignmentEntity.getObjectId());
        return attachmentAssignment;
    }

    /**
     * Copies the id, type and object id. notNewAnymore is called on the entity only when the
     * object's isNew is false.
     */
    protected AttachmentAssignmentEntity convertToAttachmentAssignmentEntity(AttachmentAssignment attachmentAssignment) {
        AttachmentAssignmentEntity attachmentAssignmentEntity = new AttachmentAssignmentEntity();
        attachmentAssignmentEntity.setId(attachmentAssignment.getID());
        attachmentAssignmentEntity.setObjectType(attachmentAssignment.getObjectType());
        attachmentAssignmentEntity.setObjectId(attachmentAssignment.getObjectId());
        if (attachmentAssignment.isNew()) {
            attachmentAssignmentEntity.isNew();
        } else {
            attachmentAssignmentEntity.notNewAnymore();
        }
        return attachmentAssignmentEntity;
    }

    /**
     * Fills an array sized to the collection in iteration order, so the list passed on keeps that
     * order; an empty collection sends an empty list. Unlike create and update, this method does
     * not change the objects' isNew flags, so each entity reflects the flag its object already
     * has.
     */
    public void batchSave(@Nonnull Collection<AttachmentAssignment> attachmentAssignments) {
        int numberOfAssignments = attachmentAssignments.size();
        AttachmentAssignmentEntity[] assignmentEntityArray = new AttachmentAssignmentEntity[numberOfAssignments];

        int index = 0;
        for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
            AttachmentAssignmentEntity assignmentEntity = convertToAttachmentAssignmentEntity(attachmentAssignment);
            assignmentEntityArray[index++] = assignmentEntity;
        }
        List<AttachmentAssignmentEntity> assignmentEntities = Arrays.asList(assignmentEntityArray);
        attachmentAssignmentRepository.batchSave(assignmentEntities);
    }
}
