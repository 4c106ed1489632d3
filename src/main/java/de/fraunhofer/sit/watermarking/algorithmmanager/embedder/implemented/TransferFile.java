package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to handle a single transfer file.
 */
public class TransferFile {

	/**
	 * The label from getName and toString is lowercase, e.g. BINARY gives "binary".
	 */
	public enum TransferFileType {
		BINARY("binary"), TEXT("text");

		private String name;

		private TransferFileType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	private static final String FILE_PREFIX = "algoManTransferFile_";

	/**
	 * Names run from algoManTransferFile_0 to algoManTransferFile_999; when all 1000 exist,
	 * construction fails.
	 */
	private static final int MAX_NUMBER_OF_TRANSFER_FILES = 1000;

	private static final String UTF_8_ENCODING = "UTF-8";

	private static Logger logger = Logger.getLogger(TransferFile.class
			.getCanonicalName());

	private File file;

	private final TransferFileType fileType;

	private boolean isValid;

	/**
	 * Creates a new empty transfer file.
	 * 
	 * @param parentDir
	 * @throws IOOperationException
	 */

	public TransferFile(String parentDir, TransferFileType fileType)
			throws IOOperationException {
		this.fileType = fileType;
		try {
			if (parentDir == null) {
				isValid = false;
				throw new IOOperationException(
						"directory for transfer file cannto be null.");
			}

			// An empty directory string means the current working directory.
			String dir = parentDir.isEmpty() ? "." : parentDir;

			// The lookup creates the file, so no other embed or process can take the same name.
			this.file = new File(getNextUnusedFilename(dir));
			// Registered right after creation, so the file is removed when the JVM exits normally.
			file.deleteOnExit();
			isValid = file.isFile();
		} catch (IOOperationException ex) {
			isValid = false;
			throw ex;
		} catch (IOException ex) {
			isValid = false;
			throw new IOOperationException(
					"Could not create new empyt transfer file.", ex);
		}
	}

	/**
	 * 
	 * @return the enclosed file {@link File}.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * 
	 * @return the file type of the transfer file. {@link TransferFileType}
	 */
	public TransferFileType getFileType() {
		return fileType;
	}

	/**
	 * Checks if the transfer file is valid. A transfer file is invalid, when it
	 * could not be created.
	 * 
	 * @return true, if the transferfile is useable.
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * Deletes the enclosed file, if it exists. If it does not exist, returns
	 * false.
	 * 
	 * @return true, if the enclosed file was deleted successfully.
	 */
	public boolean delete() {
		return file.delete();
	}

	/**
	 * Finds the next unused transfer file name in the given directory and creates the file.
	 * 
	 * @param parentDirName
	 * @throws IOException
	 * @throws IOOperationException
	 */
	private synchronized String getNextUnusedFilename(String parentDirName)
			throws IOException, IOOperationException {

		// A missing parent, a non-directory, and a full set of 1000 names all end in the same
		// exception.
		File parentDir = new File(parentDirName);

		// abort if parent is not existing or is not a directory.
		if (parentDir.isDirectory()) {
			for (int currentIndex = 0; currentIndex < MAX_NUMBER_OF_TRANSFER_FILES; currentIndex++) {

				File candidateFile = new File(parentDir, FILE_PREFIX
						+ currentIndex);

				// The first index whose file can be created wins; creating is atomic, so a name
				// taken meanwhile is skipped.
				if (candidateFile.createNewFile()) {
					return candidateFile.getCanonicalPath();
				}
			}
		}

		throw new IOOperationException("Could not create a new transfer file. \""
				+ parentDirName + "\" is not a directory.");
	}

	/**
	 * 
	 * @return the canonical path to the enclosed {@link File}. If the transfer
	 *         file is invalid or the path cannot be resolved, a String
	 *         beginning with "INVALID" is returned.
	 */
	public String getCanonicalPath() {
		String canonicalPath;

		// Invalid files still yield a string with the absolute path, so the result can always be
		// logged.
		if (isValid) {
			try {
				canonicalPath = file.getCanonicalPath();
			} catch (IOException ex) {
				canonicalPath = "INVALID PATH=" + file.getAbsolutePath();
			}
		} else {
			canonicalPath = "INVALID TRANFSERFILE=" + file.getAbsolutePath();
		}
		return canonicalPath;
	}

	/**
	 * Writes a {@link WatermarkKey} to the enclosed file, in the format
	 * configured in the file type.
	 * 
	 * @param key
	 * @throws IOOperationException
	 *             if the key could not be written.
	 */
	public void writeKey(WatermarkKey key) throws IOOperationException {
		FileOutputStream out = null;

		try {
			// Opening without append truncates the file, so each call replaces any earlier key or
			// message.
			out = new FileOutputStream(file);

			switch (fileType) {
			case BINARY:
				out.write(key.toBytes());
				break;
			case TEXT:
				// TEXT output is always encoded as UTF-8 bytes.
				out.write(key.toText().getBytes(UTF_8_ENCODING));
				break;

			default:
				logger.warning("Unknown TransferFileType \"" + fileType
						+ "\". Expect further errors.");
				break;
			}
			out.flush();
			out.close();

		}

		catch (FileNotFoundException ex) {
			// Failures are logged and thrown, so the caller does not run with a missing key.
			logger.log(Level.SEVERE,
					"this should not happen, since transfer file is valid.", ex);
			throw new IOOperationException("Could not write the key to the transfer file.", ex);
		}

		catch (UnsupportedEncodingException ex) {
			logger.log(Level.SEVERE,
					"this should not happen, but it seems that " + UTF_8_ENCODING
							+ " is not a valid encoding.", ex);
			throw new IOOperationException("Could not write the key to the transfer file.", ex);
		} catch (IOException ex) {
			logger.log(Level.SEVERE,
					"Something went wrong while writing to message transfer file.",
					ex);
			throw new IOOperationException("Could not write the key to the transfer file.", ex);
		}

		finally {
			// Closes the stream when a write threw before the close above; a close error here is
			// ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Writes a {@link WatermarkMessage} to the enclosed file, in the format
	 * configured in the file type.
	 * 
	 * @param message
	 *            the {@link WatermarkMessage} to be written.
	 * @throws IOOperationException
	 *             if the message could not be written.
	 */
	public void writeMessage(WatermarkMessage message) throws IOOperationException {
		FileOutputStream out = null;
		try {
			// Opening without append truncates the file, so a message overwrites any earlier
			// content.
			out = new FileOutputStream(file);

			String messageType = message.getMessageType();
			switch (fileType) {
			case BINARY:
				out.write(message.toBytes());
				break;
			case TEXT:
				out.write(message.toText().getBytes(UTF_8_ENCODING));
				break;

			default:
				logger.warning("Unknown TransferFileType \"" + messageType
						+ "\". Expect further errors.");
				break;
			}
			out.flush();
			out.close();

		}

		catch (FileNotFoundException ex) {
			logger.log(Level.SEVERE,
					"this should not happen, since transfer file is valid.", ex);
			throw new IOOperationException("Could not write the message to the transfer file.", ex);
		}

		catch (UnsupportedEncodingException ex) {
			logger.log(Level.SEVERE,
					"this should not happen, but it seems that " + UTF_8_ENCODING
							+ " is not a valid encoding.", ex);
			throw new IOOperationException("Could not write the message to the transfer file.", ex);
		} catch (IOException ex) {
			logger.log(Level.SEVERE,
					"Something went wrong while writing to message transfer file.",
					ex);
			throw new IOOperationException("Could not write the message to the transfer file.", ex);
		}

		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}

}
