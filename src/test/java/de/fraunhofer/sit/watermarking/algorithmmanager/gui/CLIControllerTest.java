/*
 * Tests of the command-line front end, run in process: each call builds a new model and
 * controller, parses the arguments and captures what the program prints. They embed a message in a
 * small binary cover and detect it again with both the executable and the library form of an
 * algorithm, write several covers into one output folder, and pass extra --param- values. They
 * also check the printed errors and usage text. Files are passed as file URIs under a JUnit
 * temporary folder, and the algorithm root is the one in target/algorithms.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line, run as the program runs it: a new model and controller per call, with
 * the example algorithm root the build assembles in target/algorithms.
 */
public class CLIControllerTest {

	/**
	 * Made absolute so it stays valid as a -r value whatever the working directory is.
	 */
	static final String ROOT = new File("target/algorithms").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the program with the given arguments and returns what it printed. */
	static String run(String... args) {
		// System.out is replaced by a buffer and restored in finally, even if parsing throws; the
		// buffer is then decoded with the platform charset.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			new CLIController(new AlgorithmManagerModel()).parseArguments(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private String uri(File f) {
		return f.toURI().toString();
	}

	private File cover(String name) throws IOException {
		File f = tmp.newFile(name);
		// The bytes include a NUL, a newline and 0xFF, so the cover is neither plain text nor a
		// single line.
		Files.write(f.toPath(), new byte[] {'c', 0, 'o', '\n', (byte) 0xff, 'v'});
		return f;
	}

	private void embedThenDetect(String algorithm) throws IOException {
		File cover = cover("cover.bin");
		File marked = new File(tmp.getRoot(), "marked.bin");
		// Short options for embedding and long ones for detecting, so both spellings are used.
		String embed = run("-r", ROOT, "-a", algorithm, "-x", "embed", "-c", uri(cover), "-w", uri(marked), "-m",
				"Hello World");
		assertTrue(embed, embed.contains("Embedding succeeded"));
		String detect = run("--algorithmRoot", ROOT, "--algorithm", algorithm, "--action", "detect",
				"--coverWatermarked", uri(marked));
		assertTrue(detect, detect.contains("Result: Hello World"));
		// The unmarked cover gives no result line.
		assertFalse(run("-r", ROOT, "-a", algorithm, "-x", "detect", "-w", uri(cover)).contains("Result:"));
	}

	@Test
	public void embedThenDetectWithExecutableAlgorithm() throws IOException {
		embedThenDetect("TrailerMark");
	}

	@Test
	public void embedThenDetectWithLibraryAlgorithm() throws IOException {
		embedThenDetect("TrailerMarkLib");
	}

	@Test
	public void twoCoversIntoDirectory() throws IOException {
		File out = tmp.newFolder("out");
		// Several covers go in one -c value, separated by "; ". With an output folder, each result
		// is named after its cover with _WM before the extension.
		String covers = uri(cover("a.txt")) + "; " + uri(cover("b.txt"));
		run("-r", ROOT, "-a", "TrailerMark", "-x", "embed", "-c", covers, "-w", uri(out), "-m", "two");
		for (String name : new String[] {"a_WM.txt", "b_WM.txt"}) {
			String detect = run("-r", ROOT, "-a", "TrailerMark", "-x", "detect", "-w", uri(new File(out, name)));
			assertTrue(name + ": " + detect, detect.contains("Result: two"));
		}
	}

	@Test
	public void coversInFolderWithDotIntoDirectory() throws IOException {
		File in = tmp.newFolder("in.d");
		File out = tmp.newFolder("out");
		// A file with no extension inside a folder whose name has a dot; the result is named
		// pic_WM. with a trailing dot, so the folder's dot is not taken as the file's extension.
		Files.write(new File(in, "pic").toPath(), new byte[] {'p'});
		String covers = uri(new File(in, "pic")) + "; " + uri(cover("b.txt"));
		run("-r", ROOT, "-a", "TrailerMark", "-x", "embed", "-c", covers, "-w", uri(out), "-m", "dot");
		assertTrue(run("-r", ROOT, "-a", "TrailerMark", "-x", "detect", "-w", uri(new File(out, "pic_WM.")))
				.contains("Result: dot"));
	}

	@Test
	public void unknownAdditionalParameterOfLibraryAlgorithmIsSkipped() throws IOException {
		File marked = new File(tmp.getRoot(), "marked.bin");
		String embed = run("-r", ROOT, "-a", "TrailerMarkLib", "-x", "embed", "-c", uri(cover("c.bin")), "-w",
				uri(marked), "-m", "hi", "--param-NOSUCH", "x");
		assertTrue(embed, embed.contains("Embedding succeeded"));
		String detect = run("-r", ROOT, "-a", "TrailerMarkLib", "-x", "detect", "-w", uri(marked), "--param-NOSUCH", "x");
		assertTrue(detect, detect.contains("Result: hi"));
	}

