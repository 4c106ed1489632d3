/*
 * Tests of reading algorithm descriptions from folders and of the files that carry data to and
 * from executable algorithms. Each test builds its algorithm folders under a JUnit temporary
 * folder, writing the description file whose name AlgorithmManager defines. It then reads one
 * folder with readAlgorithm, or a whole root through setAlgorithmRoot and getInstance. The
 * transfer-file tests create many files in one folder from several threads, and write into a
 * folder that has been removed.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented.ExeDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.TransferFile;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.XMLProcessingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading an algorithm root and its algoDescription.xml files; the transfer files of its executables. */
public class AlgorithmManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the folder, with any missing parents, writes the XML as UTF-8 into its description
	 * file and returns the folder.
	 */
	private File algorithm(File root, String folder, String xml) throws IOException {
		File dir = new File(root, folder);
		dir.mkdirs();
		Files.write(new File(dir, AlgorithmManager.DESCRIPTION_FILE).toPath(), xml.getBytes("UTF-8"));
		return dir;
	}

	private void assertRejected(Class<? extends WatermarkException> expected, String xml) throws IOException {
		// The folder is named after the current nano time, so each call in one test writes a
		// separate folder.
		File dir = algorithm(tmp.getRoot(), "algo" + System.nanoTime(), xml);
		try {
			AlgorithmManager.readAlgorithm(dir);
			fail("accepted: " + xml);
		} catch (WatermarkException e) {
			// The exact class is compared, so a subclass of the expected exception fails; the XML
			// is the failure message.
			assertEquals(xml, expected, e.getClass());
		}
	}

	@Test
	public void descriptionErrors() throws IOException {
		// In order: XML that never closes, an algorithm without a name, an unknown detector type
		// and an exe detector without a path fail as XML errors; a Java class that cannot be
		// found, or one that is not a detector, fails as a class error.
		assertRejected(XMLProcessingException.class, "<algorithm name='A'><detector type='exe' path='d'>");
		assertRejected(XMLProcessingException.class, "<algorithm><detector type='exe' path='d'/></algorithm>");
		assertRejected(XMLProcessingException.class, "<algorithm name='A'><detector type='bat' path='d'/></algorithm>");
		assertRejected(XMLProcessingException.class, "<algorithm name='A'><detector type='exe'/></algorithm>");
		assertRejected(DynamicClassProcessingException.class,
				"<algorithm name='A'><detector type='java' class='no.such.Detector'/></algorithm>");
		assertRejected(DynamicClassProcessingException.class,
				"<algorithm name='A'><detector type='java' class='java.lang.String'/></algorithm>");
	}

	@Test
	public void descriptionGivesParametersInOrderWithDefaults() throws IOException, WatermarkException {
		// The first parameter sets every attribute; the second sets only name and necessity.
		File dir = algorithm(tmp.getRoot(), "A", "<algorithm name='A'><regex>[0-9]+</regex>"
				+ "<detector type='exe' path='bin/detect'>"
				+ "<parameter name='MESSAGE_FILE' necessity='required' prefix='-o' filetype='text' default='/tmp'/>"
				+ "<parameter name='COVER_WM' necessity='required'/></detector></algorithm>");
		Algorithm algorithm = AlgorithmManager.readAlgorithm(dir);
		ExeDetector detector = algorithm.getDetector(ExeDetector.class);
		// Parameters keep the order in which they are written.
		assertEquals(Arrays.asList("MESSAGE_FILE", "COVER_WM"), detector.getOrderedParameters());
		AlgorithmParameter messageFile = detector.getParameter("MESSAGE_FILE");
		assertEquals("-o", messageFile.getPrefix());
		assertEquals("text", messageFile.getFiletype());
		assertEquals("/tmp", messageFile.getValue());
		assertEquals(AlgorithmParameter.REQUIRED, messageFile.getNecessity());
		// The exe path is resolved against the algorithm's absolute folder, not the working
		// directory.
		assertEquals(new File(dir.getAbsoluteFile(), "bin/detect").getPath(), detector.getExeDetectorPath());
		assertEquals("[0-9]+", algorithm.getRegex());
	}

	@Test
	public void rootSkipsBrokenFoldersAndReloadsOnlyOnChange() throws IOException, WatermarkException {
		File root = tmp.newFolder("root");
		// Three folders: a good one, one whose XML is broken, and one with no description file at
		// all.
		algorithm(root, "good", "<algorithm name='Good'><detector type='exe' path='d'/></algorithm>");
		algorithm(root, "broken", "<algorithm name='Broken'>");
		new File(root, "notes").mkdir();

		AlgorithmManager.setAlgorithmRoot(root.getPath());
		AlgorithmManager manager = AlgorithmManager.getInstance();
		// Only the good folder is loaded; the broken one is skipped instead of failing the whole
		// root.
		assertEquals(Arrays.asList("Good"), manager.getAllAlgorithms());
		assertEquals(null, manager.getAlgorithm("Broken"));
		// The same root gives the same instance.
		assertSame(manager, AlgorithmManager.getInstance());

		// Switching to another root gives a manager for that root, and switching back builds a new
		// instance rather than reusing the first.
		AlgorithmManager.setAlgorithmRoot(tmp.newFolder("other").getPath());
		assertTrue(AlgorithmManager.getInstance().getAllAlgorithms().isEmpty());
		AlgorithmManager.setAlgorithmRoot(root.getPath());
		assertNotSame(manager, AlgorithmManager.getInstance());

		// A root that does not exist fails at getInstance, and the message names the path.
		AlgorithmManager.setAlgorithmRoot(new File(root, "missing").getPath());
		try {
			AlgorithmManager.getInstance();
			fail("missing root accepted");
		} catch (WatermarkException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing"));
		}
	}

	@Test
	public void concurrentTransferFilesInOneFolderGetTheirOwnNames() throws Exception {
		// Eight threads each create 25 files in the same folder, 200 in all; each file must be
		// valid and its canonical path new to the shared set.
		final String dir = tmp.newFolder("transfer").getPath();
		final Set<String> paths = ConcurrentHashMap.newKeySet();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> runs = new ArrayList<Future<?>>();
		for (int t = 0; t < 8; t++) {
			runs.add(pool.submit(() -> {
				for (int i = 0; i < 25; i++) {
					TransferFile file = new TransferFile(dir, TransferFile.TransferFileType.TEXT);
					// Set.add returns false for a path already seen, so two files given one name
					// fail here.
					assertTrue(file.getCanonicalPath(), file.isValid() && paths.add(file.getCanonicalPath()));
				}
				return null;
			}));
		}
		for (Future<?> run : runs) {
			// get rethrows a failure from a worker, wrapped in ExecutionException, so it fails the
			// test.
			run.get();
		}
		pool.shutdown();
		assertEquals(200, paths.size());
	}

	@Test
	public void transferFileWriteToARemovedFolderFails() throws Exception {
		File dir = tmp.newFolder("removed");
		TransferFile file = new TransferFile(dir.getPath(), TransferFile.TransferFileType.TEXT);
		// The file and then its folder are removed; both must succeed for the write below to meet
		// a missing folder.
		assertTrue(file.delete() && dir.delete());
		try {
			// The failure must surface as IOOperationException in particular.
			file.writeMessage(new WatermarkMessage("m"));
			fail("write reported no error");
		} catch (IOOperationException expected) {
		}
	}
}
