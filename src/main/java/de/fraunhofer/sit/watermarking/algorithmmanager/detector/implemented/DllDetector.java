/*
 * Runs watermark detection through a native library loaded from a file path, keeping parameters in
 * a name-sorted map that is mirrored into the library. Callers set the library path and the
 * parameter map first, then call init, which loads the library, pushes every stored parameter into
 * it and runs its initialisation. Only after that can detect and the parameter accessors reach the
 * native methods. detect passes the cover URI and the key text to the library and turns the
 * returned array into a list.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DllDetector implements WatermarkDetector, URIWatermarkDetector {
	/**
	 * Name-to-parameter map shared with the native side: setParameter writes to both, and
	 * getParameter refreshes entries from the library.
	 */
	private TreeMap<String, AlgorithmParameter> detectorParameters;
	private String dllDetectorPath;
    private Logger logger;
    private List<String> orderedParameters;
	
	public DllDetector(){
	}
	
	public void init() throws WatermarkException {
        logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);

        // A null path is only logged, so init then returns without loading anything and without
        // throwing.
        if (dllDetectorPath != null) {
        	try{
        		// System.load needs an absolute path to the library file; a failed load surfaces
        		// as UnsatisfiedLinkError and is rethrown as WatermarkException.
        		System.load(dllDetectorPath);
	            // sending all parameters to detector init()
				Iterator <String> iter = detectorParameters.keySet().iterator();
				while (iter.hasNext()) {
				    String algoParamName = iter.next();
				    setParameter(detectorParameters.get(algoParamName));
				} // End while 
            	this.detect_init();
        	} catch(UnsatisfiedLinkError ule) {
        		logger.log(Level.SEVERE, "Error while loading library.", ule);
        		throw new WatermarkException("Error while loading library.", ule);
        	}
        	logger.log(Level.FINER, "Library loaded." );
        } else {
        	logger.log(Level.SEVERE, "DllDetectorPath is null. Could not load library." );
        }
	}
	
	public List<WatermarkMessage> detect(URI coverWatermarked, WatermarkKey key)
			throws WatermarkException {
		// The cover goes in as its URI string and the key as its text form; the returned array is
		// copied into a new list in the same order.
		WatermarkMessage[] returnedMessages = this.detect_dll(coverWatermarked.toString(), key.toText());
		ArrayList<WatermarkMessage> result = new ArrayList<WatermarkMessage>();
		for (int i = 0; i < returnedMessages.length; i++) {
			result.add(returnedMessages[i]);
		}
		return result;
	}

	public String getDllDetectorPath() {
		return dllDetectorPath;
	}

	public void setDllDetectorPath(String dllDetectorPath) {
		this.dllDetectorPath = dllDetectorPath;
	}

	/**
	 * Records the parameter locally and forwards its name and value to the library, so the library
	 * must already be loaded; init relies on this to replay the stored parameters.
	 */
	public void setParameter(AlgorithmParameter wm_parameter) {
		detectorParameters.put(wm_parameter.getName(), wm_parameter);
		setDllParameter(wm_parameter.getName(), wm_parameter.getValue());
	}

	/**
	 * Keeps the given map itself, not a copy, so later setParameter and getParameter calls change
	 * the caller's map.
	 */
	public void setParameters(TreeMap<String, AlgorithmParameter> detectorParameters) {
		this.detectorParameters = detectorParameters;
	}

	public AlgorithmParameter getParameter(String key) {
		AlgorithmParameter result = detectorParameters.get(key);
		// The library's value always overrides the stored one. A key known only to the library
		// gets a new entry, and the result is cached back into the map. A key neither knows gives
		// null.
		if(result == null && getDllParameter(key) == null){
			return null;
		}else if(result == null){
			result = new AlgorithmParameter(key);
			result.setValue(getDllParameter(key));
		}else{
			result.setValue(getDllParameter(key));
		}
		detectorParameters.put(result.getName(), result);
		return result;
	}

	public TreeMap<String,AlgorithmParameter> getParameters() {
		return detectorParameters;
	}
	
	public List<String> getOrderedParameters() {
	    return orderedParameters;
	}
	
	public void setOrderedParameters(List<String> orderedParameters) {
	    this.orderedParameters = orderedParameters;
	}
	
	/**
	 * These are linked against the library loaded in init; calling one before a successful load
	 * throws UnsatisfiedLinkError.
	 */
	private native WatermarkMessage[] detect_dll(String coverPath, String keyPath);
	private native void detect_init();
	private native void setDllParameter(String name, String value);
	private native String getDllParameter(String name);
}
