package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * Exception for handling invalid parsing of a URI or URL.
 */
public class InvalidURIException extends WatermarkException {
	private static final long serialVersionUID = 6211650020547162851L;

	/**
	 * The only constructor requires a cause; the error code stays 0.
	 */
	public InvalidURIException(String message, Throwable cause) {
		super(message, cause);
	}

}
