package com.jalrovik.uhf;

import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.RestWebClient;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Once the application is ready, starts the offline-scan processor and keeps the application
 * server session: a login while not connected, a token refresh while connected, at a fixed delay.
 * Each successful login turns offline-scan processing on.
 */
@Component
public class UhfConcentratorManager {

	@Autowired
	private RestWebClient restWebClient;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private LocalDatabaseHandler localDatabaseHandler;

	/**
	 * Lazy, because the processor autowires this manager.
	 */
	@Lazy
	@Autowired
	private LocalItemsProcessorRunnable localItemsProcessorRunnable;

	/**
	 * Prefix that the UHF tag filter puts before the ID codes; empty for none.
	 */
	@Value("${abs.uhf-tag-filter-prefix:}")
	private String uhfTagFilterPrefix;

	/**
	 * In seconds.
	 */
	@Value("${abs.connection-check-delay}")
	private long connectionCheckDelay;

	private ScheduledExecutorService connectionChecker;
	private Thread localItemsProcessorThread;
	private volatile boolean connected;

	private LoggingHandler logger = new LoggingHandler(getClass());

	@EventListener(ApplicationReadyEvent.class)
	public void start() {
		localItemsProcessorThread = new Thread(localItemsProcessorRunnable, "LocalItemsProcessor");
		localItemsProcessorThread.start();
		connectionChecker = Executors.newSingleThreadScheduledExecutor();
		connectionChecker.scheduleWithFixedDelay(this::checkConnection, 0, connectionCheckDelay, TimeUnit.SECONDS);
	}

	private void checkConnection() {
		if (connected) {
			restWebClient.refreshToken();
			return;
		}
		connected = restWebClient.testConnectionAndDetails(authenticationService.getUsername(),
				authenticationService.getPassword(), false);
		if (!connected) {
			logger.warn("Login to application server failed, next attempt in {} seconds",
					String.valueOf(connectionCheckDelay));
			return;
		}
		logger.info("Logged in to application server as {}", authenticationService.getUsername());
		synchronized (localDatabaseHandler) {
			localItemsProcessorRunnable.setShouldProcessItems(true);
			localDatabaseHandler.notifyAll();
		}
	}

	@PreDestroy
	public void stop() throws InterruptedException {
		if (connectionChecker == null) {
			return;
		}
		connectionChecker.shutdownNow();
		connectionChecker.awaitTermination(connectionCheckDelay, TimeUnit.SECONDS);
		localItemsProcessorRunnable.setShouldStop(true);
		// Processing that is under way ends before the logout, so that it doesn't log in again.
		localItemsProcessorThread.join(TimeUnit.SECONDS.toMillis(connectionCheckDelay));
		if (connected) {
			restWebClient.logout();
			connected = false;
		}
	}

	/**
	 * @return the batch to ask the application server for, for the scans of the workstation
	 */
	public MultiReadScanBatchDTO createMultiReadScanBatch(WorkstationEntity workstation) {
		MultiReadScanBatchDTO multiReadScanBatch = new MultiReadScanBatchDTO();
		multiReadScanBatch.setWorkstationId(workstation.getId());
		return multiReadScanBatch;
	}

	/**
	 * Strips the UHF tag filter prefix from the ID codes that begin with it.
	 */
	public void handleUHFTagFilterPrefix(Set<UniqueItemDTO> uniqueItems) {
		if (uhfTagFilterPrefix.isEmpty()) {
			return;
		}
		for (UniqueItemDTO uniqueItem : uniqueItems) {
			if (uniqueItem.getIdCode() != null && uniqueItem.getIdCode().startsWith(uhfTagFilterPrefix)) {
				uniqueItem.setIdCode(uniqueItem.getIdCode().substring(uhfTagFilterPrefix.length()));
			}
		}
	}
}
