/*
 * Reads and removes the tags stored locally while offline in table unique_item, through the
 * JdbcTemplate of LocalDatabaseHandler.
 */
package com.jalrovik.dao;

import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.entities.UniqueItemEntity;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UniqueItemDao {

	private final JdbcTemplate jdbcTemplate;

	public UniqueItemDao(LocalDatabaseHandler localDatabaseHandler) {
		jdbcTemplate = localDatabaseHandler.getJdbcTemplate();
	}

	public List<UniqueItemEntity> getUniqueItemsToBeProcessed(long workstationId) {
		// Only rows of the given workstation are read; columns map to UniqueItemEntity properties,
		// so id_code fills idCode.
		return jdbcTemplate.query("SELECT id, id_code, scan_time_stamp, container_tag FROM unique_item"
				+ " WHERE workstation_id = ?", new BeanPropertyRowMapper<>(UniqueItemEntity.class), workstationId);
	}

	public int countStoredUniqueItemsInLocalDatabase() {
		// Counts the rows of every workstation, not just one.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM unique_item", Integer.class);
	}

	public void deleteItemCollection(List<UniqueItemEntity> uniqueItems) {
		// Deletes by row ID in one JDBC batch sized to the list, so rows stored after the read
		// stay in the table.
		jdbcTemplate.batchUpdate("DELETE FROM unique_item WHERE id = ?", uniqueItems, uniqueItems.size(),
				(statement, uniqueItem) -> statement.setLong(1, uniqueItem.getId()));
	}
}
