/*
 * Lets an existing URI-based embedder be called with File arguments: the File overload
 * canonicalizes both files, turns them into URIs and forwards the call, while the URI overload
 * forwards unchanged. All embedding is done by the wrapped embedder; init here does nothing and
 * does not initialize it, and parameters set on this wrapper stay in its own maps.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.EmbedderPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * This class enables to use a URIWatermarkEmbedder using a File object as cover
 * file and watermarked cover file.
 * 
 */
public class FileEmbedder extends EmbedderPrototype implements URIWatermarkEmbedder {

	private URIWatermarkEmbedder embedder = null;

	public FileEmbedder(URIWatermarkEmbedder embedder) {
		this.embedder = embedder;
	}

	public void init() throws WatermarkException {
	}

	public void embed(File originalFile, WatermarkMessage wmMessage, File watermarkedFile, WatermarkKey wmKey)
			throws WatermarkException {
		try {
			// Canonicalizing resolves relative paths and ".." segments; both URIs are built before
			// the call, so an IOException here stops before any embedding and is wrapped as a
			// WatermarkException.
			URI coverUri = originalFile.getCanonicalFile().toURI();
			URI coverWatermarkedUri = watermarkedFile.getCanonicalFile().toURI();
			embedder.embed(coverUri, wmMessage, coverWatermarkedUri, wmKey);
		} catch (IOException ioe) {
			throw new WatermarkException(ioe);
		}
	}

	public void embed(URI normalFileUri, WatermarkMessage wmMessage, URI markedFileUri, WatermarkKey wmKey) throws WatermarkException {
		embedder.embed(normalFileUri, wmMessage, markedFileUri, wmKey);
	}

}
