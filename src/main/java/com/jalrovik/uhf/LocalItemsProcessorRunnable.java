/*
 * Runs as a worker loop that uploads items scanned while offline, which are held in the local
 * database, to the server. It then asks the server to delete the scan batches that the local
 * database marks as eligible. Between passes it waits on the localDatabaseHandler monitor until
 * shouldProcessItems or shouldStop is set. setShouldStop sets its flag and calls notifyAll under
 * that monitor. setShouldProcessItems only sets the flag, so a waiting thread sees it after the
 * next notify on that monitor. For each workstation with stored items, one new batch is created,
 * the items are registered in it, and only then are they deleted locally.
 */
package com.jalrovik.uhf;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dao.UniqueItemDao;
import com.jalrovik.dao.WorkstationDao;
import com.jalrovik.db.LocalDatabaseHandler;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.dto.UniqueItemDTO;
import com.jalrovik.entities.MultiReadScanBatchEntity;
import com.jalrovik.entities.UniqueItemEntity;
import com.jalrovik.entities.WorkstationEntity;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.restclient.service.MultiReadScanBatchService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalItemsProcessorRunnable implements Runnable {

    /**
     * Cleared at the start of each processing pass and set again whenever a workstation still had
     * items, so passes repeat until one finds nothing.
     */
    private boolean shouldProcessItems;
    private boolean shouldStop;
    @Autowired
    private UhfConcentratorManager uhfConcentratorManager;
    @Autowired
    private MultiReadScanBatchService multiReadScanBatchService;
    @Autowired
    private LocalDatabaseHandler localDatabaseHandler;
    @Autowired
    private WorkstationDao workstationDao;
    @Autowired
    private UniqueItemDao uniqueItemDao;
    @Autowired
    private MultiReadScanBatchDao multiReadScanBatchDao;

    private LoggingHandler logger = new LoggingHandler(this.getClass());

    @Override
    public void run() {
        try {
            // The do-while makes at least one pass, so stored items are processed once even when
            // stop is already requested.
            do {
                processItemsAndCleanUpMultiReadScanBatches();
            } while (!shouldStop);

        } catch (InterruptedException ie) {
            logger.error(ie);
            // The interrupt flag is restored after wait() throws, and the thread then ends.
            Thread.currentThread().interrupt();
        }
    }

    private void processItemsAndCleanUpMultiReadScanBatches() throws InterruptedException {
        logger.info("Should process offline scans: " + shouldProcessItems);

        // The monitor is held while processing and while waiting, and wait() releases it so that
        // setShouldStop can enter and notify.
        synchronized (localDatabaseHandler) {

            if (shouldProcessItems) {
                processItems();
                cleanUpMultiReadScanBatches();
            }

            // Rechecking the flags in a loop means a spurious wakeup, or a notify without a flag
            // change, goes back to waiting.
            while (!shouldProcessItems && !shouldStop) {
                localDatabaseHandler.wait();
            }
        }

        // Runs after the monitor is released, so it logs the count of items still stored after the
        // pass.
        logStartOfRecoveryModeAndNumberOfItemsFoundLocal();
    }

    private void processItems() {
        // For example, pass 1 finds 5 items for workstation A, uploads them and sets the flag
        // again. Pass 2 finds none, the flag stays false and the loop ends.
        while (shouldProcessItems) {
            shouldProcessItems = false;

            List<WorkstationEntity> workstations = workstationDao.findWorkstationsForStoredReaders();

            logger.info("Number of workstations for stored readers: "
                    + workstations.size());

            for (WorkstationEntity w : workstations) {
                logger.info("Processing unique items for workstation: " + w.getId() + " / "
                        + w.getWorkstationDescription());
                processUniqueItems(w);
            }
        }
    }

    private void cleanUpMultiReadScanBatches() {
        List<MultiReadScanBatchEntity> multiReadScanBatchesEligibleForDeletion = multiReadScanBatchDao
                .getMultiReadScanBatchesEligibleForDeletion();
        // A null or empty result ends cleanup without any server calls.
        if (multiReadScanBatchesEligibleForDeletion == null
                || multiReadScanBatchesEligibleForDeletion.isEmpty()) {
            logger.info("No multi read scan batches eligible for deletion found in the local database!");
            return;
        } else {
            logger.info("Found multiReadScanBatches eligible for deletion: "
                    + multiReadScanBatchesEligibleForDeletion);
        }
        logger.info("Starting to clean up multi read scan batches eligible for deletion");

        multiReadScanBatchesEligibleForDeletion.forEach(this::deleteMultiReadScanBatch);

        logger.info("Multi read scan batches eligible for deletion clean up finished!");
    }

    private void deleteMultiReadScanBatch(MultiReadScanBatchEntity multiReadScanBatchEntity) {
        // Only the batch ID is sent to the service; the local entity itself is not removed here.
        multiReadScanBatchService
                .deleteMultiReadScanBatch(
                        new MultiReadScanBatchDTO(multiReadScanBatchEntity.getMultiReadScanBatchId()));
    }

    private void logStartOfRecoveryModeAndNumberOfItemsFoundLocal() {
        int noOfItemsInLocalDB = uniqueItemDao.countStoredUniqueItemsInLocalDatabase();
        if (noOfItemsInLocalDB > 0) {
            logger.info("Recovery mode (uploading offline scans). Number of items found in the local database : "
                    + noOfItemsInLocalDB);
        }
    }

    private void processUniqueItems(WorkstationEntity w) {
        List<UniqueItemEntity> localStoredUniqueItems = uniqueItemDao.getUniqueItemsToBeProcessed(w.getId());

        logger.info("Number of offline scanned items to be processed: "
                + (localStoredUniqueItems == null ? 0 : localStoredUniqueItems.size()));

        if (localStoredUniqueItems == null || localStoredUniqueItems.isEmpty()) {
            return;
        }

        // Set before uploading so that the outer loop re-queries every workstation for items
        // stored meanwhile.
        shouldProcessItems = true;
        long batchId = multiReadScanBatchService.createMultiReadScanBatch(
                uhfConcentratorManager.createMultiReadScanBatch(w)).getId();

        // Collecting into a HashSet drops entries that are equal under UniqueItemDTO's equals.
        Set<UniqueItemDTO> barcodesToBeSent = localStoredUniqueItems.stream()
                .map(ui -> new UniqueItemDTO(ui.getIdCode(), ui.getScanTimeStamp(), ui.isContainerTag()))
                .collect(Collectors.toCollection(HashSet::new));

        // Runs before registration, so the server receives the codes as this call leaves them.
        uhfConcentratorManager.handleUHFTagFilterPrefix(barcodesToBeSent);

        logger.info("Registering offline scanned items: " + barcodesToBeSent + " in batch " + batchId);
        multiReadScanBatchService.registerScannedItems(
                new ScannedItemsDTO(batchId, 1, barcodesToBeSent));

        logger.info("Deleting offline scanned items from local database: " + barcodesToBeSent);
        // Local rows are deleted only after registration returns. If registration throws, they
        // remain stored and the exception leaves run(), which ends the loop.
        uniqueItemDao.deleteItemCollection(localStoredUniqueItems);
    }

    public void setShouldProcessItems(boolean shouldProcessItems) {
        this.shouldProcessItems = shouldProcessItems;
    }

    public void setShouldStop(boolean shouldStop) {
        // Setting the flag and calling notifyAll under the same monitor that the loop waits on
        // ensures that a waiting loop wakes up and sees the new value.
        synchronized (localDatabaseHandler) {
            this.shouldStop = shouldStop;
            localDatabaseHandler.notifyAll();
        }
    }
}
