/*
 * Checked WatermarkException subtype; each constructor forwards to the matching superclass one,
 * leaving the error code at 0.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

public class DynamicClassProcessingException extends WatermarkException {

	private static final long serialVersionUID = 2489518128893430085L;

	public DynamicClassProcessingException() {
		super();
	}

	public DynamicClassProcessingException(String message) {
		super(message);
	}

	public DynamicClassProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), or null for a null cause.
	 */
	public DynamicClassProcessingException(Throwable cause) {
		super(cause);
	}

}
