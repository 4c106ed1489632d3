/*
 * Detects watermarks by running an external executable as a child process and reading the messages
 * it writes to a file. detect builds the command line from the ordered parameter names, turning
 * the cover URI, the key, the key file and the message file into arguments. It starts the process
 * in the executable's directory and waits for it to end. Transfer files created for the key and
 * the message are deleted when detect finishes, whether it succeeds or fails. The message file is
 * parsed either as tab-separated text lines or as a sequence of binary header, message and
 * metadata records.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.InputStreamReaderThread;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.ExeEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.TransferFile;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.InvalidURIException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExeDetector extends DetectorPrototype implements URIWatermarkDetector  {
	/**
	 * Path of the executable; its parent directory also becomes the working directory of the
	 * process.
	 */
	private String exeDetectorPath;
	private Logger logger;
	
	public String getExeDetectorPath() {
		return exeDetectorPath;
	}

	public void setExeDetectorPath(String exeDetectorPath) {
		this.exeDetectorPath = exeDetectorPath;
	}
	
	public ExeDetector(){
		
	}
	
	/**
	 * Only fetches the logger; detect logs through it, so init must be called before detect.
	 */
	public void init() {
        logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);
	}

	public List<WatermarkMessage> detect(URI coverWatermarked, WatermarkKey key) 
	    throws WatermarkException {
        logger.log(Level.FINEST, "Detecting...");
	    List<String> orderedParams = getOrderedParameters();
	    // Collects every TransferFile created so that the finally block can delete them.
	    List<TransferFile> transferFiles = new ArrayList<TransferFile>(2);
		List<WatermarkMessage> messages = new ArrayList<WatermarkMessage>();
		TransferFile messageTransferFile = null;

		try {
			checkParams(orderedParams);
            // Capacity allows a prefix and a value per parameter plus the executable, e.g. 3
            // parameters give 7 slots.
            List<String> command = new ArrayList<String>(orderedParams.size() * 2 + 1);
            // position of the plain key in the command, masked when logging
            int keyIndex = -1;
            File exeDetectorFile = new File(exeDetectorPath);
            // An attempt is made to mark the file executable for all users, but a failure only
            // logs a warning and the process is started anyway.
            if (!exeDetectorFile.canExecute()) {
            	logger.info("Watermark executable \"" + exeDetectorFile.getAbsolutePath() + "\" was not executable. Trying to set executable");
	            if (! exeDetectorFile.setExecutable(true, false)) {
	            	logger.warning("Could not make " + exeDetectorFile.getAbsolutePath() + " exectable");
	            }
            }
            command.add(exeDetectorPath);
            for (String paramName : orderedParams) {
                AlgorithmParameter algoParam = getParameter(paramName);
                // Parameters rejected by ExeEmbedder.needsToBeIncluded add neither a prefix nor a
                // value.
                if (ExeEmbedder.needsToBeIncluded(algoParam)) {
        			StringBuilder option = new StringBuilder();
                    // A non-empty prefix becomes its own argument placed ahead of the value.
                    if (algoParam.getPrefix().length() != 0)
                        command.add(algoParam.getPrefix());
                    if (paramName.equals("COVER_WM")) {
                        try {
                            // File(URI) accepts only absolute file URIs; any other URI throws
                            // IllegalArgumentException, which is mapped to InvalidURIException.
                            option.append(new File(coverWatermarked).getCanonicalPath());
                        } catch (IllegalArgumentException e) {
                            throw new InvalidURIException("URI of the outputfile is not absolute:\n" + coverWatermarked.toString(), e);
                        }
                        catch (IOException e) {
                            throw new IOOperationException("Can not resolve watermarked Cover:\n" + coverWatermarked.toString(), e);
                        }
                    } else if (paramName.equals("KEY_FILE")) {
                        // The declared file type is upper-cased with Locale.ROOT to match the enum
                        // constant names regardless of the default locale; an unknown type makes
                        // valueOf throw IllegalArgumentException.
                        TransferFile.TransferFileType tranferFileType = TransferFile.TransferFileType.valueOf(algoParam.getFiletype().toUpperCase(Locale.ROOT));
                        TransferFile keyFile = new TransferFile(algoParam.getValue(), tranferFileType);
                        transferFiles.add(keyFile);
                        // The key is written only into a valid transfer file, but the file's path
                        // is passed to the process in either case.
                        if (keyFile.isValid())
                        	keyFile.writeKey(key);
        				option.append(keyFile.getCanonicalPath());
                    } else if (paramName.equals("KEY")) {
                        // Taken after any prefix was added, so this index points at the key value
                        // itself.
                        keyIndex = command.size();
                        option.append(key);
                    } else if (paramName.equals("MESSAGE_FILE")) {
                        TransferFile.TransferFileType tranferFileType = TransferFile.TransferFileType.valueOf(algoParam.getFiletype().toUpperCase(Locale.ROOT));
                        // Kept beyond the loop because the results are read from this file after
                        // the process ends.
                        messageTransferFile = new TransferFile(algoParam.getValue(), tranferFileType);
                        transferFiles.add(messageTransferFile);
        				option.append(messageTransferFile.getCanonicalPath());                    	
                    } else {
                    	option.append(algoParam.getValue());
                    }
        			command.add(option.toString());
        		}
            }


            // A copy is logged with the key value replaced, so the plain key never reaches the
            // log.
            List<String> loggedCommand = new ArrayList<String>(command);
            if (keyIndex >= 0)
                loggedCommand.set(keyIndex, "****");
            logger.log(Level.FINER, "Command parts: " + loggedCommand);
        	Runtime rt = Runtime.getRuntime();
            
	        File cmdDir;
	        try {
	            // The process runs in the directory holding the executable, taken from its
	            // canonical path so that a relative path is resolved first.
	            cmdDir = new File(exeDetectorPath).getCanonicalFile().getParentFile();
	        } catch (IOException e1) {
	            throw new IOOperationException("Can not resolve directory to start process from:\n" + exeDetectorPath, e1);
	        }
	        Process process;
			try {
				process = rt.exec(command.toArray(new String[command.size()]), null, cmdDir);
			} catch (IOException e) {
				throw new IOOperationException("I/O Error while executing EXE-Detector.", e);
			}
			
	        InputStream inputInputStream = process.getInputStream();
	        InputStream errorInputStream = process.getErrorStream();
	       
	        // Both output streams are handed to reader threads before waitFor, since a child
	        // process whose pipes are not read can block once their buffers fill.
	        new InputStreamReaderThread(inputInputStream, false).start();
	        new InputStreamReaderThread(errorInputStream, true).start();
	        
	        try {
				process.waitFor();
			} catch (InterruptedException e) {
				throw new IOOperationException("Execution of EXE-Detector aborted.", e);
			}
			
			File messageFile = messageTransferFile.getFile();
			FileInputStream fis = null;
			try {
				// The file type given for the message transfer file decides which parser is used.
				switch (messageTransferFile.getFileType()) {
					case TEXT :
						FileReader fr;
						try {
							fr = new FileReader(messageFile);
						} catch (FileNotFoundException e) {
							throw new IOOperationException("Outputfile not found (Probably this means, that the detection process failed):\n" + messageFile.getAbsolutePath(), e);
						}
			            BufferedReader br = new BufferedReader(fr);
			            String line;
			            while ((line = br.readLine()) != null) {
			            	// Each line holds the message, optionally followed by a tab and its
			            	// metadata; fields after the second are ignored, e.g. "abc\tmeta\tx"
			            	// gives message "abc" with metadata "meta".
			            	String[] splittedLine = line.split("\t");
			            	if (splittedLine.length == 1) {
			            		messages.add(new WatermarkMessage(splittedLine[0]));
			            	} else {
			            		messages.add(new WatermarkMessage(splittedLine[0], WatermarkMessage.parseMetaData(splittedLine[1])));
			            	}
			            }
			            br.close();
			            fr.close();
						break;
					case BINARY :
						try {
							fis = new FileInputStream(messageFile);
						} catch (FileNotFoundException e) {
							throw new IOOperationException("Outputfile not found: \"" + messageFile.getAbsolutePath() + "\"", e);
						}
						// An empty output file is reported as an error rather than as an empty
						// list of messages.
						if (fis.available() == 0)
							throw new IOOperationException("Error reading message from outputfile: "
									+ " \"" + messageFile.getAbsolutePath() + "\"");
						// Records repeat until a header lacks the marker: a 12-byte header, the
						// message bytes, a 12-byte metadata header, then the metadata bytes.
						while (true) {
							// try to read a watermark message header from the FileInputStream
							byte[] watermarkMessageHeader = new byte[12];
							fis.read(watermarkMessageHeader, 0, 12);
							
							// does a watermark message header follow or is the end of the file reached?
							if (watermarkMessageHeader[3] == '\\') {
	                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(watermarkMessageHeader));
	                            dis.skipBytes(4);
	                            // Header bytes 4 to 11 hold a big-endian bit count, rounded up to
	                            // whole bytes: 20 bits give ceil(2.5) = 3 bytes.
	                            int wmByteLength = (int) Math.ceil(dis.readLong()/8.0);
	                            // read in the corresponding watermark message and write it to an ArrayList of WatermarkMessages.
	    						byte[] watermarkMessageRaw = new byte[wmByteLength];
	    						fis.read(watermarkMessageRaw, 0, wmByteLength);
	    						
	    						// concatenate the header and the message
	    						byte[] watermarkMessage = new byte[wmByteLength + 12];
	    						int i;
	    						for (i = 0; i < 12; i++) {
	    							watermarkMessage[i] = watermarkMessageHeader[i];
	    						}
	    						for (i = 12; i < wmByteLength + 12; i++) {
	    							watermarkMessage[i] = watermarkMessageRaw[i - 12];
	    						}
	    						
	    						// metadata
	    						byte[] metaDataHeader = new byte[12];
	    						fis.read(metaDataHeader, 0, 12);
	    						
	                            dis = new DataInputStream(new ByteArrayInputStream(metaDataHeader));
	                            dis.skipBytes(4);
	                            // The metadata length is coded the same way, as a bit count
	                            // rounded up to whole bytes.
	                            int mdByteLength = (int) Math.ceil(dis.readLong()/8.0);
	    						byte[] metaData = new byte[mdByteLength];
	    						fis.read(metaData, 0, mdByteLength);
	    						
	    						// The metadata bytes become a String in the platform default
	    						// charset before they are parsed.
	    						messages.add(new WatermarkMessage(watermarkMessage, WatermarkMessage.parseMetaData(new String(metaData))));
							} else {
								// close FileInputStream
								fis.close();
								break;
							}
						}
						break;
				}
	        } catch (IOException e) {
				throw new IOOperationException("Error reading message from outputfile:\n" + messageFile.getAbsolutePath(), e);
			} catch (WatermarkException wm) {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						throw new IOOperationException("Error reading message from outputfile:\n" + messageFile.getAbsolutePath(), e);
					}
				}
				throw wm;
			}
        } finally {
			// Runs on success and on every exception, so delete is called on each transfer file,
			// including the one the key was written into.
			for (TransferFile file : transferFiles)
			    file.delete();
        }

        return messages;
	}

	/**
	 * Only MESSAGE_FILE is required, because detect reads its results from that file.
	 */
	private void checkParams(List<String> orderedParams) throws WatermarkException {
        // make sure that all necessary parameters are set
	    if (!orderedParams.contains("MESSAGE_FILE"))
            throw new WatermarkException("No message file parameter specified in algoDescription.xml. "
            		+ "Cannot transfer watermark message from or to algorithm on command line.");		
	}

}
