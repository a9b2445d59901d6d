/*
 * Reads, deletes and batch-saves package receipt rows by computer. Spring Data joins batchSave
 * from PackageReceiptRepositoryImpl to this interface through its Impl suffix.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.PackageReceiptEntity;
import com.pelreren.jss.dal.repository.batch.BatchRepository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PackageReceiptRepository extends JpaRepository<PackageReceiptEntity, Integer>,BatchRepository<PackageReceiptEntity> {

    List<PackageReceiptEntity> findAllByComputerIdOrderByPackageNameAsc(Integer computerId);

    /**
     * The first argument is matched against the type ignoring case, and the second is matched as a
     * substring of the package name.
     */
    List<PackageReceiptEntity> findByTypeIgnoreCaseAndPackageNameContaining(String computers, String computer);

    @Transactional
    void deleteByComputerId(Integer computerId);
}
