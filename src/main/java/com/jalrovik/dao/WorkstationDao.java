/*
 * Lists the locally stored workstations that have a reader configuration, as WorkstationEntity
 * rows.
 */
package com.jalrovik.dao;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.entities.WorkstationEntity;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class WorkstationDao {

	private final JdbcTemplate jdbcTemplate;

	public WorkstationDao(LocalDatabaseHandler localDatabaseHandler) {
		jdbcTemplate = localDatabaseHandler.getJdbcTemplate();
	}

	/**
	 * @return the workstations whose reader configuration is stored locally
	 */
	public List<WorkstationEntity> findWorkstationsForStoredReaders() {
		// The inner join drops workstations with no matching reader_configuration row and repeats
		// a workstation once per extra match; workstation_description fills
		// workstationDescription.
		return jdbcTemplate.query("SELECT w.id, w.workstation_description FROM workstation w"
				+ " JOIN reader_configuration r ON r.uhf_reader_configuration_id = w.uhf_reader_configuration_id",
				new BeanPropertyRowMapper<>(WorkstationEntity.class));
	}
}
