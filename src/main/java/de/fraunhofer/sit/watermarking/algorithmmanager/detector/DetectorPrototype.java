package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.util.List;
import java.util.TreeMap;

/**
 * Stores detector parameters by name. setParameters must be called before setParameter or
 * getParameter, because the map starts unset.
 */
public abstract class DetectorPrototype implements WatermarkDetector {

	/**
	 * Map of the parameters for qualifying the detector, keyed by name.
	 */
	private TreeMap<String, AlgorithmParameter> detectorParameters;

	/**
	 * An ordered list of the parameter names, for uses where their order matters.
	 */
	private List<String> orderedParameters;
	
	@Override
	public void setParameter(AlgorithmParameter algoParameter) {
		this.detectorParameters.put(algoParameter.getName(), algoParameter);
	}

	@Override
	public void setParameters(TreeMap<String, AlgorithmParameter> params) {
		// Keeps the caller's map, so later setParameter calls write into it.
		this.detectorParameters = params;
	}

	@Override
	public AlgorithmParameter getParameter(String paramName) {
		return this.detectorParameters.get(paramName);
	}

	@Override
	public TreeMap<String, AlgorithmParameter> getParameters() {
		return this.detectorParameters;
	}

	@Override
	public List<String> getOrderedParameters() {
		return this.orderedParameters;
	}

	@Override
	public void setOrderedParameters(List<String> orderedParameters) {
		this.orderedParameters = orderedParameters;	
	}
	
	
}
