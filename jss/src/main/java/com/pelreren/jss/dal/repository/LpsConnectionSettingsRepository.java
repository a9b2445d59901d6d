/*
 * Uncached repository for LPS connection settings, with two queries through their server settings'
 * jsamId.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.LpsConnectionSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LpsConnectionSettingsRepository extends JpaRepository<LpsConnectionSettingsEntity, Integer>
{
    /**
     * Returns null when no connection has the given id.
     */
    @Query("SELECT c.lpsServerSettingsEntity.jsamId FROM LpsConnectionSettingsEntity c WHERE c.id = :connectionId")
    Integer lookupJsamIdForLpsConnectionSettings(@Param("connectionId") Integer connectionId);

    /**
     * Returns true if at least one connection's server settings carry the given jsamId, and false
     * when none do.
     */
    @Query("SELECT CASE WHEN COUNT(c) > 0 THEN true ELSE false END FROM LpsConnectionSettingsEntity c WHERE c.lpsServerSettingsEntity.jsamId = :jsamId")
    boolean lpsConnectionsExistForJsam(@Param("jsamId") Integer jsamId);
}
