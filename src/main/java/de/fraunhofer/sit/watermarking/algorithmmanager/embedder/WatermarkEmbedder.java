package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.util.List;
import java.util.TreeMap;

/**
 * All implemented java embedder classes have to implement this interface. This
 * way, the algorithm manger can control the embedding algorithm in a uniform
 * way. The methods of each embedder can be seen as the public interface of the
 * algorithm manager.
 * 
 */
public interface WatermarkEmbedder {

	/** Initialize the embedder */
	public void init() throws WatermarkException;


	/** Set a parameter in/of the embedder. */
	public void setParameter(AlgorithmParameter algoParam);

	/**
	 * Sets the embedder parameters as a whole.
	 * 
	 * @param embedderParameters
	 */
	public void setParameters(TreeMap<String, AlgorithmParameter> embedderParameters);

	/**
	 * Gets a parameter in/of the embedder
	 * 
	 * @param key
	 * @return
	 */
	public AlgorithmParameter getParameter(String key);

	/**
	 * Returns all parameters of the embedder at once.
	 * 
	 * @return
	 */
	public TreeMap<String, AlgorithmParameter> getParameters();

	/**
	 * Returns the ordered parameters of the embedder.
	 * 
	 * @return
	 */
	public List<String> getOrderedParameters();

	/**
	 * Sets the ordered parameters.
	 * 
	 * @param orderedParameters
	 */
	public void setOrderedParameters(List<String> orderedParameters);

}
