/*
 * Console view of the model: once its constructor has added it as a model observer, results and
 * user and status notifications are written to standard output. For an action it prints a heading
 * and then each parameter name as an additional-parameter option. Usage requests go back to the
 * controller that created it, and the algorithm list is ignored.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CLIView implements AlgorithmManagerModelObserver {

	/**
	 * Equals the controller's default view name, so "cli" selects this view.
	 */
	public static final String VIEW_NAME = CLIController.DEFAULT_VIEW;

	private CLIController controller = null;

	public CLIView(AlgorithmManagerModel model, CLIController controller) {
		this.controller = controller;
		model.addAlgorithmManagerModelObserver(this);
	}

	@Override
	public void printResult(String result) {
		System.out.println(GUIMessages.getString("CLIView.Result") + result);
	}

	@Override
	public void printUserNotification(String userNotification) {
		System.out.println(userNotification);
	}

	@Override
	public void printStatusNotification(String statusNotification) {
		System.out.println(statusNotification);
	}

	@Override
	public void printAvailableAlgorithms(List<String> allAlgorithms) {
	}

	/**
	 * Only the map's keys are printed, each in the prefixed form that extractAdditionalParameters
	 * strips back to the name; an action other than embed or detect gets no heading.
	 */
	@Override
	public void printRequiredParametersMap(Map<String, AlgorithmParameter> requiredParameters, String action) {
		// lists the available - but optional - additional parameters for the given action
		
		if (CLIController.PARAM_EMBED.equals(action))
			System.out.println(GUIMessages.getString("CLIView.MaybeParamsNeededEmbed"));
		else if (CLIController.PARAM_DETECT.equals(action))
			System.out.println(GUIMessages.getString("CLIView.MaybeParamsNeededDetect"));
		
		if (requiredParameters != null) {
			Iterator<String> iter = requiredParameters.keySet().iterator();
			while (iter.hasNext()) {
				String parameterName = iter.next();
				System.out.println('\t' + CLIController.CMD_PARAM_ADDITIONAL_PARAMETER + "-" + parameterName);
			}
		}
	}

	@Override
	public void printUsage() {
		controller.printUsageText();
	}

}
