/*
 * Adapts a URIWatermarkDetector so that it also accepts a File cover: the File is made canonical,
 * turned into a file URI and passed with the key to the wrapped detector, whose result is returned
 * unchanged. URI input is forwarded directly, and init performs no setup of its own.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public class FileDetector extends DetectorPrototype implements
		URIWatermarkDetector {
	private URIWatermarkDetector wm_detect = null;

	public FileDetector(URIWatermarkDetector wm_detect) {
		this.wm_detect = wm_detect;
	}

	public void init() throws WatermarkException {
	}


	public List<WatermarkMessage> detect(File coverWatermarked, WatermarkKey key)
			throws WatermarkException {
		try {
			// Making the path canonical can fail with an IOException, which is wrapped in a
			// WatermarkException.
			URI coverWatermarkedUri = coverWatermarked.getCanonicalFile().toURI();
			return wm_detect.detect(coverWatermarkedUri, key);
		}
		catch (IOException ioe) {
			throw new WatermarkException(ioe);
		}
	}

	public List<WatermarkMessage> detect(URI coverWatermarked, WatermarkKey key)
			throws WatermarkException {
		return wm_detect.detect(coverWatermarked, key);
	}
}
