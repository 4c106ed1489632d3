package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.util.List;
import java.util.Map;

/**
 * A view of the {@link AlgorithmManagerModel}: the model reports every outcome through these
 * methods to each registered observer.
 */
public interface AlgorithmManagerModelObserver {

	/** A detected watermark message. */
	public void printResult(String result);

	/** A message the user has to read, e.g. an error or the usage text. */
	public void printUserNotification(String userNotification);

	/** Progress of the running process. */
	public void printStatusNotification(String statusNotification);

	/** The names of the algorithms of the current algorithm root. */
	public void printAvailableAlgorithms(List<String> allAlgorithms);

	/** The additional parameters of an algorithm for the action "embed" or "detect". */
	public void printRequiredParametersMap(Map<String, AlgorithmParameter> requiredParameters, String action);

	/** Shows how to use the program. */
	public void printUsage();

}
