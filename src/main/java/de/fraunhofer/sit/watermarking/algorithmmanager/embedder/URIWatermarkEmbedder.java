package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;

/**
 * Interface to be implemented by every watermarking embedder that uses a File
 * as input and File as output.
 * 
 */
public interface URIWatermarkEmbedder extends WatermarkEmbedder {

	/**
	 * Embeds a watermark message into a file and stores the result in
	 * markedFileUri
	 * 
	 * @param normalFileUri
	 * @param wmMessage
	 * @param markedFileUri
	 * @param wmKey
	 */
	public void embed(URI normalFileUri, WatermarkMessage wmMessage, URI markedFileUri, WatermarkKey wmKey)
			throws WatermarkException;

}
