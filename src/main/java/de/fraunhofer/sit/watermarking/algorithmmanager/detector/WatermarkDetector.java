/*
 * Declares what the stream and URI detector interfaces share: an init step and named
 * AlgorithmParameter values, held both as a map keyed by name and as a separate list that keeps
 * the names in order.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.util.List;
import java.util.TreeMap;

public interface WatermarkDetector {

	/**
	 * Initializes the WatermarkDetector.
	 * 
	 * @throws WatermarkException
	 */
	public void init() throws WatermarkException;

	/**
	 * In DetectorPrototype this stores the parameter under its name, replacing any earlier one of
	 * that name, so setParameters must have supplied a map first.
	 */
	public void setParameter(AlgorithmParameter params);

	public void setParameters(TreeMap<String,AlgorithmParameter> params);

	public AlgorithmParameter getParameter(String params);

	public TreeMap<String, AlgorithmParameter> getParameters();
	
	public List<String> getOrderedParameters();
	
	public void setOrderedParameters(List<String> orderedParameters);
}
