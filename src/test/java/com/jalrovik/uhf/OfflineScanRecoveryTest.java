/*
 * Boots the whole application on an in-memory H2 database while the application server it points
 * to is not yet answering. The test then starts an ApplicationServerStandIn and checks that scans
 * stored offline are uploaded as batches and deleted locally. Going by the assertions, only items
 * whose workstation has a stored reader configuration are sent, with the ABC filter prefix
 * removed. Closing the context must stop the items processor thread and log out.
 */
package com.jalrovik.uhf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.jalrovik.UhfConcentratorApplication;

import java.io.FileReader;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.util.TestSocketUtils;

import standin.ApplicationServerStandIn;

class OfflineScanRecoveryTest {

	@Test
	void uploadsTheOfflineScansOfStoredReadersOnceTheApplicationServerIsUp() throws Exception {
		Properties settings = new Properties();
		settings.load(new FileReader("../../stubs/stand-ins/application-server.properties"));
		// The port is chosen before the application starts, so the application's server URI points
		// to it while nothing answers there yet.
		settings.setProperty("port", String.valueOf(TestSocketUtils.findAvailableTcpPort()));
		ConfigurableApplicationContext context = SpringApplication.run(UhfConcentratorApplication.class,
				"--spring.main.web-application-type=none", "--spring.datasource.url=jdbc:h2:mem:recovery",
				"--abs.application-server-uri=localhost:" + settings.getProperty("port"), "--abs.connection-check-delay=1",
				"--abs.uhf-tag-filter-prefix=ABC", "--abs.sysuser.username=uhfc", "--abs.sysuser.password=uhfc-secret");
		ApplicationServerStandIn standIn = new ApplicationServerStandIn(settings);
		try {
			JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
			jdbcTemplate.update("INSERT INTO reader_configuration (uhf_reader_configuration_id) VALUES (1), (2)");
			// Reader configuration 3 is never inserted, so workstation 12 has no stored reader and
			// ABC04 is expected to stay local.
			jdbcTemplate.update("INSERT INTO workstation VALUES (10, 'Dock 1', 1), (11, 'Dock 2', 2), (12, 'Dock 3', 3)");
			jdbcTemplate.update("INSERT INTO unique_item (id_code, workstation_id) VALUES ('ABC01', 10), ('02', 10),"
					+ " ('ABC03', 11), ('ABC04', 12)");
			// Started only after the rows exist, so the upload happens on recovery and not at
			// boot.
			standIn.start();
			// Two deletions are expected, one batch per workstation: 10 (ABC01 and 02) and 11
			// (ABC03).
			await().atMost(Duration.ofSeconds(15)).until(() -> standIn.requests.stream()
					.filter(request -> request.startsWith("DELETE /multireadscanbatches/") && request.endsWith("200")).count() == 2);
			assertThat(jdbcTemplate.queryForList("SELECT id_code FROM unique_item", String.class)).containsExactly("ABC04");
			assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM multi_read_scan_batch", Integer.class)).isZero();
			// 02 has no ABC prefix and is still sent, unchanged.
			assertThat(standIn.requests).filteredOn(request -> request.startsWith("POST /multireadscanbatches/scanneditems"))
					.hasSize(2).anyMatch(request -> request.contains("\"01\"") && request.contains("\"02\""))
					.anyMatch(request -> request.contains("\"03\"")).noneMatch(request -> request.contains("ABC"));
			// Index 0 is expected to be the login, so index 1 is the first batch creation. Its
			// X-Abs-Session header is compared as exact JSON text, so field order and values
			// matter.
			assertThat(standIn.requests.get(1)).startsWith("POST /multireadscanbatches X-Abs-Session: "
					+ "{\"businessUnitID\":-1,\"languageID\":2,\"workstationID\":-1,\"sysUserID\":7}");
			// Taken before close, so the thread can be checked after the context is gone.
			Thread processor = (Thread) ReflectionTestUtils.getField(context.getBean(UhfConcentratorManager.class),
					"localItemsProcessorThread");
			context.close();
			assertThat(processor.isAlive()).isFalse();
			assertThat(standIn.requests.get(standIn.requests.size() - 1)).startsWith("DELETE /authentication/logout");
		} finally {
			// A second close of an already closed context does nothing. It is here for the case
			// where an assertion fails before the close above.
			context.close();
			standIn.stop();
		}
	}
}
