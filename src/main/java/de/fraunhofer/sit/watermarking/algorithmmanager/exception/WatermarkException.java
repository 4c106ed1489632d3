package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * General exception of the watermarking framework. In addition to the message
 * of this exception, an error code may be given.
 */
public class WatermarkException extends Exception {

	private static final long serialVersionUID = -4952108682584741443L;

	/**
	 * Zero whenever a constructor without an errorCode argument is used.
	 */
	private int errorCode;

	public WatermarkException() {
		super();
		errorCode = 0;
	}

	public WatermarkException(String message) {
		super(message);
		errorCode = 0;
	}

	public WatermarkException(Throwable cause) {
		super(cause);
		errorCode = 0;
	}

	public WatermarkException(String message, Throwable cause) {
		super(message, cause);
		errorCode = 0;
	}

	public WatermarkException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public WatermarkException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public WatermarkException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public WatermarkException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode
	 *            the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		// The code can change after construction, so it may differ from the constructor value.
		this.errorCode = errorCode;
	}

}
