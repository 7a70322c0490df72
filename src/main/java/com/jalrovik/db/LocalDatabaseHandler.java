package com.jalrovik.db;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The local database of offline scans. Its instance is also the lock the offline-scan processor
 * waits on until processing is turned on.
 */
@Component
public class LocalDatabaseHandler {

	private final JdbcTemplate jdbcTemplate;

	public LocalDatabaseHandler(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}
}
