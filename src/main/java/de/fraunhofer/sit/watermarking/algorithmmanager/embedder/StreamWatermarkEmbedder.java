package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.InputStream;

/**
 * Interface to be implemented by every watermarking embedder that streams an
 * input file to an output file.
 * 
 */
public interface StreamWatermarkEmbedder extends WatermarkEmbedder {
	/**
	 * Streams input data to embed a watermark message into output.
	 * 
	 * @param in
	 * @param wmMessage
	 * @param wmKey
	 * @return
	 * @throws WatermarkException
	 */
	public InputStream embed(InputStream in, WatermarkMessage wmMessage, WatermarkKey wmKey)
			throws WatermarkException;

}
