/*
 * Tests of the Swing window that the command line opens with --view gui, and of the GUI
 * controller's detection path. The window test finds the shown GUIView among the open frames. It
 * fills the fields and clicks Start on the event dispatch thread, then reads the status text and
 * the result dialog. The controller test embeds through the command line, then runs detection
 * through a model whose observer records the results. All windows are disposed after each test.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window as "--view gui" opens it (needs a display; the README command runs under Xvfb), and
 * the detection path of its controller.
 */
public class GUIViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Disposes every window, dialogs a failed test left open among them, so later tests do not
		// find them.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/**
	 * Depth-first search of the component tree for the first component of the given type. When
	 * text is given, the component is cast to JButton and its label compared, so text must be null
	 * for any other type.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String onEdt(java.util.concurrent.Callable<String> call) throws Exception {
		AtomicReference<String> result = new AtomicReference<String>();
		// invokeAndWait runs the call on the event dispatch thread and blocks until it ends;
		// checked exceptions are wrapped in RuntimeException, and the result comes out through the
		// AtomicReference.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Waits for the message dialog a click opened, closes it and returns its text. */
	private static String dialogText() throws Exception {
		// Polls up to 300 times, 100 ms apart, about 30 seconds in all, then gives up with null.
		for (int i = 0; i < 300; i++) {
			String text = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					// The first showing dialog is taken to be the one the click opened; it is
					// closed before its message is returned.
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
						w.dispose();
						return String.valueOf(pane.getMessage());
					}
				}
				return null;
			});
			if (text != null) {
				return text;
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void embedThenDetectInTheWindow() throws Exception {
		File cover = tmp.newFile("cover.txt");
		Files.write(cover.toPath(), "cover\n".getBytes("UTF-8"));
		File marked = new File(tmp.getRoot(), "marked.txt");

		// Runs the same entry point as the command line; the window is then looked for among the
		// frames.
		new CLIController(new AlgorithmManagerModel()).parseArguments(
				new String[] {"--view", "gui", "-r", CLIControllerTest.ROOT});
		GUIView view = null;
		for (Frame f : Frame.getFrames()) {
			// If several GUIViews are showing, the last one found is used.
			if (f instanceof GUIView && f.isShowing()) {
				view = (GUIView) f;
			}
		}
		assertNotNull("window not shown", view);
		// An effectively final copy, so the lambdas below can use it.
		GUIView v = view;
		JButton start = find(v.getContentPane(), JButton.class, "Start");

		onEdt(() -> {
			// At least two algorithms are loaded, and choosing TrailerMark fills the parameter
			// table, whose first row names MARKER.
			assertTrue(v.cbAlgorithms.getItemCount() >= 2);
			v.cbAlgorithms.setSelectedItem("TrailerMark");
			assertEquals("MARKER", v.jtParameters.getValueAt(0, 0));
			v.tfCover.setText(cover.toURI().toString());
			v.tfCoverWatermarked.setText(marked.toURI().toString());
			v.tfMessage.setText("Hello GUI");
			start.doClick();
			return null;
		});
		String status = onEdt(() -> find(v.getContentPane(), JTextArea.class, null).getText());
		assertTrue(status, status.contains("Embedding succeeded"));

		onEdt(() -> {
			// Switching to detection leaves two rows in the parameter table.
			v.rbDetect.doClick();
			assertEquals(2, v.jtParameters.getRowCount());
			return null;
		});
		// Queued without waiting, so the test thread stays free to poll for the result dialog
		// while the click runs.
		SwingUtilities.invokeLater(start::doClick);
		assertEquals("Result: \"Hello GUI\"", dialogText());
	}

	@Test
	public void controllerDetectsInWatermarkedCover() throws Exception {
		File cover = tmp.newFile("c.txt");
		File marked = new File(tmp.getRoot(), "m.txt");
		// Embeds through the command line first, so the marked file exists for the controller to
		// detect in.
		CLIControllerTest.run("-r", CLIControllerTest.ROOT, "-a", "TrailerMark", "-x", "embed", "-c",
				cover.toURI().toString(), "-w", marked.toURI().toString(), "-m", "via controller");

		AlgorithmManagerModel model = new AlgorithmManagerModel();
		List<String> results = new ArrayList<String>();
		// Results and user notifications go into one list, so an unexpected notification shows up
		// in the final comparison.
		model.addAlgorithmManagerModelObserver(new AlgorithmManagerModelObserver() {
			public void printResult(String result) { results.add(result); }
			public void printUserNotification(String n) { results.add("notification: " + n); }
			public void printStatusNotification(String s) { }
			public void printAvailableAlgorithms(List<String> all) { }
			public void printRequiredParametersMap(Map<String, AlgorithmParameter> p, String action) { }
			public void printUsage() { }
		});
		model.initAlgorithmManager(CLIControllerTest.ROOT);
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("action", "detect");
		parameters.put("algorithm", "TrailerMark");
		// Detection reads the watermarked cover; the cover and the key are given as empty strings.
		parameters.put("cover", "");
		parameters.put("cover_wm", marked.toURI().toString());
		parameters.put("key", "");
		// The empty second map means no additional parameters.
		new GUIController(model).startWatermarkingProcess(parameters, new TreeMap<String, String>());
		// Exactly one result, the embedded message, and no notifications.
		assertEquals("[via controller]", results.toString());
	}
}
