package com.jalrovik.restclient.service;

import com.jalrovik.dao.MultiReadScanBatchDao;
import com.jalrovik.dto.MultiReadScanBatchDTO;
import com.jalrovik.dto.ScannedItemsDTO;
import com.jalrovik.restclient.RestApiOperation;
import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Multi-read scan batches on the application server. Each batch created is recorded in the local
 * database as eligible for deletion until it is deleted on the server.
 */
@Service
public class MultiReadScanBatchService {

	@Autowired
	private RestWebClient restWebClient;

	@Autowired
	private MultiReadScanBatchDao multiReadScanBatchDao;

	/**
	 * @return the batch as the server created it, with its ID
	 * @throws IllegalStateException if the server did not create it
	 */
	public MultiReadScanBatchDTO createMultiReadScanBatch(MultiReadScanBatchDTO multiReadScanBatch) {
		MultiReadScanBatchDTO created = call(RestApiOperation.CREATE_MULTI_READ_SCAN_BATCH.getUrl(), HttpMethod.POST,
				multiReadScanBatch, MultiReadScanBatchDTO.class);
		multiReadScanBatchDao.saveMultiReadScanBatch(created.getId());
		return created;
	}

	/**
	 * @throws IllegalStateException if the server did not register them, so that the caller keeps
	 *         the items
	 */
	public void registerScannedItems(ScannedItemsDTO scannedItems) {
		call(RestApiOperation.REGISTER_SCANNED_ITEMS.getUrl(), HttpMethod.POST, scannedItems, Object.class);
	}

	/**
	 * A batch the server fails to delete stays recorded, to be deleted in a later clean up.
	 */
	public void deleteMultiReadScanBatch(MultiReadScanBatchDTO multiReadScanBatch) {
		try {
			restWebClient.invoke(RestApiOperation.DELETE_MULTI_READ_SCAN_BATCH.getUrl() + multiReadScanBatch.getId(),
					HttpMethod.DELETE, null, Object.class);
			multiReadScanBatchDao.deleteMultiReadScanBatch(multiReadScanBatch.getId());
		} catch (Exception ex) {
			restWebClient.handleException(ex);
		}
	}

	private <T> T call(String url, HttpMethod method, Object requestBody, Class<T> responseClass) {
		try {
			return restWebClient.invoke(url, method, requestBody, responseClass).getBody();
		} catch (Exception ex) {
			restWebClient.handleException(ex);
			throw new IllegalStateException("Application server call failed: " + method + " " + url, ex);
		}
	}
}
