/*
 * Keeps the denormalized building and department names and ids on mobile device rows in step with
 * their source records. It also lists device ids by the building or department of each device's
 * linked location. The update methods are bulk JPQL updates that match rows on the stored id,
 * while the finders join to the location entity and return device ids as integers.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.MobileDevicesDenormalizedEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface MobileDevicesDenormalizedRepository extends JpaRepository<MobileDevicesDenormalizedEntity, Long> {

    /**
     * This is a bulk update that runs in a writable transaction and bypasses the persistence
     * context, so device entities already loaded there keep the old building name.
     */
    @Modifying
    @Transactional
    @Query(value = "update MobileDevicesDenormalizedEntity set building_name = ?1 where building_id = ?2")
    void updateBuildingNameById(String buildingName, int buildingId);

    /**
     * The arguments run name, new id, then old id: with (name, 7, 3), every row that holds
     * building id 3 gets id 7 and the new name.
     */
    @Modifying
    @Transactional
    @Query(value = "update MobileDevicesDenormalizedEntity set building_name = ?1, building_id = ?2 where building_id = ?3")
    void updateBuildingNameAndIdById(String buildingName, int buildingIdNew, int buildingIdOld);

    @Query("SELECT m.mobileDeviceId FROM MobileDevicesDenormalizedEntity m INNER JOIN m.locationEntity l WHERE l.buildingId = ?1")
    List<Integer> findMobileDeviceIdsByLocationEntitysBuildingId(int buildingId);

    @Modifying
    @Transactional
    @Query(value = "update MobileDevicesDenormalizedEntity set department_name = ?1 where department_id = ?2")
    void updateDepartmentNameById(String departmentName, int departmentId);

    /**
     * The argument order matches the building variant, so the new department id comes before the
     * old one it replaces.
     */
    @Modifying
    @Transactional
    @Query(value = "update MobileDevicesDenormalizedEntity set department_name = ?1, department_id = ?2 where department_id = ?3")
    void updateDepartmentNameAndIdById(String departmentName, int departmentIdNew, int departmentIdOld);

    @Query("SELECT m.mobileDeviceId FROM MobileDevicesDenormalizedEntity m INNER JOIN m.locationEntity l WHERE l.departmentId = ?1")
    List<Integer> findMobileDeviceIdsByLocationEntitysDepartmentId(int departmentId);
}