	@Test
	public void failuresAreReportedAndNotRun() throws IOException {
		// The root folder does not exist.
		String noRoot = run("-r", new File(tmp.getRoot(), "none").getPath(), "-a", "TrailerMark", "-x", "detect", "-w",
				"file:/none");
		assertTrue(noRoot, noRoot.contains("Could not load the algorithm root."));

		// A space makes the URI invalid; the error is printed and detection never runs.
		String badUri = run("-r", ROOT, "-a", "TrailerMark", "-x", "detect", "-w", "file:/a b");
		assertTrue(badUri, badUri.contains("not a valid URI"));
		assertFalse(badUri, badUri.contains("Detecting finished"));

		// A cover file that does not exist makes the embedding fail with its own message.
		String noCover = run("-r", ROOT, "-a", "TrailerMark", "-x", "embed", "-c", uri(new File(tmp.getRoot(), "none")),
				"-w", uri(new File(tmp.getRoot(), "out")), "-m", "x");
		assertTrue(noCover, noCover.contains("Embedding failed."));
		assertFalse(noCover, noCover.contains("Embedding succeeded"));
	}

	@Test
	public void usageListsExtraParametersWithoutCoverWm() {
		// An algorithm but no action: the usage text lists that algorithm's extra parameters.
		String usage = run("-r", ROOT, "-a", "TrailerMark");
		assertTrue(usage, usage.contains("No action given"));
		assertTrue(usage, usage.contains("--param-MARKER"));
		assertTrue(usage, usage.contains("--param-MESSAGE_FILE"));
		// Parameters whose names begin with COVER are not offered as --param- options.
		assertFalse(usage, usage.contains("--param-COVER"));
		// the detection example names the watermarked cover
		assertTrue(usage, usage.contains("--action detect --coverWatermarked"));
	}

	@Test
	public void usageOfDetectorOnlyAlgorithm() throws IOException {
		// A root holding one algorithm that has only a detector with a single parameter; its usage
		// gets a detecting section that starts with that parameter.
		File algo = tmp.newFolder("root", "Det");
		Files.write(new File(algo, "algoDescription.xml").toPath(), ("<algorithm name='Det'><detector type='exe'"
				+ " path='d'><parameter name='LEVEL'/></detector></algorithm>").getBytes("UTF-8"));
		String usage = run("-r", algo.getParent(), "-a", "Det");
		assertTrue(usage, usage.contains("Additional parameters for detecting:\n\t--param-LEVEL"));
	}

	@Test
	public void missingInputAndUnknownOption() throws IOException {
		// Embedding is asked for with -w but no -c.
		String noCover = run("-r", ROOT, "-a", "TrailerMark", "-x", "embed", "-m", "x", "-w", uri(tmp.newFile()));
		assertTrue(noCover, noCover.contains("No cover given."));
		assertFalse(noCover, noCover.contains("Starting"));

		// The unknown option comes first; the checks below show that parsing stops at it.
		String unknown = run("--bogus", "x", "-r", ROOT, "-a", "TrailerMark", "-x", "detect", "-w", "file:/none");
		assertTrue(unknown, unknown.contains("Unknown option: --bogus = x"));
		// stops there: one view, one usage text, no run
		assertEquals(unknown, unknown.indexOf("Unknown option"), unknown.lastIndexOf("Unknown option"));
		assertEquals(unknown, unknown.indexOf("Examples:"), unknown.lastIndexOf("Examples:"));
		assertFalse(unknown, unknown.contains("Starting"));

		// No arguments at all.
		assertTrue(run().contains("Missing or wrong input"));
	}

	@Test
	public void additionalParameterReachesEmbedder() throws IOException {
		// own copy of the algorithm, so the changed parameter stays out of the other tests
		File root = tmp.newFolder("root");
		File algo = new File(root, "TrailerMark");
		algo.mkdir();
		// Copies the built algorithm's files one by one with their file attributes, into a root of
		// its own.
		for (File f : new File(ROOT, "TrailerMark").listFiles()) {
			Files.copy(f.toPath(), new File(algo, f.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		File marked = new File(tmp.getRoot(), "marked.txt");
		run("-r", root.getPath(), "-a", "TrailerMark", "-x", "embed", "-c", uri(cover("c.txt")), "-w", uri(marked),
				"-m", "hi", "--param-MARKER", "CUSTOM");
		// ISO-8859-1 maps each byte to one char, so the binary bytes of the cover cannot break the
		// reading of lines.
		List<String> lines = Files.readAllLines(marked.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		// The last line is the marker, a colon and the message in Base64: "hi" becomes aGk=.
		assertEquals("CUSTOM:aGk=", lines.get(lines.size() - 1));
	}

	@Test
	public void verboseSetsLogLevel() {
		// The level set through -v stays on the shared logger after the run, so finally resets it
		// to INFO for the other tests.
		Logger logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);
		try {
			run("-v", "finer", "-r", ROOT);
			assertEquals(Level.FINER, logger.getLevel());
		} finally {
			AlgorithmManager.setLogLevel(Level.INFO);
		}
	}
}
