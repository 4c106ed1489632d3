package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.InputStream;
import java.util.List;

/**
 * Detector that reads the marked data from an InputStream and identifies the wanted message by a
 * String key.
 */
public interface StreamWatermarkDetector extends WatermarkDetector {

	/**
	 * Detects a WatermarkMessage embedded in the InputStream to search in determined by the passed key and
	 * returns this message.
	 * If a key to seach a WatermarkMessage for is missing this method returns all WatermarkMessages detected, beginning
	 * from the latest one embedded in the InputStream defined.
	 * 
	 * If there is no WatermarkMessage embedded in the InputStream and WatermarkKey defined this algorithm will
	 * throw a WatermarkException.
	 * 
	 * @param in				InputStream to search the WatermarkMessage defined for or the latest WatermarkMessage.
	 * @param wmKey				determines the WatermarkMessage to seach in the InputStream defined
	 * @return					the list of WatermarkMessages detected in the InputStream (single
	 * 							key-mode: list of length 1, all-message-detection-mode: appropriate
	 * 							length list).
	 * @throws WatermarkException if something goes wrong, e.g. there is no WatermarkMessage
	 * 							embedded in the InputStream or the WatermarkMachine is not initialized,
	 * 							appropriate WatermarkException should be thrown to avoid misdetection or
	 * 							unwanted behaviour
	 */	
	public List<WatermarkMessage> detect(final InputStream in, final String wmKey) throws WatermarkException;

	/**
	 * Keyless form. By the contract above, a missing key means every detected message is returned,
	 * starting with the latest one embedded.
	 */
	public List<WatermarkMessage> detect(final InputStream fileStream) throws WatermarkException;

}
