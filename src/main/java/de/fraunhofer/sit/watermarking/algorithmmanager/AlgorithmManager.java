package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented.DllDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented.ExeDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.DllEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.ExeEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.XMLProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the algorithms of an algorithm root and hands them out by name.
 * <p>
 * The root holds one folder per algorithm; a folder counts when it holds an
 * {@value #DESCRIPTION_FILE}. Folders without one are passed over, a folder whose description
 * cannot be used is logged and skipped. The description looks like this:
 * <pre>
 * &lt;algorithm name="TrailerMark"&gt;
 *   &lt;description&gt;free text&lt;/description&gt;          (optional)
 *   &lt;mediatype&gt;any&lt;/mediatype&gt;                    (optional, repeatable)
 *   &lt;regex&gt;.+&lt;/regex&gt;                            (optional, whole message must match)
 *   &lt;embedder type="exe" path="embed.sh"&gt;          (exe|dll: path relative to this folder;
 *                                                  java: class="full.class.Name")
 *     &lt;parameter name="COVER" necessity="required" prefix="-i"/&gt;
 *     ...
 *   &lt;/embedder&gt;
 *   &lt;detector type="dll" path="../libExample.so"&gt; ... &lt;/detector&gt;
 * &lt;/algorithm&gt;
 * </pre>
 * Parameters are given in command-line order. Attributes of {@code <parameter>}: {@code name}
 * (required), {@code necessity} ({@code required} or {@code optional}, default optional),
 * {@code prefix}, {@code filetype} ({@code text} or {@code binary}, for MESSAGE_FILE/KEY_FILE),
 * {@code default} (also the starting value), {@code type}, {@code label}, {@code description},
 * {@code inQuotes}. Embedder and detector each may be left out.
 */
public class AlgorithmManager {

	public static final String LOGGER_NAME = "de.fraunhofer.sit.watermarking.algorithmmanager";

	public static final String DESCRIPTION_FILE = "algoDescription.xml";

	/** Strong reference, so the level and handlers set here are not lost with the logger. */
	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

	private static final Handler CONSOLE_HANDLER = new ConsoleHandler();

	private static FileHandler fileHandler = null;

	private static String algorithmRoot = null;

	private static AlgorithmManager instance = null;

	static {
		// The logger prints through its own handler, so --verbose levels below INFO show too.
		LOGGER.setUseParentHandlers(false);
		LOGGER.addHandler(CONSOLE_HANDLER);
		setLogLevel(Level.INFO);
	}

	/** The root this instance was loaded from. */
	private final String root;

	private final TreeMap<String, Algorithm> algorithms = new TreeMap<String, Algorithm>();

	private AlgorithmManager(String root) {
		this.root = root;
	}

	public static synchronized void setAlgorithmRoot(String root) {
		algorithmRoot = root;
	}

	public static synchronized String getAlgorithmRoot() {
		return algorithmRoot;
	}

	/**
	 * Returns the manager for the root set last. It is loaded on first use and again only when
	 * the root has changed since.
	 */
	public static synchronized AlgorithmManager getInstance() throws WatermarkException {
		if (algorithmRoot == null) {
			throw new WatermarkException("No algorithm root set.");
		}
		if (!new File(algorithmRoot).isDirectory()) {
			throw new WatermarkException("Algorithm root \"" + algorithmRoot + "\" is not a directory.");
		}
		if (instance == null || !instance.root.equals(algorithmRoot)) {
			AlgorithmManager manager = new AlgorithmManager(algorithmRoot);
			manager.loadAlgorithms();
			instance = manager;
		}
		return instance;
	}

	/**
	 * Writes the log to the given file as well; null stops writing to a file.
	 */
	public static synchronized void setLogFilePath(String path) {
		if (fileHandler != null) {
			LOGGER.removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
		}
		if (path != null) {
			try {
				fileHandler = new FileHandler(path, true);
				fileHandler.setFormatter(new SimpleFormatter());
				fileHandler.setLevel(LOGGER.getLevel());
				LOGGER.addHandler(fileHandler);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Could not open log file \"" + path + "\".", e);
			}
		}
	}

	public static synchronized void setLogLevel(Level level) {
		LOGGER.setLevel(level);
		for (Handler handler : LOGGER.getHandlers()) {
			handler.setLevel(level);
		}
	}

	/**
	 * @return the algorithm of this name, or null if the root has none
	 */
	public Algorithm getAlgorithm(String name) {
		return algorithms.get(name);
	}

	/**
	 * @return the names of all loaded algorithms, sorted
	 */
	public List<String> getAllAlgorithms() {
		return new ArrayList<String>(algorithms.keySet());
	}

	private void loadAlgorithms() {
		File[] folders = new File(root).listFiles(File::isDirectory);
		Arrays.sort(folders);
		for (File folder : folders) {
			if (!new File(folder, DESCRIPTION_FILE).isFile()) {
				LOGGER.log(Level.FINE, "No " + DESCRIPTION_FILE + " in " + folder + ", skipped.");
				continue;
			}
			try {
				Algorithm algorithm = readAlgorithm(folder);
				algorithms.put(algorithm.getName(), algorithm);
				LOGGER.log(Level.FINE, "Algorithm " + algorithm.getName() + " loaded from " + folder);
			} catch (WatermarkException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Algorithm folder " + folder + " skipped: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Reads the description in the given algorithm folder and sets up its embedder and detector.
	 */
	static Algorithm readAlgorithm(File folder) throws WatermarkException {
		Element root;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(folder, DESCRIPTION_FILE));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			throw new XMLProcessingException("Could not read " + new File(folder, DESCRIPTION_FILE) + ": "
					+ e.getMessage(), e);
		}
		if (!"algorithm".equals(root.getTagName()) || root.getAttribute("name").isEmpty()) {
			throw new XMLProcessingException(DESCRIPTION_FILE + " in " + folder
					+ " needs an <algorithm name=\"...\"> element.");
		}
		Algorithm algorithm = new Algorithm(root.getAttribute("name"));
		for (Element child : children(root, null)) {
			String tag = child.getTagName();
			if ("description".equals(tag)) {
				algorithm.setDescription(child.getTextContent().trim());
			} else if ("mediatype".equals(tag)) {
				algorithm.addMediatype(child.getTextContent().trim());
			} else if ("regex".equals(tag)) {
				algorithm.setRegex(child.getTextContent().trim());
			} else if ("embedder".equals(tag)) {
				algorithm.setEmbedder(createEmbedder(folder, child));
			} else if ("detector".equals(tag)) {
				algorithm.setDetector(createDetector(folder, child));
			} else {
				throw new XMLProcessingException("Unknown element <" + tag + "> in " + DESCRIPTION_FILE
						+ " of " + folder);
			}
		}
		return algorithm;
	}

	private static WatermarkEmbedder createEmbedder(File folder, Element element) throws WatermarkException {
		String type = element.getAttribute("type");
		WatermarkEmbedder embedder;
		if ("exe".equals(type)) {
			ExeEmbedder exeEmbedder = new ExeEmbedder();
			exeEmbedder.setExeEmbedderPath(resolvePath(folder, element));
			embedder = exeEmbedder;
		} else if ("dll".equals(type)) {
			DllEmbedder dllEmbedder = new DllEmbedder();
			dllEmbedder.setDllEmbedderPath(resolvePath(folder, element));
			embedder = dllEmbedder;
		} else if ("java".equals(type)) {
			embedder = newInstance(element, WatermarkEmbedder.class);
		} else {
			throw new XMLProcessingException("Unknown embedder type \"" + type + "\" in " + folder);
		}
		List<String> ordered = new ArrayList<String>();
		embedder.setParameters(readParameters(element, ordered));
		embedder.setOrderedParameters(ordered);
		embedder.init();
		return embedder;
	}

	private static WatermarkDetector createDetector(File folder, Element element) throws WatermarkException {
		String type = element.getAttribute("type");
		WatermarkDetector detector;
		if ("exe".equals(type)) {
			ExeDetector exeDetector = new ExeDetector();
			exeDetector.setExeDetectorPath(resolvePath(folder, element));
			detector = exeDetector;
		} else if ("dll".equals(type)) {
			DllDetector dllDetector = new DllDetector();
			dllDetector.setDllDetectorPath(resolvePath(folder, element));
			detector = dllDetector;
		} else if ("java".equals(type)) {
			detector = newInstance(element, WatermarkDetector.class);
		} else {
			throw new XMLProcessingException("Unknown detector type \"" + type + "\" in " + folder);
		}
		List<String> ordered = new ArrayList<String>();
		detector.setParameters(readParameters(element, ordered));
		detector.setOrderedParameters(ordered);
		detector.init();
		return detector;
	}

	private static String resolvePath(File folder, Element element) throws XMLProcessingException {
		String path = element.getAttribute("path");
		if (path.isEmpty()) {
			throw new XMLProcessingException("<" + element.getTagName() + "> in " + folder + " needs a path.");
		}
		return new File(folder.getAbsoluteFile(), path).getPath();
	}

	private static <T> T newInstance(Element element, Class<T> kind) throws DynamicClassProcessingException {
		String className = element.getAttribute("class");
		try {
			return kind.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			throw new DynamicClassProcessingException("Could not create " + kind.getSimpleName() + " \""
					+ className + "\".", e);
		}
	}

	private static TreeMap<String, AlgorithmParameter> readParameters(Element element, List<String> ordered)
			throws XMLProcessingException {
		TreeMap<String, AlgorithmParameter> parameters = new TreeMap<String, AlgorithmParameter>();
		for (Element p : children(element, "parameter")) {
			String name = p.getAttribute("name");
			if (name.isEmpty()) {
				throw new XMLProcessingException("A <parameter> of <" + element.getTagName() + "> has no name.");
			}
			AlgorithmParameter parameter = new AlgorithmParameter(name);
			if (p.hasAttribute("necessity")) {
				parameter.setNecessity(p.getAttribute("necessity"));
			}
			if (p.hasAttribute("prefix")) {
				parameter.setPrefix(p.getAttribute("prefix"));
			}
			if (p.hasAttribute("filetype")) {
				parameter.setFiletype(p.getAttribute("filetype"));
			}
			if (p.hasAttribute("default")) {
				parameter.setDefaultValue(p.getAttribute("default"));
				parameter.setValue(p.getAttribute("default"));
			}
			if (p.hasAttribute("type")) {
				parameter.setType(p.getAttribute("type"));
			}
			if (p.hasAttribute("label")) {
				parameter.setLabel(p.getAttribute("label"));
			}
			if (p.hasAttribute("description")) {
				parameter.setDescription(p.getAttribute("description"));
			}
			parameter.setInQuotes(Boolean.parseBoolean(p.getAttribute("inQuotes")));
			parameters.put(name, parameter);
			ordered.add(name);
		}
		return parameters;
	}

	/** The element children of the given element, all of them or those with the given tag. */
	private static List<Element> children(Element element, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(node.getNodeName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
