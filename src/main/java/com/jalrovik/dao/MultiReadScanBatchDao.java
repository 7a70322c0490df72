/*
 * Records batch IDs in the local table multi_read_scan_batch through the JdbcTemplate of
 * LocalDatabaseHandler. An ID is inserted when the server creates a batch and removed once the
 * server deletes it, so the select lists the batches still to delete.
 */
package com.jalrovik.dao;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.entities.MultiReadScanBatchEntity;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The multi-read scan batches created on the application server and not yet deleted there.
 */
@Repository
public class MultiReadScanBatchDao {

	private final JdbcTemplate jdbcTemplate;

	public MultiReadScanBatchDao(LocalDatabaseHandler localDatabaseHandler) {
		jdbcTemplate = localDatabaseHandler.getJdbcTemplate();
	}

	public List<MultiReadScanBatchEntity> getMultiReadScanBatchesEligibleForDeletion() {
		// BeanPropertyRowMapper maps the column multi_read_scan_batch_id to the property
		// multiReadScanBatchId by matching underscores to camel case.
		return jdbcTemplate.query("SELECT multi_read_scan_batch_id FROM multi_read_scan_batch",
				new BeanPropertyRowMapper<>(MultiReadScanBatchEntity.class));
	}

	public void saveMultiReadScanBatch(long multiReadScanBatchId) {
		jdbcTemplate.update("INSERT INTO multi_read_scan_batch (multi_read_scan_batch_id) VALUES (?)",
				multiReadScanBatchId);
	}

	public void deleteMultiReadScanBatch(long multiReadScanBatchId) {
		// An unknown ID deletes no row and raises no error.
		jdbcTemplate.update("DELETE FROM multi_read_scan_batch WHERE multi_read_scan_batch_id = ?",
				multiReadScanBatchId);
	}
}
