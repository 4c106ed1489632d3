/*
 * Checked WatermarkException subtype that always takes a message; both constructors leave the
 * error code at 0.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

public class XMLProcessingException extends WatermarkException {

	private static final long serialVersionUID = -8573872424073463749L;

	public XMLProcessingException(String message) {
		super(message);
	}

	public XMLProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

}
