package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * @description   This class is the controller between GUI and AlogorithmManager backend. User actions will get processed and command 
 * 				  the model (AlgorithmManagerModel) to perform specific actions
 * 
 */
public class GUIController 
{
	private AlgorithmManagerModel algorithmManagerModel = null;
	
	GUIController(AlgorithmManagerModel model)
	{
		this.algorithmManagerModel = model;
	}
	
	/** 
	 * User presses button to select the root directory. Performs selection dialog and commands the model to init the algorithm manager
	 * @param frame		The mainframe of the GUI which is needed for the modal file chooser dialog
	 * @return String algorithmRoot		The root directory selected by the user, or an empty string if the dialog was not approved
	 */
	public String selectAlgorithmRootDialog(JFrame frame)
	{
		JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The dialog blocks until the user closes it; the frame is its parent.
        int returnVal = chooser.showDialog(frame, GUIMessages.getString("GUIController.Select"));
        String algorithmRoot = "";
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
        	algorithmRoot = chooser.getSelectedFile().toString();
        	// The manager is initialised before the algorithm list is refreshed, the same order as
        	// in the other two root setters.
        	algorithmManagerModel.initAlgorithmManager(algorithmRoot);
	    	algorithmManagerModel.updateAvailableAlgorithms();
        }
        // Empty when the dialog was cancelled or closed; the model is left untouched in that case.
        return algorithmRoot;
	}
	
	/** 
	 * User enters root directory in textfield. Strings get passed and command the model to init the algorithm manager
	 * 
	 * @param String algorithmRoot	The root directory which contains the algorithms
	 */
	public void selectAlgorithmRoot(String algorithmRoot)
	{
		// The path is not checked here; it goes to the model exactly as typed.
		algorithmManagerModel.initAlgorithmManager(algorithmRoot);
    	algorithmManagerModel.updateAvailableAlgorithms();
	}
	
	/**
	 * During startup, the model gets initialized with the configured algorithm manager root.
	 * @param algoManRoot String with the path to the current algorithmManager root
	 */
	public void initAlgorithmManagerRoot(String algoManRoot)
	{
		algorithmManagerModel.initAlgorithmManager(algoManRoot);
    	algorithmManagerModel.updateAvailableAlgorithms();
	}
	
	/** 
	 * User selects cover file or cover directory. Performs modal filechooser dialog.
	 * 
	 * @param frame						The mainframe of the GUI which is needed for the modal file chooser dialog
	 * @param allowMultipleSelection	If true: Allow the selection of multiple files at once
	 * @param allowDirectory			If true: Allow the selection of directories as well as files
	 * @return URI 						cover		The canonical URIs of the files/directories selected by the user,
	 * 												or null if the dialog was not approved or a file was not valid
	 */
	public URI[] selectMedia(JFrame frame, boolean allowMultipleSelection, boolean allowDirectory)
	{
		JFileChooser chooser = new JFileChooser();
        
		if (allowDirectory)
        	chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        else
        	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
		// In single selection mode only getSelectedFile is meaningful, which is why the two
		// branches read the selection differently.
		chooser.setMultiSelectionEnabled(allowMultipleSelection);
		
        int returnVal = chooser.showDialog(frame, GUIMessages.getString("GUIController.Select"));
        URI uris[] = null;
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
        	try
        	{
                File[] files;
                if (allowMultipleSelection)
                	files = chooser.getSelectedFiles();
                else
                {
                	// A single file is wrapped in a one-element array so callers always get the
                	// same shape back.
                	files = new File[1];
                	files[0] = chooser.getSelectedFile();
                }
                
        		uris = new URI[files.length];
                
        		// Canonical form resolves relative parts such as "." and "..". If any one file
        		// fails, the whole result becomes null, not just that entry.
        		for (int i = 0; i < files.length; i++)
        			uris[i] = files[i].getCanonicalFile().toURI();
        	}
        	catch(IOException e)
        	{
        		algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.FileNotValid"));
        		uris = null;
        	}
        } 

        return uris;
	}
	
	/** 
	 * Method is called, once the user presses "start". Decides whether embedding or detection should be performed
	 * and commands the model accordingly
	 * 
     * @param TreeMap<String,String> parameters			Tree map containing all parameters which have been selected by the user
     * @param TreeMap<String,String> additionalParameters 	Containing the additional parameter metadata ("metadata")
	 */
	public void startWatermarkingProcess(TreeMap<String,String> parameters, TreeMap<String,String> additionalParameters)
	{
		// The constant is compared first so a missing "action" entry gives false instead of
		// throwing, and ends in the notification below.
		if ("embed".equals(parameters.get("action")))
			startEmbeddingProcess(parameters, additionalParameters);
		else if ("detect".equals(parameters.get("action")))
			startDetectingProcess(parameters, additionalParameters);
		else
			algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.ChooseRadiobutton"));
	}

	/** 
     * Called, when the user selects to embed watermark(s).
     * When called, this method filters for parameters necessary to embed watermarks
     * and checks if user input was sufficient. If we want to embed, different checks might be needed
     * than when detecting.
     * 
     * @param TreeMap<String,String> parameters			Tree map containing all parameters which have been selected by the user
     * @param TreeMap<String,String> additionalParameters 	Containing the additional parameter metadata ("metadata")
	 */
	private void startEmbeddingProcess(TreeMap<String,String> parameters, TreeMap<String,String> additionalParameters)
    {
        boolean abort = false;
        
        TreeMap<String,String> embeddingParameters = new TreeMap<String, String>();

        //Filter the parameters needed to embed
        embeddingParameters.put("algorithm", parameters.get("algorithm"));
        // Only these five entries are forwarded; any other entry in parameters is dropped.
        // additionalParameters is passed on unchanged.
        embeddingParameters.put("cover", parameters.get("cover"));
        embeddingParameters.put("watermarkMessage", parameters.get("watermarkMessage"));        
        embeddingParameters.put("cover_wm", parameters.get("cover_wm"));
        embeddingParameters.put("key", parameters.get("key"));
        
        Iterator<String> iter = embeddingParameters.keySet().iterator();
        while(iter.hasNext())
        {
        	String parameterName = iter.next();
        	// The entries were put with string literals, so the identity test matches the "key"
        	// entry. The key is the only input allowed to be empty.
        	if(parameterName != "key" && embeddingParameters.get(parameterName).equals(""))
        	{
        		algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.UnsufficientInput"));
        		abort = true;
        		// Stops at the first empty entry, so the user gets one notification however many
        		// fields are blank.
        		break;
        	}	
        }

        if(!abort)
        	algorithmManagerModel.startEmbeddingProcess(embeddingParameters, additionalParameters);
    }

	/** 
     * Called, when the user selects to detect watermark(s).
     * When called, this method filters for parameters necessary to detect watermarks
     * and checks if user input was sufficient. If we want to detect, different checks might be needed
     * than when embedding.
     * 
     * @param TreeMap<String,String> parameters			Tree map containing all parameters which have been selected by the user
     * @param TreeMap<String,String> additionalParameters 	Containing the additional parameter metadata ("metadata")
	 */
	private void startDetectingProcess(TreeMap<String,String> parameters, TreeMap<String,String> additionalParameters)
	{
        boolean abort = false;
        
		TreeMap<String,String> detectingParameters = new TreeMap<String, String>();
        
        // Detection needs no message or cover, only the watermarked cover, so fewer fields are
        // required than for embedding.
        detectingParameters.put("algorithm", parameters.get("algorithm"));
        detectingParameters.put("cover_wm", parameters.get("cover_wm"));     
        detectingParameters.put("key", parameters.get("key"));
        
        Iterator<String> iter = detectingParameters.keySet().iterator();
        while(iter.hasNext())
        {
        	String parameterName = iter.next();
        	// Same rule as for embedding: every entry except "key" must be non-empty.
        	if(parameterName != "key" && detectingParameters.get(parameterName).equals(""))
        	{
        		algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.UnsufficientInput"));
        		abort = true;
        		break;
        	}	
        }

        if(!abort)
        	algorithmManagerModel.startDetectingProcess(detectingParameters, additionalParameters);
	}
	
	/** 
	 * Checks whether the medium entered by the user is a valid URI and notifies the user if it is not.
	 * 
	 * @param mediumURI		The current medium written by the user as in the UI
	 */
	public void checkMedium(String mediumURI)
	{
		try
		{
			// This only checks URI syntax. It does not check that the medium exists. A null
			// argument is not caught here.
			new URI(mediumURI);
		}
		catch(URISyntaxException e)
		{
			algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.InvalidURI"));
		}		
	}
}
