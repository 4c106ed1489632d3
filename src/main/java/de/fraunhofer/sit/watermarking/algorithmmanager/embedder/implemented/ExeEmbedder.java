/*
 * Runs an external executable to embed a watermark, building its argument list from the ordered
 * parameter names held by EmbedderPrototype. embed first validates the message parameters with
 * checkParams. It then walks the names in order, drops the ones needsToBeIncluded rejects, and
 * turns each remaining name into arguments: cover paths from the URIs, the message and key either
 * inline or written to transfer files, and any other name as its stored value. The process starts
 * in the executable's directory with both output streams drained by reader threads, and embed
 * waits for it to exit. Transfer files are deleted in a finally block whatever the outcome, and
 * init must run before embed because it sets the logger.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.InputStreamReaderThread;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.EmbedderPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.InvalidURIException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExeEmbedder extends EmbedderPrototype implements URIWatermarkEmbedder {

	/**
	 * These names are matched against the ordered parameter names to pick how an argument's value
	 * is produced; any other name passes its stored value through unchanged.
	 */
	public final static String ALGO_PARAM_EXE_COVER = "COVER";
	public final static String ALGO_PARAM_EXE_WATERMARKEDCOVER = "COVER_WM";
	public final static String ALGO_PARAM_EXE_MESSAGE = "MESSAGE";
	public final static String ALGO_PARAM_EXE_MESSAGE_FILE = "MESSAGE_FILE";
	public final static String ALGO_PARAM_EXE_KEY = "KEY";
	public final static String ALGO_PARAM_EXE_KEY_FILE = "KEY_FILE";
	
	public final static String DEFAULT_KEY = "0Secret0";

	/* The Path to EXE that should be run */
	private String exeEmbedderPath;

	/**
	 * Assigned only in init, so calling embed before init fails on the first log call.
	 */
	private Logger logger;

	/** Initializes the ExeEmbedder. */
	@Override
	public void init() {
		logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);
	}

	/**
	 * @return the exeEmbedderPath
	 */
	public String getExeEmbedderPath() {
		return exeEmbedderPath;
	}

	/**
	 * @param exeEmbedderPath
	 *            the exeEmbedderPath to set
	 */
	public void setExeEmbedderPath(String exeEmbedderPath) {
		this.exeEmbedderPath = exeEmbedderPath;
	}

	@Override
	public void embed(URI normalFileUri, WatermarkMessage wmMessage, URI markedFileUri, WatermarkKey wmKey)
			throws WatermarkException {

		logger.log(Level.FINEST, "Embedding...");
		// The order of this list is the order of arguments on the command line.
		List<String> orderedParams = getOrderedParameters();
		// Transfer files are collected here as soon as they are created so the finally block can
		// delete them even when a later step throws.
		List<TransferFile> transferFiles = new ArrayList<TransferFile>(2);

		try {
			checkParams(orderedParams, wmMessage);

			// Capacity assumes each parameter adds at most a prefix and a value, plus the
			// executable itself; three parameters give 3 * 2 + 1 = 7.
			List<String> command = new ArrayList<String>(orderedParams.size() * 2 + 1);
			File exeEmbedderFile = new File(this.exeEmbedderPath);

			// A failed setExecutable only logs a warning; the run is still attempted and any
			// failure then surfaces from exec as an IOException.
			if (!exeEmbedderFile.canExecute()) {
				logger.info("Watermark executable \"" + exeEmbedderFile.getAbsolutePath()
						+ "\" was not executable. Trying to set executable");
				if (!exeEmbedderFile.setExecutable(true, false)) {
					logger.warning("Could not make " + exeEmbedderFile.getAbsolutePath() + " exectable");
				}
			}

			command.add(this.exeEmbedderPath);

			for (String paramName : orderedParams) {
				AlgorithmParameter algoParam = getParameter(paramName);
				if (needsToBeIncluded(algoParam)) {
					StringBuilder option = new StringBuilder();
					// The prefix becomes its own argument, so prefix "-k" with value "abc" yields
					// the two arguments "-k" and "abc", not "-kabc".
					if (algoParam.getPrefix().length() != 0) {
						command.add(algoParam.getPrefix());
					}

					if (paramName.equals(ALGO_PARAM_EXE_COVER)) {
						try {
							// new File(URI) throws IllegalArgumentException for URIs it cannot map
							// to a local file, which is reported as InvalidURIException.
							option.append(new File(normalFileUri).getCanonicalPath());
						} catch (IllegalArgumentException e) {
							throw new InvalidURIException("Cover file URI malformed:\n" + normalFileUri.toString(), e);
						} catch (IOException e) {
							throw new IOOperationException("Problem with cover file", e);
						}
					} else if (paramName.equals(ALGO_PARAM_EXE_MESSAGE)) {
						// checkParams lets a non-text message through whenever MESSAGE_FILE is
						// listed, so this check is still needed when both MESSAGE and MESSAGE_FILE
						// appear.
						if (!"text".equals(wmMessage.getMessageType())) {
							throw new IllegalParameterException("Non-Text WatermarkMessages cannot be passed as "
									+ "AlgorithmParameter \"" + ALGO_PARAM_EXE_MESSAGE + "\". Use parameter \""
									+ ALGO_PARAM_EXE_MESSAGE_FILE + "\" instead.");
						}
						option.append(wmMessage.toText());
					} else if (paramName.equals(ALGO_PARAM_EXE_MESSAGE_FILE)) {
						// Upper-casing with Locale.ROOT keeps the enum lookup independent of the
						// default locale; a file type that matches no constant makes valueOf throw
						// IllegalArgumentException out of embed.
						TransferFile.TransferFileType tranferFileType = TransferFile.TransferFileType
								.valueOf(algoParam.getFiletype().toUpperCase(Locale.ROOT));
						TransferFile messageFile = new TransferFile(algoParam.getValue(), tranferFileType);
						// Added before the validity check, so a file that turns out invalid still
						// gets a delete attempt in the finally block.
						transferFiles.add(messageFile);
						if (messageFile.isValid()) {
							messageFile.writeMessage(wmMessage);
							option.append(messageFile.getCanonicalPath());
						} else {
							throw new IOOperationException("Message file is not valid.");
						}
					} else if (paramName.equals(ALGO_PARAM_EXE_KEY)) {
						// The key is appended through its toString form.
						option.append(wmKey);
					} else if (paramName.equals(ALGO_PARAM_EXE_KEY_FILE)) {
						TransferFile.TransferFileType transferFileType = TransferFile.TransferFileType.valueOf(algoParam
								.getFiletype().toUpperCase(Locale.ROOT));
						TransferFile keyFile = new TransferFile(algoParam.getValue(), transferFileType);
						transferFiles.add(keyFile);
						if (keyFile.isValid()) {
							keyFile.writeKey(wmKey);
							option.append(keyFile.getCanonicalPath());
						} else {
							throw new IOOperationException("Key file was not valid even though key file parameter was specified");
						}
					} else if (paramName.equals(ALGO_PARAM_EXE_WATERMARKEDCOVER)) {
						try {
							option.append(new File(markedFileUri).getCanonicalPath());
						} catch (IllegalArgumentException e) {
							throw new InvalidURIException("Cover watermarked file URI malformed:\n" +
									markedFileUri.toString(), e);
						} catch (IOException e) {
							throw new IOOperationException("Problem with watermarked cover file", e);
						}
					} else {
						option.append(algoParam.getValue());
					}
					// The option is always added once a parameter is included, so a required
					// parameter with an empty value still yields an empty argument.
					command.add(option.toString());
				}
			}

			logger.log(Level.FINER, "Command parts: " + command);

			File cmdDir;
			try {
				// The process runs in the executable's own directory, so relative paths it uses
				// resolve there.
				cmdDir = new File(exeEmbedderPath).getCanonicalFile().getParentFile();
			} catch (IOException e) {
				throw new IOOperationException("Can not resolve directory to start process from:\n" + exeEmbedderPath,
						e);
			}
			try {
				Runtime rt = Runtime.getRuntime();
				// A null environment makes the child inherit this process's environment.
				Process process = rt.exec(command.toArray(new String[command.size()]), null, cmdDir);
				InputStream inputInputStream = process.getInputStream();
				InputStream errorInputStream = process.getErrorStream();

				// Both streams are read concurrently while waiting so the child cannot stall on a
				// full output pipe; the two readers differ only in their flag.
				InputStreamReaderThread inputInputStreamReader = new InputStreamReaderThread(inputInputStream, false);
				inputInputStreamReader.start();
				InputStreamReaderThread errorInputStreamReader = new InputStreamReaderThread(errorInputStream, true);
				errorInputStreamReader.start();

				try {
					// Waiting keeps the transfer files in place until the executable has finished
					// with them. A non-zero exit status means the embedding failed.
					if (process.waitFor() != 0) {
						throw new IOOperationException("EXE-Embedder failed with exit status " + process.exitValue() + ".");
					}
				} catch (InterruptedException e) {
					throw new IOOperationException("Execution of EXE-Embedder aborted.", e);
				}

			} catch (IOException e) {
				throw new IOOperationException("I/O Error while running EXE-Embedder.", e);
			}
		} finally {
			// This runs after success and after any exception, so files holding the message or key
			// are removed in every case.
			for (TransferFile file : transferFiles) {
				file.delete();
			}
		}
	}


	/**
	 * Checks whether an AlgorithmParameter needs to be included in the list of
	 * parameters passed to the executable.
	 * 
	 * @param algoParam
	 *            {@link AlgorithmParameter} to be checked
	 * @return <tt>true</tt> if <tt>algoParam</tt> needs to be included,
	 *         <tt>false</tt> if it can be skipped.
	 * @throws IllegalParameterException
	 *             if value of {@link AlgorithmParameter#getNecessity()} is
	 *             unknown.
	 */
	public static boolean needsToBeIncluded(AlgorithmParameter algoParam) throws IllegalParameterException {
		// A null parameter, meaning a listed name with no stored entry, is skipped. "required" is
		// always included, even with an empty value. "optional" is included only with a non-empty
		// value, so "" is dropped. Any other necessity, null included, throws.
		boolean included = false;
		if (algoParam != null) {
			String necessity = algoParam.getNecessity();
			if ("required".equals(necessity)) {
				included = true;
			} else if ("optional".equals(necessity)) {
				String value = algoParam.getValue();
				if (value != null && !value.isEmpty()) {
					included = true;
				}
			} else {
				throw new IllegalParameterException("AlgorithmParameter \"" + algoParam + "\" has an unknown necessity: \"" + necessity + "\"");
			}
		}
		return included;
	}

	/**
	 * Runs before any file is written or process started. It rejects parameter lists with neither
	 * MESSAGE nor MESSAGE_FILE, and non-text messages without MESSAGE_FILE; for example, [COVER,
	 * MESSAGE, COVER_WM] with a binary message fails the second test.
	 */
	private void checkParams(List<String> orderedParams, WatermarkMessage wmMessage) throws WatermarkException {
		if (!orderedParams.contains(ExeEmbedder.ALGO_PARAM_EXE_MESSAGE_FILE)
				&& !orderedParams.contains(ExeEmbedder.ALGO_PARAM_EXE_MESSAGE)) {
			throw new IllegalParameterException("No parameter found that handles message. " + "ExeEmbedder needs either "
					+ "AlgorithmParameter \"" + ExeEmbedder.ALGO_PARAM_EXE_MESSAGE + "\"" +
							"or \"" + ExeEmbedder.ALGO_PARAM_EXE_MESSAGE_FILE + "\"");
		}
		if (!orderedParams.contains(ExeEmbedder.ALGO_PARAM_EXE_MESSAGE_FILE)
				&& !"text".equals(wmMessage.getMessageType())) {
			throw new IllegalParameterException("Non-Text WatermarkMessages cannot be passed as "
					+ "AlgorithmParameter \"" + ExeEmbedder.ALGO_PARAM_EXE_MESSAGE + "\". Use parameter \""
					+ ExeEmbedder.ALGO_PARAM_EXE_MESSAGE_FILE + "\" instead.");
		}
	}

}
