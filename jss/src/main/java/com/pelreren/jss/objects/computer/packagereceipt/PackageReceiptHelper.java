package com.pelreren.jss.objects.computer.packagereceipt;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.PackageReceiptEntity;
import com.pelreren.jss.dal.repository.PackageReceiptRepository;
import com.pelreren.jss.objects.computer.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PackageReceiptHelper {

    private static Logger jamfLog = Logger.getLogger(PackageReceiptHelper.class);

    @Autowired
    private PackageReceiptToPackageReceiptEntityTransformer objectToEntityTransformer;
    @Autowired
    private PackageReceiptEntityToPackageReceiptTransformer entityToObjectTransformer;
    @Autowired
    private PackageReceiptRepository packageReceiptRepository;

    /**
     * Inserts a package receipt record into the database and copies the generated ID back to the domain object.
     *
     * @param object the domain object
     */
    public void create(PackageReceipt object) {
        // The entity ID is read back after save, so create relies on the repository filling in the
        // generated ID on this same entity instance.
        PackageReceiptEntity entity = objectToEntityTransformer.apply(object);
        packageReceiptRepository.save(entity);
        object.setId(entity.getId());
        logTrace("Inserted Package Receipt %s", object.toString());
    }

    /**
     * Deletes all package receipt records with matching computerId.
     *
     * @param computerId the computer ID
     */
    public void deleteByComputerId(Integer computerId) {
        packageReceiptRepository.deleteByComputerId(computerId);
        logTrace("Deleted all Package Receipts with computerId = %s", computerId);
    }

    /**
     * Retrieves any stored package receipt records for the given computer, determines which (if any) need to be removed or added,
     * then performs the operations accordingly.
     *
     * @param computer The computer object with updated package receipts
     */
    public void updatePackageReceipts(Computer computer) {
        List<PackageReceipt> packageReceiptsInDB = getPackageReceiptsByComputerIdOrderByPackageNameAsc(computer.getID());
        List<PackageReceipt> packageReceiptsInComputerRecord = computer.getPackageReceipts();

        // list all the records that currently exist in the DB but are not part of the computer's latest update
        List<PackageReceipt> needToBeDeletedFromDB = new ArrayList<>(packageReceiptsInDB);
        // removeAll goes by equals, so a receipt counts as unchanged only when its equals matches
        // a stored one; a field that equals ignores is never updated here.
        needToBeDeletedFromDB.removeAll(packageReceiptsInComputerRecord);

        // list all the records that need to be added to the DB to reflect the computer's latest update
        List<PackageReceipt> needToBeAddedToDB = new ArrayList<>(packageReceiptsInComputerRecord);
        // Duplicates in the computer's list are kept, so the same receipt can be inserted more
        // than once.
        needToBeAddedToDB.removeAll(packageReceiptsInDB);

        // delete first, then add
        batchDelete(needToBeDeletedFromDB);
        batchSave(needToBeAddedToDB);
    }

    /**
     * Retrieve the package receipts with the given Computer ID.
     *
     * @param computerId computer ID
     * @return matching package receipt domain objects
     */
    public List<PackageReceipt> getPackageReceiptsByComputerIdOrderByPackageNameAsc(int computerId) {
        List<PackageReceiptEntity> entities = packageReceiptRepository.findAllByComputerIdOrderByPackageNameAsc(computerId);
        // Collections2.transform gives a lazy view; copying it into an ArrayList runs the
        // conversion once and gives callers a list they can change.
        Collection<PackageReceipt> objects = Collections2.transform(entities, entityToObjectTransformer);
        return new ArrayList<>(objects);
    }

    public List<PackageReceipt> getPackageReceiptsByTypeAndPackageName(String type, String name) {
        List<PackageReceiptEntity> entities = packageReceiptRepository.findByTypeIgnoreCaseAndPackageNameContaining(type, name);
        Collection<PackageReceipt> objects = Collections2.transform(entities, entityToObjectTransformer);
        return new ArrayList<>(objects);
    }

    /**
     * Deletes a batch of package receipt records.
     *
     * @param receipts receipts to be deleted
     */
    public void batchDelete(@Nonnull Collection<PackageReceipt> receipts) {
        // Lists.transform is a lazy view over this copy, so every entity is built when the
        // repository walks the list, and again on each later pass.
        List<PackageReceipt> receiptList = Lists.newArrayList(receipts);
        List<PackageReceiptEntity> entities = Lists.transform(receiptList, objectToEntityTransformer);
        packageReceiptRepository.delete(entities);
        // The count is the number of receipts passed in, not the number of rows the database
        // removed.
        logTrace("Deleted %s Package Receipts.", entities.size());
    }

    /**
     * Convenience method to save a collection of domain objects.
     *
     * @param receipts package receipts to create
     */
    public void batchSave(@Nonnull Collection<PackageReceipt> receipts) {
        List<PackageReceipt> receiptList = Lists.newArrayList(receipts);
        List<PackageReceiptEntity> entities = Lists.transform(receiptList, objectToEntityTransformer);
        packageReceiptRepository.batchSave(entities);
        logTrace("Inserted %s Package Receipts.", entities.size());
    }

    /**
     * The message is formatted only when trace logging is on, so disabled trace costs no
     * String.format call.
     */
    private void logTrace(String message, Object... args) {
        if(jamfLog.isTraceEnabled()) {
            jamfLog.trace(String.format(message, args));
        }
    }
}
