/*
 * Parses command-line arguments as option/value pairs, starts a console or graphical view and
 * hands the collected values to the AlgorithmManagerModel to run a watermarking job.
 * parseArguments matches each option against the known-parameter list and stores its value under
 * the parameter's internal name. Options carrying the additional-parameter prefix are then moved
 * into their own map before contollerLogic applies the log level, starts the view and launches the
 * process. Both maps are fields shared with the view and usage methods. Output goes through the
 * model's user notifications, so a view registered as model observer must exist before anything is
 * printed.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class CLIController {

	/**
	 * Values are keyed by internal parameter name (for example "algorithmRoot"), not by the option
	 * text typed. As a TreeMap it iterates in sorted order, and a repeated option keeps its last
	 * value.
	 */
	private TreeMap<String, String> cmdLineParameters = null;
	/**
	 * Stays null until extractAdditionalParameters runs; it then holds the prefixed options, with
	 * the prefix and one separator character cut off.
	 */
	private TreeMap<String, String> additionalParameters = null;
	private AlgorithmManagerModel algorithmManagerModel = null;
	/**
	 * Filled once by the constructor and searched in list order by getMatchingParameter.
	 */
	private List<CLIParameter> knownParameters = null; 

	/**
	 * Same string as CLIView.VIEW_NAME, so starting the default view creates a CLIView.
	 */
	public static final String DEFAULT_VIEW = "cli";
	public final static String PARAM_EMBED = "embed";
	public final static String PARAM_DETECT = "detect";

	/**
	 * Internal names used as map keys; unlike the option strings below, they are not loaded from
	 * the message resources.
	 */
	private final static String CMD_PARAM_ADDITIONAL_PARAMETER_NAME = "additionalParameter";
	private final static String CMD_PARAM_VERBOSE_NAME = "verbose";
	private final static String CMD_PARAM_VIEW_NAME = "view";

	// Command line parameters
	public static final String CMD_PARAM_ALGORITHM_MANAGER_ROOT = GUIMessages.getString("CLIController.paramAlgoRootLong");
	public static final String CMD_PARAM_ALGORITHM_MANAGER_ROOT_DESCRIPTION = GUIMessages.getString("CLIController.paramAlgoRootDescription");
	public static final String CMD_PARAM_ALGORITHM_MANAGER_ROOT_SHORT = GUIMessages.getString("CLIController.paramAlgoRootShort");

	public static final String CMD_PARAM_SELECTED_ALGORITHM = GUIMessages.getString("CLIController.paramAlgoLong");
	public static final String CMD_PARAM_SELECTED_ALGORITHM_DESCRIPTION = GUIMessages.getString("CLIController.paramAlgoDescription");
	public static final String CMD_PARAM_SELECTED_ALGORITHM_SHORT = GUIMessages.getString("CLIController.paramAlgoShort");

	public static final String CMD_PARAM_COVER_URI = GUIMessages.getString("CLIController.paramCoverLong");
	public static final String CMD_PARAM_COVER_URI_DESCRIPTION = GUIMessages.getString("CLIController.paramCoverDescription");
	public static final String CMD_PARAM_COVER_URI_SHORT = GUIMessages.getString("CLIController.paramCoverShort");

	public static final String CMD_PARAM_KEY = GUIMessages.getString("CLIController.paramKeyLong");
	public static final String CMD_PARAM_KEY_DESCRIPTION = GUIMessages.getString("CLIController.paramKeyDescription");
	public static final String CMD_PARAM_KEY_SHORT = GUIMessages.getString("CLIController.paramKeyShort");

	public static final String CMD_PARAM_WATERMARK_MESSAGE = GUIMessages.getString("CLIController.paramMessageLong");
	public static final String CMD_PARAM_WATERMARK_MESSAGE_DESCRIPTION = GUIMessages.getString("CLIController.paramMessageDescription");
	public static final String CMD_PARAM_WATERMARK_MESSAGE_SHORT = GUIMessages.getString("CLIController.paramMessageShort");

	public static final String CMD_PARAM_COVER_WM_URI = GUIMessages.getString("CLIController.paramCoverWatermarkedLong");
	public static final String CMD_PARAM_COVER_WM_URI_DESCRIPTION = GUIMessages.getString("CLIController.paramCoverWatermarkedDescription");
	public static final String CMD_PARAM_COVER_WM_URI_SHORT = GUIMessages.getString("CLIController.paramCoverWatermarkedShort");
	
	public static final String CMD_PARAM_ACTION = GUIMessages.getString("CLIController.paramActionLong");
	public static final String CMD_PARAM_ACTION_DESCRIPTION = GUIMessages.getString("CLIController.paramActionDescription");
	public static final String CMD_PARAM_ACTION_SHORT = GUIMessages.getString("CLIController.paramActionShort");

	public static final String CMD_PARAM_VIEW = GUIMessages.getString("CLIController.paramViewLong");
	public static final String CMD_PARAM_VIEW_DESCRIPTION = GUIMessages.getString("CLIController.paramViewDescription");
	public static final String CMD_PARAM_VIEW_SHORT = GUIMessages.getString("CLIController.paramViewShort");
	
	/**
	 * Prefix for free-form algorithm options: any option starting with it is accepted without
	 * being listed, and CLIView prints such options as this prefix, a dash and the parameter name.
	 */
	public static final String CMD_PARAM_ADDITIONAL_PARAMETER = GUIMessages.getString("CLIController.paramAdditionalParameter");
	
	public static final String CMD_PARAM_VERBOSE = GUIMessages.getString("CLIController.paramVerboseLong");
	public static final String CMD_PARAM_VERBOSE_DESCRIPTION = GUIMessages.getString("CLIController.paramVerboseDesciption");
	public static final String CMD_PARAM_VERBOSE_SHORT = GUIMessages.getString("CLIController.paramVerboseShort");
	
	/**
	 * Starts the program: the arguments are parsed and the requested view and run started.
	 */
	public static void main(String[] args) {
		// The controller gets a fresh model; all output depends on views that register themselves
		// on that model.
		new CLIController(new AlgorithmManagerModel()).parseArguments(args);
	}

	public CLIController(AlgorithmManagerModel model) {
		algorithmManagerModel = model;
		cmdLineParameters = new TreeMap<String, String>();

		initKnownParameters();
	}
	
	/**
	 * The first constructor argument of each entry is the key later used in cmdLineParameters. The
	 * additional-parameter entry has no short option and an empty description, and the help text
	 * built by getCmdLineParametersHelp does not include it.
	 */
	private void initKnownParameters() {
		knownParameters = new ArrayList<CLIParameter>();
		knownParameters.add(new CLIParameter("algorithmRoot", null, CMD_PARAM_ALGORITHM_MANAGER_ROOT, CMD_PARAM_ALGORITHM_MANAGER_ROOT_SHORT, CMD_PARAM_ALGORITHM_MANAGER_ROOT_DESCRIPTION));
		knownParameters.add(new CLIParameter("algorithm", null, CMD_PARAM_SELECTED_ALGORITHM, CMD_PARAM_SELECTED_ALGORITHM_SHORT, CMD_PARAM_SELECTED_ALGORITHM_DESCRIPTION));
		knownParameters.add(new CLIParameter("cover", null, CMD_PARAM_COVER_URI, CMD_PARAM_COVER_URI_SHORT, CMD_PARAM_COVER_URI_DESCRIPTION));
		knownParameters.add(new CLIParameter("key", null, CMD_PARAM_KEY, CMD_PARAM_KEY_SHORT, CMD_PARAM_KEY_DESCRIPTION));
		knownParameters.add(new CLIParameter("watermarkMessage", null, CMD_PARAM_WATERMARK_MESSAGE, CMD_PARAM_WATERMARK_MESSAGE_SHORT, CMD_PARAM_WATERMARK_MESSAGE_DESCRIPTION));
		knownParameters.add(new CLIParameter("cover_wm", null, CMD_PARAM_COVER_WM_URI, CMD_PARAM_COVER_WM_URI_SHORT, CMD_PARAM_COVER_WM_URI_DESCRIPTION));
		knownParameters.add(new CLIParameter("action", null, CMD_PARAM_ACTION, CMD_PARAM_ACTION_SHORT, CMD_PARAM_ACTION_DESCRIPTION));
		knownParameters.add(new CLIParameter(CMD_PARAM_VERBOSE_NAME, null, CMD_PARAM_VERBOSE, CMD_PARAM_VERBOSE_SHORT, CMD_PARAM_VERBOSE_DESCRIPTION));
		knownParameters.add(new CLIParameter(CMD_PARAM_VIEW_NAME, null, CMD_PARAM_VIEW, CMD_PARAM_VIEW_SHORT, CMD_PARAM_VIEW_DESCRIPTION));
		knownParameters.add(new CLIParameter(CMD_PARAM_ADDITIONAL_PARAMETER_NAME, null, CMD_PARAM_ADDITIONAL_PARAMETER, null, ""));
	}

	public void parseArguments(String[] args) {

		// With no arguments, only the usage text is printed on the default console view and no
		// watermarking process starts.
		if (args.length != 0) {
			// Arguments are read in pairs, option then value; with an odd count the last argument
			// is dropped, so five arguments give two pairs.
			for (int i = 0; i < args.length / 2; i++) {
				CLIParameter cliParameter = getMatchingParameter(args[i * 2], knownParameters);
				// The view is started before the notification so a CLIView is already registered
				// on the model to print it. Parameters parsed before the unknown one stay in
				// cmdLineParameters and shape the usage text.
				if (cliParameter == null) {
					// unknown parameter, error!
					this.startRequestedView(CLIController.DEFAULT_VIEW);

					algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("CLIController.UnknownInput") + args[i * 2] + " = " + args[i * 2 + 1]);
					printUsageText();
					return;
				}
				// The value is stored under the parameter's name, so the long and short forms of
				// one option share a key and the later one wins.
				cmdLineParameters.put(cliParameter.getName(), args[i * 2 + 1]);
			}
			// Must run before contollerLogic, so the model and views receive the prefixed options
			// in their own map.
			extractAdditionalParameters();
			
			contollerLogic();
		} else {
			this.startRequestedView(CLIController.DEFAULT_VIEW);

			printUsageText();
		}
	}
	
	/**
	 * Verbose is handled first so the log level is in force before any view or process starts.
	 * Only the console view, named or defaulted, starts the watermarking process. The graphical
	 * view merely gets the values in its form, and an unknown view name falls back to a console
	 * view with a notice but no process.
	 */
	private void contollerLogic() {
		
		// --verbose
		if (cmdLineParameters.containsKey(CMD_PARAM_VERBOSE_NAME)) {
			setLogLevel(cmdLineParameters.get(CMD_PARAM_VERBOSE_NAME));
		}
		
		// --view
		if (cmdLineParameters.containsKey(CMD_PARAM_VIEW_NAME)) {
			String viewName = cmdLineParameters.get(CMD_PARAM_VIEW_NAME);
			
			if (CLIView.VIEW_NAME.equals(viewName)) {
				this.startRequestedView(viewName);
				algorithmManagerModel.startWatermarkingProcess(this.cmdLineParameters, this.additionalParameters);
			}
			else {
				this.startRequestedView(viewName);
			}
		}
		else {
			this.startRequestedView(CLIController.DEFAULT_VIEW);
			algorithmManagerModel.startWatermarkingProcess(this.cmdLineParameters, this.additionalParameters);
		}
	}
	
	/**
	 * Matches the standard java.util.logging level names, ignoring case; any other text, or null,
	 * leaves the current level unchanged.
	 */
	private void setLogLevel(String level) {
	    if (level != null) {
    		if ( level.equalsIgnoreCase("ALL"))
    			AlgorithmManager.setLogLevel(Level.ALL);
    		else if ( level.equalsIgnoreCase("CONFIG"))
    			AlgorithmManager.setLogLevel(Level.CONFIG);
    		else if ( level.equalsIgnoreCase("FINE"))
    			AlgorithmManager.setLogLevel(Level.FINE);
    		else if ( level.equalsIgnoreCase("FINER"))
    			AlgorithmManager.setLogLevel(Level.FINER);
    		else if ( level.equalsIgnoreCase("FINEST"))
    			AlgorithmManager.setLogLevel(Level.FINEST);
    		else if ( level.equalsIgnoreCase("INFO"))
    			AlgorithmManager.setLogLevel(Level.INFO);
    		else if ( level.equalsIgnoreCase("OFF"))
    			AlgorithmManager.setLogLevel(Level.OFF);
    		else if ( level.equalsIgnoreCase("SEVERE"))
    			AlgorithmManager.setLogLevel(Level.SEVERE);
    		else if ( level.equalsIgnoreCase("WARNING"))
    			AlgorithmManager.setLogLevel(Level.WARNING);
	    }
	}
	

	/**
	 * Views are created only for their side effect: each constructor registers the view with the
	 * model, so the local variables are not used afterwards. The graphical view gets a new
	 * GUIController and is pre-filled with both parameter maps.
	 */
	private void startRequestedView(String viewName) {
		if (CLIView.VIEW_NAME.equals(viewName)) {
			CLIView cliView = new CLIView(algorithmManagerModel, this);
		} else if ("gui".equals(viewName)) {
			GUIView guiView = new GUIView(algorithmManagerModel, new GUIController(algorithmManagerModel));
			guiView.updateEnteredData(cmdLineParameters, additionalParameters);
		} else if (viewName == null) {
			// use default view if view parameter is missing
			CLIView cliView = new CLIView(algorithmManagerModel, this);
		} else {
			// use default view if view parameter is unknown
			CLIView cliView = new CLIView(algorithmManagerModel, this);
			algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("CLIController.ViewNotFound"));
		}
	}

	/**
	 * Keys are gathered first and removed after the loop, because removing from a TreeMap while
	 * walking its key set with a plain iterator throws ConcurrentModificationException.
	 */
	private void extractAdditionalParameters() {
		this.additionalParameters = new TreeMap<String, String>();
		List<String> removeParameters = new ArrayList<String>();

		Iterator<String> iter = cmdLineParameters.keySet().iterator();
		while (iter.hasNext()) {
			String parameter = iter.next();
			String value = cmdLineParameters.get(parameter);

			if (parameter.startsWith(CMD_PARAM_ADDITIONAL_PARAMETER)) {
				// Cuts off the prefix plus one separator character, so an option written as the
				// prefix followed by "-strength" gives the key "strength". The option must be
				// longer than the prefix for these substring bounds to hold.
				String truncatedParameter = parameter.substring(CMD_PARAM_ADDITIONAL_PARAMETER.length() + 1);
				additionalParameters.put(truncatedParameter, value);
				removeParameters.add(parameter);
			}
		}

		for (String parameter : removeParameters) {
			cmdLineParameters.remove(parameter);
		}
	}

	/**
	 * Lists algorithm-specific parameters only when both root and algorithm were supplied, because
	 * the algorithm manager must first be initialised from that root; otherwise it only adds a
	 * hint that more parameters exist. The example block is printed in every case.
	 */
	public void printUsageText() {
		StringBuilder helpMsg = new StringBuilder();

		helpMsg.append(GUIMessages.getString("CLIController.MissingInput") + '\n');
		helpMsg.append(getCmdLineParametersHelpText());

		if (cmdLineParameters.get("algorithmRoot") == null || cmdLineParameters.get("algorithm") == null) {
			helpMsg.append(GUIMessages.getString("CLIController.AdditionalParametersAvailable"));
			algorithmManagerModel.notifyPrintUserNotification(helpMsg.toString());
		} else {
			// Initialised here so printParametersForAlgorithm can look up the named algorithm,
			// which is queried once for embedding and once for detection.
			algorithmManagerModel.initAlgorithmManager(cmdLineParameters.get("algorithmRoot"));
			algorithmManagerModel.notifyPrintUserNotification(helpMsg.toString());
			
			String algorithmName = cmdLineParameters.get("algorithm");
			algorithmManagerModel.printParametersForAlgorithm(algorithmName, PARAM_EMBED);
			algorithmManagerModel.printParametersForAlgorithm(algorithmName, PARAM_DETECT);
		}

		String examplesHeader = GUIMessages.getString("CLIController.ExampleUsage") + '\n';

		String embedExample = "\tjava -jar AlgorithmManager.jar \t" + CMD_PARAM_ALGORITHM_MANAGER_ROOT + " /algo/Root " + CMD_PARAM_SELECTED_ALGORITHM + " GreatAlgo\n"
				+ "\t\t\t\t" + CMD_PARAM_ACTION + " embed " + CMD_PARAM_COVER_URI + " file:///C:/test.jpg \n" + "\t\t\t\t" + CMD_PARAM_COVER_WM_URI + " file:///C:/test-wm.jpg "
				+ CMD_PARAM_WATERMARK_MESSAGE + " Test\n";

		String detectExample = "\tjava -jar AlgorithmManager.jar \t" + CMD_PARAM_ALGORITHM_MANAGER_ROOT + " /algo/Root " + CMD_PARAM_SELECTED_ALGORITHM + " GreatAlgo\n"
				+ "\t\t\t\t" + CMD_PARAM_ACTION + " detect " + CMD_PARAM_COVER_WM_URI + " file:///C:/test-wm.jpg \n" + "\t\t\t\t" + CMD_PARAM_KEY + " secretKey\n";

		algorithmManagerModel.notifyPrintUserNotification(examplesHeader + "\tEmbedding Job:\n" + embedExample + "\tDetection Job:\n" + detectExample + "\tGui:\n" + "\tjava -jar AlgorithmManager.jar --view gui");
	}

	/**
	 * Each key joins the short and long option with a tab, so the TreeMap sorts the help lines by
	 * short option text.
	 */
	private TreeMap<String, String> getCmdLineParametersHelp() {
		TreeMap<String, String> parametersHelp = new TreeMap<String, String>();

		parametersHelp.put(CMD_PARAM_ALGORITHM_MANAGER_ROOT_SHORT + '\t' + CMD_PARAM_ALGORITHM_MANAGER_ROOT, CMD_PARAM_ALGORITHM_MANAGER_ROOT_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_SELECTED_ALGORITHM_SHORT + '\t' + CMD_PARAM_SELECTED_ALGORITHM, CMD_PARAM_SELECTED_ALGORITHM_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_KEY_SHORT + '\t' + CMD_PARAM_KEY, CMD_PARAM_KEY_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_COVER_URI_SHORT + '\t' + CMD_PARAM_COVER_URI, CMD_PARAM_COVER_URI_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_WATERMARK_MESSAGE_SHORT + '\t' + CMD_PARAM_WATERMARK_MESSAGE, CMD_PARAM_WATERMARK_MESSAGE_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_COVER_WM_URI_SHORT + '\t' + CMD_PARAM_COVER_WM_URI, CMD_PARAM_COVER_WM_URI_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_ACTION_SHORT + '\t' + CMD_PARAM_ACTION, CMD_PARAM_ACTION_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_VIEW_SHORT + '\t' + CMD_PARAM_VIEW, CMD_PARAM_VIEW_DESCRIPTION);
		parametersHelp.put(CMD_PARAM_VERBOSE_SHORT + '\t' + CMD_PARAM_VERBOSE, CMD_PARAM_VERBOSE_DESCRIPTION);

		return parametersHelp;
	}

	/**
	 * Pads every option column to the longest key: with keys of 10 and 14 characters, the shorter
	 * one gets 4 spaces before the tab and description.
	 */
	private String getCmdLineParametersHelpText() {
		TreeMap<String, String> parametersHelp = getCmdLineParametersHelp();

		StringBuilder helpMsg = new StringBuilder();

		// determine the length of longest parameter set
		int maxLength = 0;
		Iterator<String> iter = parametersHelp.keySet().iterator();
		while (iter.hasNext()) {
			String parameterName = iter.next();
			if (parameterName.length() > maxLength)
				maxLength = parameterName.length();
		}

		iter = parametersHelp.keySet().iterator();
		while (iter.hasNext()) {
			String parameterName = iter.next();
			helpMsg.append('\t' + parameterName);

			// print spaces
			for (int i = 0; i < maxLength - parameterName.length(); i++)
				helpMsg.append(' ');

			helpMsg.append('\t' + parametersHelp.get(parameterName) + '\n');
		}

		return helpMsg.toString();
	}

	/**
	 * Prints to standard output, bypassing the model's observers; once extraction has run, the
	 * prefixed options are no longer in this map.
	 */
	public void dumpCmdLineParameters() {

		System.out.println("Debugging:");

		Iterator<String> iter = cmdLineParameters.keySet().iterator();
		while (iter.hasNext()) {
			String parameter = iter.next();
			String value = cmdLineParameters.get(parameter);

			System.out.println(parameter + '\t' + value);
		}
	}

	/**
	 * Returns the first known parameter whose long or short option equals the text. The prefix
	 * test sits inside the loop, so it fires as soon as the first entry fails to match, before
	 * later entries are checked. A prefixed option then yields a new parameter whose name and
	 * option are the option text itself. An empty list returns null, even for prefixed options.
	 */
	CLIParameter getMatchingParameter(String option, List<CLIParameter> parameters){
		Iterator<CLIParameter> iter = parameters.iterator();
		CLIParameter cliParameter;
		
		while(iter.hasNext()){
			cliParameter = iter.next();
			// check whether option matches the normal or short option of the parameter and return parameter if they match
			if (option.equals(cliParameter.getOption()) || option.equals(cliParameter.getOptionShort())){
				return cliParameter;
			}
			// options starting with the additional parameter prefix become a new parameter named after the option
			else if (option.startsWith(CMD_PARAM_ADDITIONAL_PARAMETER)){
				cliParameter = new CLIParameter(option, null, option, "", "");
				return cliParameter;
			}
		}
		
		// no matching parameter found
		return null;
	}

	
	/**
	 * Describes one accepted option: name is the key under which parseArguments stores the value,
	 * option and optionShort are the strings compared with the argument, and description is its
	 * help text.
	 */
	class CLIParameter{
		private String name = null;
		private String value = null;
		private String option = null;
		private String optionShort = null;
		private String description = null;
		
		CLIParameter(String name, String value, String option, String optionShort, String description){
			this.name = name;
			this.value = value;
			this.option = option;
			this.optionShort = optionShort;
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getOption() {
			return option;
		}
		
		public void setOption(String option) {
			this.option = option;
		}
		
		public String getOptionShort() {
			return optionShort;
		}
		
		public void setOptionShort(String optionShort) {
			this.optionShort = optionShort;
		}
		
		
	}
	
}
