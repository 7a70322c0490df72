CREATE TABLE IF NOT EXISTS reader_configuration (
	uhf_reader_configuration_id BIGINT PRIMARY KEY,
	ip_address VARCHAR(255),
	port_number INT,
	description VARCHAR(255),
	region_id BIGINT,
	freq_auto_set INT,
	max_number_of_antennas INT,
	reader_mode INT,
	search_mode INT,
	session_number INT,
	min_power INT,
	max_power INT,
	increment_power DOUBLE,
	timeout_period INT,
	reader_start_stop_control INT,
	ldc_empty_field_timeout BIGINT,
	ldc_field_ping_interval BIGINT,
	antenna_hub BOOLEAN,
	username VARCHAR(255),
	password VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS workstation (
	id BIGINT PRIMARY KEY,
	workstation_description VARCHAR(255),
	uhf_reader_configuration_id BIGINT
);

CREATE TABLE IF NOT EXISTS unique_item (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	id_code VARCHAR(255) NOT NULL,
	scan_time_stamp TIMESTAMP,
	container_tag BOOLEAN DEFAULT FALSE,
	workstation_id BIGINT
);

CREATE TABLE IF NOT EXISTS multi_read_scan_batch (
	multi_read_scan_batch_id BIGINT PRIMARY KEY
);
