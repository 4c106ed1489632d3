package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * This Exception indicates, that an illegal operation on a file occurred.
 * Reasons may be, that a target, that should be a file, is e.g. a directory.
 */
public class IOOperationException extends WatermarkException {
	/**
	 * TransferFile throws this for a null parent, a non-directory, or when no free name is left.
	 */
	private static final long serialVersionUID = -2463488868604590644L;

	public IOOperationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public IOOperationException(String msg) {
		super(msg);
	}
}
