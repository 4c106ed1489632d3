/*
 * Loads a native wrapper library whose file name comes from an algorithm parameter. The file is
 * looked up relative to AlgorithmManager's algorithm root and loaded with System.load. A missing
 * or empty value fails as IllegalParameterException, and a load failure as
 * DynamicClassProcessingException.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;

import java.io.File;

/**
 * Simple class to load required libraries
 * 
 */
public class LibraryLoader {

	public void loadImageMarkWrapperLibrary(final AlgorithmParameter libraryParam)
			throws IllegalParameterException, DynamicClassProcessingException {

		final String imageMarkWrapperLibParam = libraryParam.getValue();

		// The null check runs first, so isEmpty below is never called on null.
		if (imageMarkWrapperLibParam == null) {
			throw new IllegalParameterException("Container wrapper library parameter must not be null.");
		}

		if (imageMarkWrapperLibParam.isEmpty()) {
			// Unlike the null case, this message names the parameter.
			throw new IllegalParameterException(
					"Container wrapper library parameter <" + libraryParam.getName() + "> must not be empty.");
		}

		// get absolute path to library file (relative to the algorithm root)
		final String imageMarkWrapperLibName = new File(AlgorithmManager.getAlgorithmRoot(), imageMarkWrapperLibParam)
				.getAbsolutePath();

		// load the library
		try {
			// System.load needs an absolute path, which is why the name was resolved above; it
			// loads the file into this JVM.
			System.load(imageMarkWrapperLibName);
		} catch (final SecurityException e) {
			// Security-manager refusals and link failures are wrapped the same way and include the
			// resolved path.
			throw new DynamicClassProcessingException(
					"Could not load ImageMark wrapper library \"" + imageMarkWrapperLibName + "\".", e);
		} catch (final UnsatisfiedLinkError e) {
			throw new DynamicClassProcessingException(
					"Could not load ImageMark wrapper library \"" + imageMarkWrapperLibName + "\".", e);
		}

	}

}
