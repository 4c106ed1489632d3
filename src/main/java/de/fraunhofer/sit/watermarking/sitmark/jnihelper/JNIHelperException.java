/*
 * An exception for failures during JNI-backed processing, wrapping a message, a cause and an
 * optional error code. It extends WatermarkException, so code that catches WatermarkException also
 * catches it. JNIBasedInputStream turns it into an IOException when a buffer refill fails.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

/**
 * This exception is thrown for internal reasons while processing JNI content.
 * 
 */
public class JNIHelperException extends WatermarkException {

	private static final long serialVersionUID = -5796974073925576313L;

	public JNIHelperException() {
		super();
	}

	/**
	 * Each constructor only passes its arguments to the matching WatermarkException constructor.
	 */
	public JNIHelperException(final int errorCode) {
		super(errorCode);
	}

	public JNIHelperException(final String s, final int errorCode) {
		super(s, errorCode);
	}

	public JNIHelperException(final String message, final Throwable cause, final int errorCode) {
		super(message, cause, errorCode);
	}

	public JNIHelperException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public JNIHelperException(final String s) {
		super(s);
	}

	public JNIHelperException(final Throwable cause, final int errorCode) {
		super(cause, errorCode);
	}

	public JNIHelperException(final Throwable cause) {
		super(cause);
	}

}
