package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.Algorithm;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the AlgorithmManager, checks the command parameter maps and runs embedding or detection.
 * Every outcome, including each error, reaches the caller only through the registered observers;
 * no method here returns a result or throws a WatermarkException.
 */
public class AlgorithmManagerModel {

    /** Listeners **/
    private final List<AlgorithmManagerModelObserver> observers = new ArrayList<AlgorithmManagerModelObserver>();
    /**
     * Observers are kept in insertion order and duplicates are allowed, so an observer added twice
     * is notified twice. Observers should not add or remove observers while a notification is
     * running, since the list is iterated directly.
     */
    public void addAlgorithmManagerModelObserver(AlgorithmManagerModelObserver observer) {
        observers.add(observer);
    }
    public void removeAlgorithmManagerModelObserver(AlgorithmManagerModelObserver observer) {
        observers.remove(observer);
    }
    public void notifyPrintUserNotification(String userNotification) {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printUserNotification(userNotification);
        }
    }
    public void notifyPrintStatusNotification(String statusNotification) {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printStatusNotification(statusNotification);
        }
    }
    public void notifyPrintResult(String result) {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printResult(result);
        }
    }
    public void notifiyPrintAvailableAlgorithms(List<String> allAlgorithms) {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printAvailableAlgorithms(allAlgorithms);
        }
    }
    public void notifyPrintRequiredParametersMap(Map<String, AlgorithmParameter> requiredParameters,
            String action) {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printRequiredParametersMap(requiredParameters, action);
        }
    }
    public void notifyPrintUsage() {
        for (final AlgorithmManagerModelObserver observer:observers) {
            observer.printUsage();
        }
    }

    /**
     * Prefixes in an algorithm manger command
     **/
    public static final String ALGORITHM_MANAGER_ALGORITHM_ROOT = "algorithmRoot";
    public static final String ALGORITHM_MANAGER_ALGORITHM = "algorithm";
    public static final String ALGORITHM_MANAGER_COVER = "cover";
    public static final String ALGORITHM_MANAGER_COVER_WM = "cover_wm";
    public static final String ALGORITHM_MANAGER_WATERMARK_MESSAGE =
        "watermarkMessage";
    public static final String ALGORITHM_MANAGER_KEY = "key";
    public static final String ALGORITHM_MANAGER_ACTION = "action";
    public static final String ALGORITHM_MANAGER_ACTION_EMBED = "embed";
    public static final String ALGORITHM_MANAGER_ACTION_DETECT = "detect";

    /** The {@link AlgorithmManager} in use **/
    private AlgorithmManager algoMan = null;

    /**
     * initialize the algorithmmanager. The parent folder of the algorithms to
     * be loaded needs to be provided.
     * The method needs to be called once before embedding / detecting
     * processes are intended to be started.
     * 
     * @param algorithmManagerRoot
     *            Parent folder of the algorithms to be loaded
     **/
    public void initAlgorithmManager(String algorithmManagerRoot) {
        try {
            // The root is set before getInstance is called, so the instance is obtained with the
            // root from this request.
            AlgorithmManager.setAlgorithmRoot(algorithmManagerRoot);
            algoMan = AlgorithmManager.getInstance();
        } catch (WatermarkException we) {
            // On failure algoMan is left unchanged. It stays null on a first call, so
            // isAlgorithmManagerInitialized keeps returning false.
            notifyPrintUserNotification(
                    GUIMessages.getString(
                        "AlgorithmManagerModel.ErrorInstantiatingAlgoRoot")
                    + '\n'
                    + we.getMessage());
            AlgorithmManager.setLogFilePath(null);
        }
    }

    /**
     * @return true if a algorithmManager has been initialized, else false.
     **/
    public boolean isAlgorithmManagerInitialized() {
        return algoMan != null;
    }

    /***************************************************************************
     * MAIN STARTING PROCEDURE FOR ALGORITHMS **
     **************************************************************************/
    /**
     * Starts detecting / embedding process. During the process, notifications
     * are sent over observers.
     * 
     * @param parameters
     *            A Map containing all the required parameters (cover, watermark
     *            message, algorithm, etc.)
     * @param additionalParameters
     *            A Map containing all additional parameters (not in the
     *            parameters Map)
     **/
    public void startWatermarkingProcess(Map<String, String> parameters,
            Map<String, String> additionalParameters) {
        if (isBasicInputCorrect(parameters)) {
            // Initialisation runs on every request before the action is read, so the algorithm
            // root given with each command is applied again.
            initAlgorithmManager(parameters
                .get(ALGORITHM_MANAGER_ALGORITHM_ROOT));
            // The constant is compared against the map value, so a missing action is null and
            // falls through to the usage branch instead of throwing.
            if (ALGORITHM_MANAGER_ACTION_EMBED.equals(parameters
                    .get(ALGORITHM_MANAGER_ACTION))) {
                if (isEmbedInputCorrect(parameters)) {
                    startEmbeddingProcess(parameters, additionalParameters);
                }
            } else if (ALGORITHM_MANAGER_ACTION_DETECT.equals(parameters
                    .get(ALGORITHM_MANAGER_ACTION))) {
                if (isDetectInputCorrect(parameters)) {
                    startDetectingProcess(parameters, additionalParameters);
                }
            } else {
                notifyPrintUserNotification(GUIMessages
                    .getString("AlgorithmManagerModel.NoActionSpecified"));
                notifyPrintUsage();
            }
        }
    }

    /**
     * @return true, if the basic input is sufficient, false
     *         otherwise
     * @param parameters
     *            Map with required and additional parameters
     **/
    private boolean isBasicInputCorrect(Map<String, String> parameters) {
        boolean correctInput;
        // A missing key and an empty value are rejected alike. The root is checked before the
        // algorithm name, so only the first missing one is reported.
        if (parameters.get(ALGORITHM_MANAGER_ALGORITHM_ROOT) == null
                || parameters.get(ALGORITHM_MANAGER_ALGORITHM_ROOT)
                    .equals("")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoAlgorithmRootSpecified"));
            notifyPrintUsage();
            correctInput = false;
        } else if (parameters.get(ALGORITHM_MANAGER_ALGORITHM) == null
                || parameters.get(ALGORITHM_MANAGER_ALGORITHM).equals("")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoAlgorithmSpecified"));
            notifyPrintUsage();
            correctInput = false;
        } else {
            correctInput = true;
        }
        return correctInput;
    }

    /**
     * @return true, if the embedding input is sufficient, false
     *         otherwise
     * @param parameters
     *            Map with required and additional parameters
     **/
    private boolean isEmbedInputCorrect(Map<String, String> parameters) {
        boolean correctInput = true;
        // Cover, message and output cover are checked in that order. Only the first one missing is
        // named, and usage is printed once after all the checks.
        if (!parameters.containsKey(ALGORITHM_MANAGER_COVER)
                || parameters.get(ALGORITHM_MANAGER_COVER).equals("")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoCoverSpecified"));
            correctInput = false;
        } else if (!parameters.containsKey(ALGORITHM_MANAGER_WATERMARK_MESSAGE)
                || parameters.get(ALGORITHM_MANAGER_WATERMARK_MESSAGE).equals(
                "")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoWatermarkMessageSpecified"));
            correctInput = false;
        } else if (!parameters.containsKey(ALGORITHM_MANAGER_COVER_WM)
                || parameters.get(ALGORITHM_MANAGER_COVER_WM).equals("")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoOutputCoverSpecified"));
            correctInput = false;
        }
        if (!correctInput) {
            notifyPrintUsage();
        }
        return correctInput;
    }

    /**
     * Start the embedding process. The necessary parameters (Cover,
     * Watermarked Cover, the algorithm and WatermarkEmbedder) are taken from
     * the given parameter maps.
     * The method prints out status and even error messages during the process.
     * 
     * @param embeddingParameters
     *            A Map containing all the required parameters (cover, watermark
     *            message, algorithm, etc.)
     * @param additionalParameters
     *            A Map containing all additional parameters (not in the
     *            parameters Map)
     **/
    public void startEmbeddingProcess(Map<String, String> embeddingParameters,
            Map<String, String> additionalParameters) {
        notifyPrintStatusNotification(
                GUIMessages
                    .getString("AlgorithmManagerModel.StartingEmbeddingProcess"));
        // start the embed process
        // get the algorithm to embed with
        final String algorithmName =
            embeddingParameters.get(ALGORITHM_MANAGER_ALGORITHM);
        // Without a loaded algorithm root (initAlgorithmManager failed) no algorithm is found.
        final Algorithm algorithm = algoMan == null ? null : algoMan.getAlgorithm(algorithmName);
        if (algorithm != null) {
            WatermarkKey key;
            final URIWatermarkEmbedder watermarkEmbedder =
                algorithm.getEmbedder(URIWatermarkEmbedder.class);
            try {
                // start the embedder with the provided Covers and other
                // parameters
                String coversText =
                    embeddingParameters.get(ALGORITHM_MANAGER_COVER);
                // Several covers are separated by exactly semicolon plus space. "file:/a/x.png;
                // file:/a/y.png" gives two covers, while "file:/a/x.png;file:/a/y.png" stays one.
                final String[] covers = coversText.split("; ");
                for (int i = 0; i < covers.length; i++) {
                    boolean flawedURI = false;
                    try {
                        URI cover = new URI(covers[i]);
                        WatermarkMessage wm;
                        URI coverWatermarked;
                        wm =
                            new WatermarkMessage(
                                    embeddingParameters
                                        .get(
                                                ALGORITHM_MANAGER_WATERMARK_MESSAGE));
                        // With one cover, cover_wm is the output URI itself. With several covers,
                        // it must name a directory and the output name is derived from each cover.
                        if (covers.length == 1) {
                            coverWatermarked =
                                new URI(embeddingParameters
                                    .get(ALGORITHM_MANAGER_COVER_WM));
                        } else {
                            // getting just the file name
                            String tempString = covers[i];
                            String fileName;
                            String fileSuffix;
                            // The name runs from after the last "/" to the last ".". For example
                            // "file:/in/pic.png" gives fileName "pic" and fileSuffix "png". A dot
                            // before the last "/" (e.g. "file:/in.d/pic") is not a suffix.
                            if (tempString.lastIndexOf(".") > tempString.lastIndexOf("/")) {
                                fileName =
                                    tempString
                                        .substring(tempString
                                            .lastIndexOf("/") + 1, tempString
                                            .lastIndexOf("."));
                                fileSuffix =
                                    tempString
                                        .substring(tempString
                                            .lastIndexOf(".") + 1, tempString
                                            .length());
                            } else {
                                fileName =
                                    tempString
                                        .substring(tempString
                                            .lastIndexOf("/") + 1, tempString
                                            .length());
                                // For a cover without a dot, the output name still ends in "_WM."
                                // followed by an empty suffix.
                                fileSuffix = "";
                            }
                            final String directory =
                                embeddingParameters
                                    .get(ALGORITHM_MANAGER_COVER_WM);
                            // The directory is checked again for every cover. It must be an
                            // absolute file URI naming an existing directory, because java.io.File
                            // only accepts such URIs.
                            if (!new File(new URI(directory)).isDirectory()) {
                                notifyPrintUserNotification(GUIMessages
                                    .getString(
                                        "AlgorithmManagerModel.MultipleCovers"));
                                // skip this cover and go on with the next one
                                continue;
                            }
                            // The directory string is concatenated directly, so it needs a
                            // trailing "/". "file:/out/" with "pic" and "png" gives
                            // "file:/out/pic_WM.png".
                            coverWatermarked =
                                URI.create(directory + fileName + "_WM."
                                        + fileSuffix);
                        }
                        String keyString =
                            embeddingParameters.get(ALGORITHM_MANAGER_KEY);
                        // If available, the additional parameters are set to
                        // the WatermarkEmbedder
                        if (additionalParameters != null) {
                            for (final String algoParamName : additionalParameters
                                .keySet()) {
                                final String algoParamValue =
                                    additionalParameters.get(algoParamName);
                                final AlgorithmParameter algoParam =
                                    watermarkEmbedder
                                        .getParameter(algoParamName);
                                if (algoParam != null) {
                                    algoParam.setValue(algoParamValue);
                                    watermarkEmbedder.setParameter(algoParam);
                                }
                            }
                        }
                        try {
                            // wrap the key string in a WatermarkKey object
                            if (keyString == null || keyString.equals("")) {
                                keyString = "";
                                key = new WatermarkKey(keyString);
                            } else {
                                key = new WatermarkKey(keyString);
                            }
                            // finally, start the embedding process
                            watermarkEmbedder.embed(cover, wm,
                                    coverWatermarked, key);
                            // The progress part uses a single backslash. The second of three
                            // covers prints "(2\3)".
                            notifyPrintStatusNotification(GUIMessages
                                .getString(
                                    "AlgorithmManagerModel.EmbeddingSucceeded")
                                    + cover
                                    + '\t'
                                    + "(" + (i + 1) + "\\"
                                    + covers.length + ")");
                        } catch (WatermarkException we) {
                            // A failed embed is reported together with the algorithm's parameters,
                            // and the loop goes on with the next cover.
                            notifyPrintUserNotification(GUIMessages
                                .getString(
                                    "AlgorithmManagerModel.EmbeddingFailedBecause"));
                            printParametersForAlgorithm(algorithmName,
                                    ALGORITHM_MANAGER_ACTION_EMBED);
                            we.printStackTrace();
                        }
                    } catch (URISyntaxException e) {
                        // A syntax error in the cover, the output URI or the output directory also
                        // ends up here.
                        flawedURI = true;
                    }
                    // if a URI was flawed, print the flawed URI and go on
                    // with the next cover
                    if (flawedURI) {
                        // The message shows the whole cover parameter, not just the entry that
                        // failed. Processing continues with the next cover.
                        notifyPrintUserNotification(GUIMessages
                            .getString(
                                    "AlgorithmManagerModel.EmbeddingFailedBecauseURI")
                                + embeddingParameters
                                    .get(ALGORITHM_MANAGER_COVER));
                    }
                }
            } catch (IOOperationException ioe) {
                // This handler sits outside the cover loop, so an IOOperationException ends the
                // run and leaves the remaining covers unprocessed.
                notifyPrintUserNotification(GUIMessages
                    .getString("AlgorithmManagerModel.EmbeddingFailedBecauseWM")
                        + embeddingParameters
                            .get(ALGORITHM_MANAGER_WATERMARK_MESSAGE));
            }
        } else {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.CouldNotRetrieveAlgo")
                    + algorithmName);
        }
    }

    /**
     * @return true, if the detecting input is sufficient, false
     *         otherwise
     **/
    private boolean isDetectInputCorrect(Map<String, String> parameters) {
        boolean correctInput;
        // Detection only needs the watermarked cover. Cover and message are not required.
        if (!parameters.containsKey(ALGORITHM_MANAGER_COVER_WM)
                || parameters.get(ALGORITHM_MANAGER_COVER_WM).equals("")) {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.NoWatermarkedCoverSpecified"));
            notifyPrintUsage();
            correctInput = false;
        } else {
            correctInput = true;
        }
        return correctInput;
    }

    /**
     * Start the detecting process. The necessary parameters (the algorithm and
     * the watermarked cover) are taken from the given parameter maps.
     * The method prints out status and even error messages during the
     * process.
     * 
     * @param detectingParameters
     *            A Map containing all the required parameters (cover, watermark
     *            message, algorithm, etc.)
     * @param additionalParameters
     *            A Map containing all additional parameters (not in the
     *            parameters Map)
     **/
    public void startDetectingProcess(Map<String, String> detectingParameters,
            Map<String, String> additionalParameters) {
        notifyPrintStatusNotification(
                GUIMessages
                    .getString("AlgorithmManagerModel.StartingDetectingProcess"));
        // start the detecting process
        // get the algorithm to detect with
        final String algorithmName =
            detectingParameters.get(ALGORITHM_MANAGER_ALGORITHM);
        final Algorithm algorithm = algoMan == null ? null : algoMan.getAlgorithm(algorithmName);
        if (algorithm != null) {
            final URIWatermarkDetector watermarkDetector =
                algorithm.getDetector(URIWatermarkDetector.class);
            // start the detector with the provided Covers and other parameters
            URI cover_wm = null;
            String keyString = null;
            WatermarkKey key;
            try {
                cover_wm =
                    new URI(
                            detectingParameters
                                .get(ALGORITHM_MANAGER_COVER_WM));
                // The key is read only when the URI parses.
                keyString = detectingParameters.get(ALGORITHM_MANAGER_KEY);
            } catch (URISyntaxException e1) {
                notifyPrintUserNotification(GUIMessages
                    .getString("AlgorithmManagerModel.DetectingFailedBecauseURI")
                        + '\n'
                        + detectingParameters
                            .get(ALGORITHM_MANAGER_COVER_WM));
                return;
            }
            // Unknown parameter names are skipped, just as in embedding.
            if (additionalParameters != null) {
                final Iterator<String> iter =
                    additionalParameters.keySet().iterator();
                while (iter.hasNext()) {
                    final String algoParamName = iter.next();
                    final String algoParamValue =
                        additionalParameters.get(algoParamName);
                    final AlgorithmParameter algoParam =
                        watermarkDetector.getParameter(algoParamName);
                    if (algoParam != null) {
                        algoParam.setValue(algoParamValue);
                        watermarkDetector.setParameter(algoParam);
                    }
                }
            }
            try {
                // finally, start the detecting process and print the result
                List<WatermarkMessage> detectedMessages;
                // A null or empty key is passed on as a WatermarkKey of an empty string, as in
                // embedding.
                if (keyString == null || keyString.equals("")) {
                    keyString = "";
                    key = new WatermarkKey(keyString);
                    detectedMessages = watermarkDetector.detect(cover_wm, key);
                } else {
                    key = new WatermarkKey(keyString);
                    detectedMessages = watermarkDetector.detect(cover_wm, key);
                }
                // Success is reported even when the detector returns no messages. Each message
                // found becomes its own result notification.
                notifyPrintStatusNotification(GUIMessages
                    .getString("AlgorithmManagerModel.DetectingSucceeded"));
                for (final WatermarkMessage message : detectedMessages) {
                    notifyPrintResult(message.toText());
                }
            } catch (WatermarkException we) {
                notifyPrintUserNotification(GUIMessages
                    .getString("AlgorithmManagerModel.DetectingFailedBecause")
                        + we.getMessage());
                printParametersForAlgorithm(algorithmName,
                        ALGORITHM_MANAGER_ACTION_DETECT);
                we.printStackTrace();
            }
        } else {
            notifyPrintUserNotification(GUIMessages
                .getString("AlgorithmManagerModel.CouldNotRetrieveAlgo")
                    + algorithmName);
        }
    }

    /**
     * Notifies the observers of all available algorithms
     **/
    public void updateAvailableAlgorithms() {
        // Does nothing until initAlgorithmManager has succeeded.
        if (algoMan != null) {
            final List<String> allAlgorithms = algoMan.getAllAlgorithms();
            notifiyPrintAvailableAlgorithms(allAlgorithms);
        }
    }

    /**
     * Notifies the observers of all additional parameters of a given
     * algorithm, either for the embedding or for the detecting process.
     * 
     * @param algorithmName
     *            Specifies the algorithm
     * @param action
     *            Must either be "embed" or "detect"
     **/
    public void printParametersForAlgorithm(String algorithmName, String action) {
        // Lists only the parameters that a user must pass as additional parameters. The names in
        // providedParameterOptions are supplied by the command itself and are filtered out. The
        // action must be "embed" or "detect".
        try {
            final List<String> providedParameterOptions =
                new ArrayList<String>();
            providedParameterOptions.add("COVER");
            providedParameterOptions.add("COVER_WM");
            providedParameterOptions.add("MESSAGE");
            providedParameterOptions.add("KEY");
            // This local variable hides the field and takes the instance from
            // AlgorithmManager.getInstance() directly.
            final AlgorithmManager algoMan = AlgorithmManager.getInstance();
            final Algorithm algorithm = algoMan.getAlgorithm(algorithmName);
            // An algorithm without embedder (or detector) lists no parameters for that action.
            TreeMap<String, AlgorithmParameter> originalParameters = new TreeMap<String, AlgorithmParameter>();
            if (ALGORITHM_MANAGER_ACTION_EMBED.equals(action) && algorithm.getEmbedder(WatermarkEmbedder.class) != null) {
                final WatermarkEmbedder watermarkEmbedder =
                    algorithm.getEmbedder(WatermarkEmbedder.class);
                originalParameters = watermarkEmbedder.getParameters();
            } else if (ALGORITHM_MANAGER_ACTION_DETECT.equals(action) && algorithm.getDetector(WatermarkDetector.class) != null) {
                final WatermarkDetector watermarkDetector =
                    algorithm.getDetector(WatermarkDetector.class);
                originalParameters = watermarkDetector.getParameters();
            }
            // TreeMap keeps the parameter names sorted for display.
            final TreeMap<String, AlgorithmParameter> requiredParameters =
                new TreeMap<String, AlgorithmParameter>();
            // go through the parameterNames and add all parameters of the real
            // list that are NOT in the provided list
            final Iterator<String> iter = originalParameters.keySet().iterator();
            while (iter.hasNext()) {
                final String paramName = iter.next();
                if (!providedParameterOptions.contains(paramName)) {
                    requiredParameters.put(paramName,
                            originalParameters.get(paramName));
                }
            }
            notifyPrintRequiredParametersMap(requiredParameters, action);
        } catch (WatermarkException e) {
            notifyPrintUserNotification(e.getMessage());
            // On failure, observers receive a null map and an empty action, so they must handle
            // both.
            notifyPrintRequiredParametersMap(null, "");
        }
    }
}
