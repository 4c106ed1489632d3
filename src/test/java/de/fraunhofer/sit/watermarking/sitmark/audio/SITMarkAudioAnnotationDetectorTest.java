/*
 * Feeds the audio detector synthetic 16-bit PCM that the pcm helper builds, with or without an
 * embedded mark. The tests cover three cases: a clean read, rejection of unmarked audio or a bad
 * check, and a mark whose samples arrive over two detect calls. setUp changes four parameters and
 * then calls reinitialize, so each test starts with those values.
 */
package de.fraunhofer.sit.watermarking.sitmark.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The audio detector over the SITMarkAudioAnnotation stand-in, set up as CaptureAudio sets it up.
 * Marked audio carries the stand-in's mark: in each sample's lowest bit, blocks of the sync word
 * 0xE25B, the message bits and their CRC-16/CCITT.
 */
public class SITMarkAudioAnnotationDetectorTest {

	/**
	 * 24 bits, which are the three bytes 0x01, 0xAB and 0x3F.
	 */
	private static final String MESSAGE = "000000011010101100111111"; // 01AB3F

	private SITMarkAudioAnnotationDetector detector;

	@Before
	public void setUp() throws Exception {
		detector = new SITMarkAudioAnnotationDetector();
		detector.initWithoutAlgoman();
		set("ErrorCorrectionType", "1");
		set("WMRedundancy", "2");
		set("FreqMin", "3000");
		set("FreqMax", "10000");
		detector.reinitialize();
	}

	/**
	 * Reads the parameter, changes its value and writes it back; the change is applied only by the
	 * reinitialize call that follows in setUp.
	 */
	private void set(String name, String value) {
		AlgorithmParameter param = detector.getParameter(name);
		param.setValue(value);
		detector.setParameter(param);
	}

	/** Sine tone with noise, 16-bit LE mono; the mark's bits go into the lowest bits if given. */
	private static byte[] pcm(int samples, String message, boolean breakCheck) {
		Random random = new Random(4);
		int[] bits = null;
		if (message != null) {
			// One block is 16 sync bits, the message bits and 16 CRC bits: 16 + 24 + 16 = 56 bits,
			// one per sample.
			bits = new int[16 + message.length() + 16];
			// Bitwise CRC, most significant bit first, starting at 0xFFFF with polynomial 0x1021:
			// each step XORs the register's top bit with the message bit, shifts left, and XORs in
			// 0x1021 when that result was 1.
			int crc = 0xFFFF;
			for (int i = 0; i < message.length(); i++) {
				int bit = message.charAt(i) - '0';
				bits[16 + i] = bit;
				int top = ((crc >> 15) & 1) ^ bit;
				crc = (crc << 1) & 0xFFFF;
				if (top != 0) {
					crc ^= 0x1021;
				}
			}
			if (breakCheck) {
				// Flipping the lowest CRC bit keeps the sync word and message intact, so only the
				// check fails.
				crc ^= 1;
			}
			for (int i = 0; i < 16; i++) {
				bits[i] = (0xE25B >> (15 - i)) & 1;
				bits[16 + message.length() + i] = (crc >> (15 - i)) & 1;
			}
		}
		byte[] out = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// Amplitude 6000 plus Gaussian noise with standard deviation 800 stays well inside the
			// signed 16-bit range.
			int s = (int) (6000 * Math.sin(i * 0.07) + random.nextGaussian() * 800);
			if (bits != null) {
				// Replaces the lowest bit; i % 56 repeats the block, so sample 56 carries sync bit
				// 0 again.
				s = (s & ~1) | bits[i % bits.length];
			}
			// Little-endian: low byte first, then high byte.
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
		return out;
	}

	private static double score(WatermarkMessage message) {
		return Double.parseDouble(message.getMetaDate("score"));
	}

	@Test
	public void readsTheMessageOfMarkedAudio() throws Exception {
		// 2205 samples hold 39 whole blocks plus 21 samples of a fortieth.
		List<WatermarkMessage> found = detector.detect(new ByteArrayInputStream(pcm(2205, MESSAGE, false)));

		assertEquals(1, found.size());
		assertTrue(score(found.get(0)) >= 0.9);
		assertEquals(MESSAGE, found.get(0).toString());
		assertArrayEquals(new byte[] {0x01, (byte) 0xAB, 0x3F}, found.get(0).getTrimmedBytes());
		assertEquals(16, found.get(0).getMetaDate("CRC").length());
	}

	@Test
	public void unmarkedAudioOrABrokenCheckIsNotConfident() throws Exception {
		// The inner loop passes when nothing is found too; only results that are found must score
		// below 0.9.
		for (byte[] audio : Arrays.asList(pcm(44100, null, false), pcm(44100, MESSAGE, true))) {
			for (WatermarkMessage message : detector.detect(new ByteArrayInputStream(audio))) {
				assertTrue(score(message) < 0.9);
			}
		}
	}

	@Test
	public void aMarkSplitOverTwoBuffersIsReadInTheSecond() throws Exception {
		// Two blocks of 56 samples; the first buffer ends inside the second block.
		byte[] audio = pcm(112, MESSAGE, false);
		// 150 bytes are 75 samples: the whole first block and 19 samples of the second; the rest
		// of the second block follows in the other buffer.
		byte[] first = Arrays.copyOfRange(audio, 0, 150);
		byte[] second = Arrays.copyOfRange(audio, 150, audio.length);

		assertEquals(0, detector.detect(new ByteArrayInputStream(first)).size());
		// The second buffer holds only 37 samples, fewer than one block, so this read depends on
		// the detector keeping samples from the previous detect call.
		List<WatermarkMessage> found = detector.detect(new ByteArrayInputStream(second));
		assertEquals(1, found.size());
		assertTrue(score(found.get(0)) >= 0.9);
		assertEquals(MESSAGE, found.get(0).toString());
	}
}
