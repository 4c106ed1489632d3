/*
 * Records 16-bit mono microphone audio at 44.1 kHz and scans it for audio watermarks on a
 * background thread. StartRecording opens the recorder and starts the decode thread. StopRecording
 * clears the shared volatile fRecording flag, waits for that thread and then releases the
 * recorder, so the two calls must alternate. The decode loop fills a fixed buffer, hands each full
 * buffer to the feedback renderer and to the detector, and posts MSGID_DECODED to the activity's
 * handler after two matching confident detections. fPaused, set when a code is posted, stops
 * detection while capture and rendering go on.
 */
package com.velmera.mojotags;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.sitmark.audio.SITMarkAudioAnnotationDetector;

import java.io.ByteArrayInputStream;
import java.util.List;

public class CaptureAudio {
	
	private static final String TAG = CaptureAudio.class.getSimpleName();
    private final MainActivity	_objActivity;
    private final AudioFeedbackGL _objFeedback;
    /**
     * Volatile because it is written on the caller's thread and read by the decode loop on its own
     * thread.
     */
    private volatile boolean	fRecording;
    /**
     * Set to true by the decode thread just before it posts a code, and cleared by StartRecording.
     * While it is true, full buffers are still rendered but are not given to the detector.
     */
    public boolean		fPaused;
    private Thread		thdDecode;

	SITMarkAudioAnnotationDetector objDetector;
	
    //=========================================================
    //  Construction
    //
	private static final int RECORDER_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Caps each read at 2048 16-bit samples, which is 4096 bytes.
	 */
	private static final int RECORDER_SAMPLES_PER_READ = 2048;
	private int iAudioBufSize;
	private int iDecodeBufSize;
	private AudioRecord	objRecorder;
	
    public CaptureAudio(MainActivity objActivity, AudioFeedbackGL objFeedback) {
        _objActivity = objActivity;
        _objFeedback = objFeedback;
        // 50 ms of 16-bit mono audio at 44.1 kHz
        iDecodeBufSize = 4410;

		iAudioBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS,
						RECORDER_AUDIO_ENCODING);

		// Sets a floor of 16384 bytes whatever the device minimum is. A negative error code from
		// getMinBufferSize also falls under this floor.
		if (iAudioBufSize < 16384) {
			iAudioBufSize = 16384;
		}

