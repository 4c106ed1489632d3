package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.util.List;
import java.util.TreeMap;

/**
 * This prototype class should help in implementing WatermarkEmbedder.
 * At the moment, it just has some important generic methods which may change
 * their body for every Embedder. Giving them a trivial body in a common
 * embedder class safes some lines of code.
 *
 */
public abstract class EmbedderPrototype implements WatermarkEmbedder {
	/** The Embedders's parameters wrt {@link AlgorithmParameter} */
	private TreeMap<String, AlgorithmParameter> embedderParameters;

	/** The parameters of this embedder */
	private List<String> orderedParameters;

	/**
	 * The map is never created here, so setParameters must be called before this method or
	 * getParameter.
	 */
	@Override
	public void setParameter(AlgorithmParameter algoParameter) {
		embedderParameters.put(algoParameter.getName(), algoParameter);
	}

	@Override
	public void setParameters(TreeMap<String, AlgorithmParameter> embedderParameters) {
		this.embedderParameters = embedderParameters;
	}

	@Override
	public AlgorithmParameter getParameter(String paramName) {
		return embedderParameters.get(paramName);
	}

	/**
	 * Returns the stored map itself, not a copy, so a caller's changes reach this embedder.
	 */
	@Override
	public TreeMap<String, AlgorithmParameter> getParameters() {
		return embedderParameters;
	}

	@Override
	public List<String> getOrderedParameters() {
		return orderedParameters;
	}

	@Override
	public void setOrderedParameters(List<String> orderedParameters) {
		this.orderedParameters = orderedParameters;
	}
}
