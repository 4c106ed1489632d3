package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * Thrown when a parameter of an algorithm, a message or a key is not usable, e.g. an unknown
 * necessity or a malformed message regex.
 */
public class IllegalParameterException extends WatermarkException {

	private static final long serialVersionUID = 4718093563015546370L;

	public IllegalParameterException(String message) {
		super(message);
	}

	public IllegalParameterException(String message, Throwable cause) {
		super(message, cause);
	}

}
