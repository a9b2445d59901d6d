/*
 * Keeps the building and department names and ids copied onto denormalized computer rows in step
 * with their sources, using JPQL bulk updates. It also lists computer ids by the building or
 * department of their location. None of these queries has a cache annotation, and as bulk updates
 * they go straight to the database, leaving both JSSCache and entities already loaded in the
 * persistence context untouched.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.ComputersDenormalizedEntity;

import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for the {@link ComputersDenormalizedEntity}.
 *
 */
@Repository
@CacheConfig(cacheNames = "JSSCache")
public interface ComputersDenormalizedRepository extends JpaRepository<ComputersDenormalizedEntity, Long> {

    @Modifying
    @Transactional
    @Query("update ComputersDenormalizedEntity set building_name = ?1 where building_id = ?2")
    void updateBuildingNameById(String newBuildingName, int buildingId);

    /**
     * Parameters bind by position, so argument order matters: updateBuildingNameAndIdById("HQ", 5,
     * 3) gives every row with building id 3 the name HQ and the id 5.
     */
    @Modifying
    @Transactional
    @Query("update ComputersDenormalizedEntity set building_name = ?1, building_id = ?2 where building_id = ?3")
    void updateBuildingNameAndIdById(String newBuildingName, int newBuildingId, int oldBuildingId);

    /**
     * Filters on the joined location's building id rather than on the computer row's own building
     * column.
     */
    @Query("SELECT c.computerID FROM ComputersDenormalizedEntity c INNER JOIN c.locationEntity l WHERE l.buildingId = ?1")
    List<Integer> findComputerIdsByLocationEntitysBuildingId(int buildingId);

    @Modifying
    @Transactional
    @Query("update ComputersDenormalizedEntity set department_name = ?1 where department_id = ?2")
    void updateDepartmentNameById(String newDepartmentName, int departmentId);

    @Modifying
    @Transactional
    @Query("update ComputersDenormalizedEntity set department_name = ?1, department_id = ?2 where department_id = ?3")
    void updateDepartmentNameAndIdById(String newDepartmentName, int newDepartmentId, int oldDepartmentId);

    @Query("SELECT c.computerID FROM ComputersDenormalizedEntity c INNER JOIN c.locationEntity l WHERE l.departmentId = ?1")
    List<Integer> findComputerIdsByLocationEntitysDepartmentId(int departmentId);

}
