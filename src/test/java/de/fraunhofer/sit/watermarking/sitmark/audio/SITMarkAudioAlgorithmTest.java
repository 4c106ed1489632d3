/*
 * Checks the SITMarkAudio algorithm end to end through the command line. run() calls
 * CLIController.main with captured standard output. One test reads the usage text. The other
 * embeds a message into random audio through the CLI, then reads the marked file back with the
 * detector that AlgorithmManager loads from the same root.
 */
package de.fraunhofer.sit.watermarking.sitmark.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.gui.CLIController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SITMarkAudio algorithm of the example algorithm root the build assembles. */
public class SITMarkAudioAlgorithmTest {

	/**
	 * The path is resolved against the working directory when the class loads, so the tests must
	 * run where the build leaves target/algorithms.
	 */
	private static final String ROOT = new File("target/algorithms").getAbsolutePath();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Swaps System.out for a buffer and restores it in the finally block even if main throws; the
	 * returned text is everything CLIController printed.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			CLIController.main(args);
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	@Test
	public void usageTextListsTheDetectorParameters() {
		String usage = run("-r", ROOT, "-a", "SITMarkAudio");

		// Only the part from the first "detecting" onward is searched; if that word is missing,
		// indexOf gives -1 and substring throws, which fails the test.
		String detecting = usage.substring(usage.indexOf("detecting"));
		for (String name : new String[] {"AudioAnnotationWrapperLibrary", "NetMessageLength", "FreqMin", "FreqMax",
				"ErrorCorrectionType", "WMRedundancy", "SampleFrequence", "RingbufferLength", "LogFilePath",
				"ScoreThreshold", "ReturnTime"}) {
			// The trailing newline makes each name match a whole option, so "--param-FreqMinimum"
			// would not satisfy "FreqMin".
			assertTrue(name, detecting.contains("--param-" + name + "\n"));
		}
	}

	@Test
	public void embedsThroughTheCommandLineAndItsDetectorReadsTheMessage() throws Exception {
		File cover = temp.newFile("cover.pcm");
		File marked = new File(temp.getRoot(), "marked.pcm");
		// The cover is 44100 random bytes from a fixed seed, so every run embeds into the same
		// audio.
		byte[] audio = new byte[44100];
		new Random(2).nextBytes(audio);
		Files.write(cover.toPath(), audio);

		run("-r", ROOT, "-a", "SITMarkAudio", "-x", "embed", "-c", cover.toURI().toString(),
				"-w", marked.toURI().toString(), "-m", "01AB3F");

		// The root is set before getInstance, so the manager loads the same algorithms the CLI
		// used.
		AlgorithmManager.setAlgorithmRoot(ROOT);
		StreamWatermarkDetector detector = AlgorithmManager.getInstance().getAlgorithm("SITMarkAudio")
				.getDetector(StreamWatermarkDetector.class);
		List<WatermarkMessage> found;
		try (InputStream in = new FileInputStream(marked)) {
			found = detector.detect(in);
		}
		assertEquals(1, found.size());
		assertTrue(Double.parseDouble(found.get(0).getMetaDate("score")) >= 0.9);
		// The hex message "01AB3F" given with -m comes back as these three bytes.
		assertArrayEquals(new byte[] {0x01, (byte) 0xAB, 0x3F}, found.get(0).getTrimmedBytes());
	}
}
