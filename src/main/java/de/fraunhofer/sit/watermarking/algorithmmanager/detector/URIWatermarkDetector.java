package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.List;

/**
 * Detector that addresses the marked resource by URI instead of a stream. It takes the key as a
 * WatermarkKey object, unlike the String key of StreamWatermarkDetector. The empty-result and
 * uninitialized cases are expected to end in a WatermarkException.
 */
public interface URIWatermarkDetector extends WatermarkDetector {
	/**
	 * Detects a WatermarkMessage embedded in the resource to search in determined by the passed key and
	 * returns this message.
	 * If a key to seach a WatermarkMessage for is missing this method returns all WatermarkMessages detected, beginning
	 * from the latest one embedded in the resource defined.
	 * 
	 * If there is no WatermarkMessage embedded in the resource and WatermarkKey defined this algorithm will
	 * throw a WatermarkException.
	 * 
	 * @param uriToDetectIn	resource to search the WatermarkMessage defined for or the latest WatermarkMessage.
	 * @param key				determines the WatermarkMessage to seach in the resource defined
	 * @return					the list of WatermarkMessages detected in the resource (single
	 * 							key-mode: list of length 1, all-message-detection-mode: appropriate
	 * 							length list).
	 * @throws WatermarkException if something goes wrong, e.g. there is no WatermarkMessage
	 * 							embedded in the resource or the WatermarkMachine is not initialized,
	 * 							appropriate WatermarkException should be thrown to avoid misdetection or
	 * 							unwanted behaviour
	 */
	public List<WatermarkMessage> detect(final URI uriToDetectIn, WatermarkKey key) throws WatermarkException;
}
