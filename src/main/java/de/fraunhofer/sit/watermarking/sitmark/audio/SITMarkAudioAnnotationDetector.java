package de.fraunhofer.sit.watermarking.sitmark.audio;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;
import de.fraunhofer.sit.watermarking.sitmark.jnihelper.LibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class SITMarkAudioAnnotationDetector extends DetectorPrototype implements StreamWatermarkDetector {

	/**
	 * the penalty (1/1024) by which the score is multiplied if the minimum number
	 * of calls to the feed method was not reached
	 */
	private static final double BELOW_MINIMUM_FEED_CALLS_PENALTY = 0.0009765625;

	public static final String AUDIOANN_NET_MESSAGE_LENGTH_PARAM = "NetMessageLength";
	public static final String AUDIOANN_FREQ_MIN_PARAM = "FreqMin";
	public static final String AUDIOANN_FREQ_MAX_PARAM = "FreqMax";
	public static final String AUDIOANN_ECC_TYPE_PARAM = "ErrorCorrectionType";
	public static final String AUDIOANN_WM_REDUNDANCY_PARAM = "WMRedundancy";
	public static final String AUDIOANN_SAMPLE_FREQUENCY_PARAM = "SampleFrequence";
	public static final String AUDIOANN_RINGBUFFER_LENGTH_PARAM = "RingbufferLength";
	public static final String AUDIOANN_LOG_FILE_PARAM = "LogFilePath";
	public static final String AUDIOANN_SCORE_THRESHOLD_PARAM = "ScoreThreshold";
	public static final String AUDIOANN_RETURN_TIME_PARAM = "ReturnTime";
	public static final String AUDIOANN_WRAPPER_LIBRARY_PARAM = "AudioAnnotationWrapperLibrary";
	public static final String AUDIOANN_MINIMUM_FEED_CALLS = "MinimumFeedCalls";

	protected int netMessLen;
	protected int freqMin;
	protected int freqMax;
	protected int useEcc;
	protected int wmRedundancy;
	protected int sampleFreq;
	protected int ringBufferLength;
	protected String outLog;
	private int minimumFeedCalls;
	private int detectorId;
	protected double scoreThreshold;
	protected int maxReturnTime;

	/**
	 * Readies the detector by setting fallback parameters (as templates for the
	 * hard-coded parameter names) and loads the library named by the
	 * "AudioAnnotationWrapperLibrary" parameter.
	 */
	public void initWithoutAlgoman() throws WatermarkException {
		// Any earlier parameters are replaced, so each call starts from these defaults only.
		this.setParameters(new TreeMap<>());
		this.initParam(AUDIOANN_WRAPPER_LIBRARY_PARAM, "SITMarkAudioAnnotation");
		this.initParam(AUDIOANN_NET_MESSAGE_LENGTH_PARAM, "24");
		this.initParam(AUDIOANN_FREQ_MIN_PARAM, "2000");
		this.initParam(AUDIOANN_FREQ_MAX_PARAM, "10000");
		this.initParam(AUDIOANN_ECC_TYPE_PARAM, "1");
		this.initParam(AUDIOANN_WM_REDUNDANCY_PARAM, "2");
		this.initParam(AUDIOANN_SAMPLE_FREQUENCY_PARAM, "44100");
		this.initParam(AUDIOANN_RINGBUFFER_LENGTH_PARAM, "-1");
		this.initParam(AUDIOANN_LOG_FILE_PARAM, "ignore.log");
		this.initParam(AUDIOANN_SCORE_THRESHOLD_PARAM, "0.5");
		this.initParam(AUDIOANN_RETURN_TIME_PARAM, "5");
		this.initParam(AUDIOANN_MINIMUM_FEED_CALLS, "20");
		AlgorithmParameter audioAnnWrapperLibParam = getParameter(AUDIOANN_WRAPPER_LIBRARY_PARAM);
		// The library must be loaded before reinitialize, which calls the native initialize. The
		// name is mapped to the platform file name, for example libSITMarkAudioAnnotation.so or
		// SITMarkAudioAnnotation.dll.
		System.loadLibrary(audioAnnWrapperLibParam.getValue());
		reinitialize();
	}

	/**
	 * Initializes the parameters and reinitializes the detector (JNI) with those
	 * parameters.
	 */
	public void reinitialize() throws IllegalParameterException {
		initializeParameters();
		// Each call replaces detectorId. Later native calls all use this latest id.
		this.detectorId = initialize(this.netMessLen, this.freqMin, this.freqMax, this.useEcc, this.wmRedundancy,
				this.sampleFreq, this.ringBufferLength, null);
	}

	/**
	 * Generates well-formed parameters from the given parameter name and value
	 * combination.
	 * 
	 * @param paramName
	 * @param paramValue
	 */
	private void initParam(String paramName, String paramValue) {
		AlgorithmParameter param = new AlgorithmParameter(paramName);
		param.setValue(paramValue);
		this.setParameter(param);
	}

	/**
	 * Loads the audio annotation wrapper library and initializes the detector.
	 */
	@Override
	public void init() throws WatermarkException {
		LibraryLoader libraryLoader = new LibraryLoader();
		AlgorithmParameter audioAnnWrapperLibParam = getParameter(AUDIOANN_WRAPPER_LIBRARY_PARAM);
		// The same step as in initWithoutAlgoman, but this path uses the parameters already set on
		// the detector.
		libraryLoader.loadImageMarkWrapperLibrary(audioAnnWrapperLibParam);
		reinitialize();
	}

	/**
	 * Calls {@link #detect(InputStream)} and logs that the <code>key</code>
	 * parameter will be ignored.
	 */
	@Override
	public List<WatermarkMessage> detect(InputStream coverWatermarked, String key) throws WatermarkException {
		System.err.println("WARNING: detect()-method with key called. "
				+ "Keys are not supported in " + this.getClass().getName() + ". Ignoring key.");
		// The key is dropped; the result is the same as calling detect without a key.
		return detect(coverWatermarked);
	}

	/**
	 * @param coverWatermarked
	 *            a signed 16 bit 1-channel little endian PCM audio stream
	 */
	@Override
	public List<WatermarkMessage> detect(InputStream coverWatermarked) throws WatermarkException {
		/*
		 * After every feedDetector(readAudioFrame, read) call -> check the returned
		 * score; once it reaches the score threshold -> getAccumulatedMessage()
		 */
		
		final int bufferSize = getFrameSize(detectorId) * 2;
		byte[] readAudioFrame = new byte[bufferSize];
		// -1 keeps the first loop pass from stopping early as long as the threshold is above -1.
		double score = -1;
		int read = -1;
		int totalRead = 0;
		int feedCalls = 0;
		boolean timeLimitReached = false;
		try {
			// The loop ends on threshold, time limit or end of stream. Only end of stream yields
			// an empty result.
			while (score < scoreThreshold && !timeLimitReached) {
				// read from input stream
				read = coverWatermarked.read(readAudioFrame);
				if (read == -1) {
					break;
				}
				// A read may return fewer bytes than the buffer holds; only the first read bytes
				// are passed to the detector.
				score = feedDetector(detectorId, readAudioFrame, read);
				totalRead += read;
				feedCalls++;
				// time limit for whole input stream
				if (computeElapsedTime(totalRead) >= maxReturnTime) {
					// The time limit is measured in seconds of audio consumed, not wall-clock
					// time.
					timeLimitReached = true;
				} else {
					timeLimitReached = false;
				}
				//check if minimum number of feed calls are met, otherwise dampen the score
				if (feedCalls < minimumFeedCalls) {
					// Dampening here only affects the loop test. The message returned later is
					// scored again by the native side.
					score *= BELOW_MINIMUM_FEED_CALLS_PENALTY;
				}
			}
			// If the time limit stopped the loop, the accumulated message is returned even when
			// its score is below the threshold.
			return read != -1 ? Arrays.asList(getAccumulatedMessage(detectorId)) : Collections.emptyList();
		} catch (IOException e) {
			throw new IOOperationException("Problem reading PCM input stream", e);
		}
	}

	/**
	 * Sets all relevant parameters by parsing internal parameter map.
	 */
	private void initializeParameters() throws IllegalParameterException {
		try {
			this.netMessLen = Integer.parseInt(getParameter(AUDIOANN_NET_MESSAGE_LENGTH_PARAM).getValue());
			this.freqMin = Integer.parseInt(getParameter(AUDIOANN_FREQ_MIN_PARAM).getValue());
			this.freqMax = Integer.parseInt(getParameter(AUDIOANN_FREQ_MAX_PARAM).getValue());
			// Parsed as a byte, so values outside -128..127 fail and end up as an
			// IllegalParameterException.
			this.useEcc = Byte.parseByte(getParameter(AUDIOANN_ECC_TYPE_PARAM).getValue());
			this.wmRedundancy = Integer.parseInt(getParameter(AUDIOANN_WM_REDUNDANCY_PARAM).getValue());
			this.sampleFreq = Integer.parseInt(getParameter(AUDIOANN_SAMPLE_FREQUENCY_PARAM).getValue());
			this.ringBufferLength = Integer.parseInt(getParameter(AUDIOANN_RINGBUFFER_LENGTH_PARAM).getValue());
			this.outLog = getParameter(AUDIOANN_LOG_FILE_PARAM).getValue();
			this.scoreThreshold = Double.parseDouble(getParameter(AUDIOANN_SCORE_THRESHOLD_PARAM).getValue());
			this.maxReturnTime = Integer.parseInt(getParameter(AUDIOANN_RETURN_TIME_PARAM).getValue());
		} catch (NumberFormatException nfe) {
			// The original NumberFormatException is kept as the cause. The message lists the raw
			// values so the bad one can be spotted.
			throw new IllegalParameterException(String.format("Error parsing one of the following parameters:\n"
					+ "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n"
					+ "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n" + "\t(%s\t\"%s\")\n"
					+ "\t(%s\t\"%s\")", AUDIOANN_NET_MESSAGE_LENGTH_PARAM,
					getParameter(AUDIOANN_NET_MESSAGE_LENGTH_PARAM).getValue(), AUDIOANN_FREQ_MIN_PARAM,
					getParameter(AUDIOANN_FREQ_MIN_PARAM).getValue(), AUDIOANN_FREQ_MAX_PARAM,
					getParameter(AUDIOANN_FREQ_MAX_PARAM).getValue(), AUDIOANN_ECC_TYPE_PARAM,
					getParameter(AUDIOANN_ECC_TYPE_PARAM).getValue(), AUDIOANN_WM_REDUNDANCY_PARAM,
					getParameter(AUDIOANN_WM_REDUNDANCY_PARAM).getValue(), AUDIOANN_SAMPLE_FREQUENCY_PARAM,
					getParameter(AUDIOANN_SAMPLE_FREQUENCY_PARAM).getValue(), AUDIOANN_RINGBUFFER_LENGTH_PARAM,
					getParameter(AUDIOANN_RINGBUFFER_LENGTH_PARAM).getValue(), AUDIOANN_SCORE_THRESHOLD_PARAM,
					getParameter(AUDIOANN_SCORE_THRESHOLD_PARAM).getValue(), AUDIOANN_RETURN_TIME_PARAM,
					getParameter(AUDIOANN_RETURN_TIME_PARAM).getValue()),
					nfe);

		}
	}

	/**
	 * Collects the watermark accumulated by the detector over the input signal,
	 * split into the net message and the remaining CRC part, together with its
	 * score.
	 * 
	 * @param detectorId
	 *            the detector ID given to the native layer.
	 * @return decoded watermark with score and CRC as metadata.
	 * @throws IOOperationException
	 */
	private WatermarkMessage getAccumulatedMessage(int detectorId) throws IOOperationException {

		int decodedMessageLength = getDecodedMessageLength(detectorId);
		char[] decodedMessageBuffer = new char[decodedMessageLength];
		double score = getAccumulatedMessageFromDetector(detectorId, decodedMessageBuffer);
		// The decoded length must be at least netMessLen, or copyValueOf throws. Example: with
		// netMessLen 24 and a decoded length of 32, chars 0..23 form the message and chars 24..31
		// the CRC.
		String netMessage = String.copyValueOf(decodedMessageBuffer, 0, netMessLen);
		String crc = String.copyValueOf(decodedMessageBuffer, netMessLen, decodedMessageBuffer.length - netMessLen);
		HashMap<String, String> metadata = new HashMap<String, String>();
		metadata.put("score", Double.valueOf(score).toString());
		metadata.put("CRC", crc);
		return new WatermarkMessage(netMessage, metadata, "binary");
	}

	/**
	 * Computes the already processed time in whole seconds for a 16 bit mono PCM
	 * stream: each second holds sampleFreq samples of 2 bytes each.
	 * 
	 * @param totalRead
	 *            the total number of bytes already read from the input stream.
	 * @return elapsed time based on the total amount of bytes already read.
	 */
	private int computeElapsedTime(int totalRead) {
		// Integer division truncates to whole seconds. Example: at 44100 Hz one second is 88200
		// bytes, so a limit of 5 is reached after 441000 bytes.
		return totalRead / (sampleFreq * 2);
	}

	/**
	 * Native library native interface method.
	 * 
	 * @param netMessageLength
	 * @param freqMin
	 * @param freqMax
	 * @param errorCorrectionType
	 * @param wmRedundancy
	 * @param sampleFrequency
	 * @param ringBufferLength
	 * @param logFilePath
	 */
	private native int initialize(int netMessageLength, int freqMin, int freqMax, int errorCorrectionType,
			int wmRedundancy, int sampleFrequency, int ringBufferLength, String logFilePath);

	/**
	 * Native library native interface method.
	 * 
	 * @param detectorId
	 */
	private native int getFrameSize(int detectorId);

	/**
	 * Native library native interface method.
	 * 
	 * @param detectorId
	 */
	private native int getDecodedMessageLength(int detectorId);

	/**
	 * Native library native interface method.
	 * 
	 * @param detectorId
	 * @param chunk
	 * @param chunkLength
	 */
	private native double feedDetector(int detectorId, byte[] chunk, int chunkLength);

	/**
	 * Native library native interface method.
	 * 
	 * @param detectorId
	 * @param decodedMessageBuffer
	 */
	private native double getAccumulatedMessageFromDetector(int detectorId, char[] decodedMessageBuffer);

}