        fRecording = false;
        fPaused = false;
        objRecorder = null;
        thdDecode = null;
        objDetector = new SITMarkAudioAnnotationDetector();
    }

    public void StartRecording() {
        if (!fRecording) {
            objRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                    iAudioBufSize);
            // If the recorder does not initialize, it is released, no thread starts and
            // fRecording stays false, so a later call tries again.
            if (objRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                objRecorder.startRecording();
                fPaused = false;
                // The flag must be true before the thread starts, because the loop exits at once
                // while it is false.
                fRecording = true;
                thdDecode = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DecodeAudioStream();
                    }
                }, "AudioDecoder");
                thdDecode.start();
            } else { // 	if (objRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                objRecorder.release();
                objRecorder = null;
            }
        } // 	if (!fRecording)
    } // 	public void StartRecording()

    public void StopRecording() {
        if (fRecording) {
            // Clearing the flag makes the decode loop exit at its next check; the recorder is
            // released once the thread has ended.
            fRecording = false;
            try {
                // The join comes before release so that the loop is never reading from a released
                // recorder.
                thdDecode.join();
            } catch (InterruptedException e) {}
            objRecorder.release();
            objRecorder = null;
            thdDecode = null;
        }
    }

    private void DecodeAudioStream() {
        try {
            // If initialization fails, the thread ends here while fRecording stays true, so
            // StopRecording still joins and releases normally.
            objDetector.initWithoutAlgoman();
        } catch (Throwable e) {
            return;
        }
        try {
            // Each of the four parameters is set in its own try block, so one failure leaves the
            // others applied. The reinitialize call below then puts them into effect.
            AlgorithmParameter objParam = objDetector.getParameter("ErrorCorrectionType");
            objParam.setValue("1");
            objDetector.setParameter(objParam);
        } catch (Throwable e) {}
        try {
            AlgorithmParameter objParam = objDetector.getParameter("WMRedundancy");
            objParam.setValue("2");
            objDetector.setParameter(objParam);
        } catch (Throwable e) {}
        try {
            AlgorithmParameter objParam = objDetector.getParameter("FreqMin");
            objParam.setValue("3000");
            objDetector.setParameter(objParam);
        } catch (Throwable e) {}
        try {
            AlgorithmParameter objParam = objDetector.getParameter("FreqMax");
            objParam.setValue("10000");
            objDetector.setParameter(objParam);
        } catch (Throwable e) {}
        try {
            objDetector.reinitialize();
        } catch (Throwable e) {}

        byte[]	abData = new byte[iDecodeBufSize];
        int		iOffset = 0, iBytesRead, iSequence = 0, iDetects = 0, iSeqInitCnt = 80;
        long    lElapsed;
        // The loop takes a local snapshot of the recorder. The field is cleared only after
        // StopRecording's join, so the snapshot stays valid for the whole loop.
        AudioRecord	objRcrdr = objRecorder;
        ByteArrayInputStream	bais = new ByteArrayInputStream(abData);
        boolean fMsgFound;
        List<WatermarkMessage> lstMsgs;
        String  strLastMark = "", strWMark;
        WatermarkMessage	objWMMsg;
        double  dblConf;
        byte[]  abWMark;

        // Marks position 0 so that reset() rewinds to the start. The stream wraps abData itself,
        // so each refill of the array is what the next detect pass reads.
        bais.mark(0);
        while (fRecording && objRcrdr != null) {
			// Worked example: with the 4410-byte buffer, the first read asks for 4096 bytes and
			// the next for the remaining 314.
			int iReadSize = abData.length - iOffset;
			if (iReadSize > (RECORDER_SAMPLES_PER_READ * 2)) {
				iReadSize = (RECORDER_SAMPLES_PER_READ * 2);
			}
			iBytesRead = objRcrdr.read(abData, iOffset, iReadSize);
			// Zero or negative results from read, which are error codes, are skipped, and the read
			// is tried again.
			if (iBytesRead > 0) {
				iOffset += iBytesRead;
				if (iOffset >= abData.length) {
					_objFeedback._objRenderer.SetSampleData(abData);

					//  every iSeqInitCnt full buffers the detector
					//  is reinitialized
					++iSequence;
					// At 50 ms per buffer, 80 buffers is about 4 s since the last reinitialization
					// or the last confident detection.
					if (iSequence >= iSeqInitCnt) {
						iSequence = 0;
						try {
							objDetector.reinitialize();
						} catch (Throwable e) {}
					}

					fMsgFound = true;
					iOffset = 0;
					// Detection repeats on the same buffer while it keeps returning messages,
					// whatever their confidence. The first empty or failed result ends the pass.
					while (!fPaused && fMsgFound) {
						lElapsed = SystemClock.elapsedRealtime();
						lstMsgs = null;
						try {
							lstMsgs = objDetector.detect(bais);
						} catch (Throwable e) {}
						lElapsed = SystemClock.elapsedRealtime() - lElapsed;

						if ((lstMsgs != null) && (lstMsgs.size() >= 1)) {
							objWMMsg = lstMsgs.get(0);
							dblConf = Double.parseDouble(objWMMsg.getMetaDate("score"));
							Log.e(TAG, String.format("Seq=%04d Ticks=%04d Num=%d Conf=%f - %s", iSequence, lElapsed, iDetects, dblConf, objWMMsg.toString()));
							if (dblConf >= 0.9f) {
								iSequence = 0;
								abWMark = objWMMsg.getTrimmedBytes();
								if ((abWMark != null) && (abWMark.length >= 3)) {
									// The last three payload bytes become six hex digits; for
									// example, 0x0A, 0xB3, 0x07 give "0AB307".
									int iIdx = (abWMark.length - 3);
									strWMark = String.format("%02X%02X%02X",
											abWMark[iIdx],
											abWMark[iIdx + 1],
											abWMark[iIdx + 2]);
									// The count restarts when the code changes. Empty results do
									// not reset it, so the two matching hits may come from
									// different buffers.
									if (strWMark.compareTo(strLastMark) != 0) {
										iDetects = 0;
										strLastMark = strWMark;
									}

									++iDetects;
									if (iDetects >= 2) {
										iDetects = 0;
										strLastMark = "";
										// Pausing before the send stops further detection until
										// fPaused is cleared.
										if (_objActivity.IsNewCode(strWMark)) {
											Handler objHndlr = _objActivity.GetHandler();
											if (objHndlr != null) {
												Message objMsg = Message.obtain(objHndlr,
														DecodeHandler.MSGID_DECODED, 8, 203, strWMark);
												if (objMsg != null) {
                                                    fPaused = true;
													objMsg.sendToTarget();
												}
											}
										}
									}
								} else {
									strLastMark = "";
									iDetects = 0;
								}
							} else { // if (dblConf >= 0.9f)
								strLastMark = "";
								iDetects = 0;
							} // if (dblConf >= 0.9f) {
						} else { // if ((lstMsgs != null) && (lstMsgs.size() >= 1))
							fMsgFound = false;
						} // if ((lstMsgs != null) && (lstMsgs.size() >= 1))
					} // while (!fPaused && fMsgFound) {

					// Rewinds the stream to the mark so that the next full buffer is read from its
					// start.
					bais.reset();
				} // if (iOffset >= abData.length) {
			} // if (iBytesRead > 0) {
		} // 	while (fRecording && objRcrdr != null) {
    } // 	private void DecodeAudioStream() {
}
