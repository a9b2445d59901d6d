/*
 * Plain uncached CRUD access to LPS server settings.
 */
package com.pelreren.jss.dal.repository;

import com.pelreren.jss.dal.entity.LpsServerSettingsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LpsServerSettingsRepository extends JpaRepository<LpsServerSettingsEntity, Integer> {

}
