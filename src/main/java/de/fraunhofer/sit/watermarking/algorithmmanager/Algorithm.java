package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds a name, the supported media types, an optional message regex, and the embedder and
 * detector. clone() is Object.clone, so a copy shares the media type list, embedder and detector
 * with the original.
 */
public class Algorithm implements Cloneable{
	public final static int TYPE_EMBEDDER = 0;
	public final static int TYPE_DETECTOR = 1;

	private String description;
	private final String name;
	private List<String> mediatypes;
	private String regex;
	private WatermarkDetector detector = null;
	private WatermarkEmbedder embedder = null;

	/**
	 * A new {@code Algorithm} object is initialized by setting all of the essential parameters.
	 * 
	 * @param algorithmName the name of the algorithm
	 */
	public Algorithm (String algorithmName) {
		name = algorithmName;
		mediatypes = new ArrayList<String>();
	}

	/**
	 * Sets the passed parameter for the detector and the embedder.
	 * 
	 * @param p the parameter 
	 */
	public void setOption(AlgorithmParameter p) {
		// Both embedder and detector must be set, or this throws NullPointerException. The
		// embedder is updated first, so if only the detector is null, the embedder has already
		// received the parameter.
		embedder.setParameter(p);
		detector.setParameter(p);
	}

	/**
	 * Returns a short description of the algorithm, e.g. the original author of the algorithm.
	 * 
	 * @return description of the algorithm
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets a short description for the algorithm, e.g. the original author of the algorithm.
	 * 
	 * @param description description of the algorithm
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the {@link WatermarkDetector} for this algorithm. To use this algorithm for detection this step is necessary.
	 * @param detector the instance of a {@link WatermarkDetector}
	 */
	public void setDetector(WatermarkDetector detector) {
		this.detector = detector;
	}

	/**
	 * Returns the {@link WatermarkDetector} associated with the given class.
	 * 
	 * @param <T> the type of the detector
	 * @param detector the class of the detector
	 * @return an instance of the {@link WatermarkDetector} defined by the given class
	 */
	@SuppressWarnings("unchecked")
	public <T extends WatermarkDetector> T getDetector(Class<T> detector) {
		// Returns null for a null class, no detector, or a detector that is not an instance of the
		// requested type. A supertype also matches, so WatermarkDetector.class returns any
		// detector that is set.
		if ((detector != null) && (this.detector != null) && detector.isAssignableFrom(this.detector.getClass())) {
			return (T)this.detector;
		} else {
			return null;
		}
	}

	/**
	 * Sets the {@link WatermarkEmbedder} for this algorithm. To use this algorithm for embedding this step is necessary.
	 * 
	 * @param embedder the instance of a {@link WatermarkEmbedder}
	 */
	public void setEmbedder(WatermarkEmbedder embedder) {
		this.embedder = embedder;
	}

	/**
	 * Returns the {@link WatermarkEmbedder} associated with the given class.
	 * 
	 * @param <T> the type of the embedder
	 * @param embedder the class of the embedder
	 * @return an instance of the {@link WatermarkEmbedder} defined by the given class
	 */
	@SuppressWarnings("unchecked")
	public <T extends WatermarkEmbedder> T getEmbedder(Class<T> embedder) {
		// Same rules as getDetector: null unless the stored embedder is an instance of the given
		// class.
		if ((embedder != null) && (this.embedder != null) && embedder.isAssignableFrom(this.embedder.getClass())) {
			return (T)this.embedder;
		} else {
			return null;
		}
	}

	/**
	 * Returns the name of this algorithm to uniquely identify a user defined algorithm.
	 * 
	 * @return name of the algorithm
	 */
	public String getName() {
		return name;
	}

	/**
	 * Adds a mediatype to the list of supported mediatypes of the algorithm.
	 * 
	 * @param type mediatype which is supported by the algorithm
	 */
	public void addMediatype(String type) {
		mediatypes.add(type);
	}

	/**
	 * Returns the list of mediatypes which are supported by this algorithm.
	 * 
	 * @see #addMediatype(String)
	 * @see #setMediatypes(List)
	 * 
	 * @return list of supported mediatypes
	 */
	public List<String> getMediatypes() {
		// Returns the live list, so changes made through it change this algorithm.
		return mediatypes;
	}

	/**
	 * Sets the list of useable mediatypes for this algorithm. For further information see {@link #addMediatype(String)}.
	 * 
	 * @param mediatypes list of supported mediatypes
	 */
	public void setMediatypes(List<String> mediatypes) {
		// Stores the given list as is. If it is null, later addMediatype calls throw
		// NullPointerException.
		this.mediatypes = mediatypes;
	}

	/**
	 * Gets the RegEx which is the restriction of the algorithm to define if a message is appropriate.
	 * 
	 * @return regular expression for the restriction of the message which should be watermarked
	 */
	public String getRegex() {
		return regex;
	}

	/**
	 * Sets a restriction (RegEx) which defines what messages can be embedded by the algorithm.
	 * 
	 * @param regex the regular expression which should define a minimum pattern which all input messages should apply
	 */
	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * Checks if the given message is compatible with the restriction of the algorithm. If there is no limitation by RegEx it will return true. If the RegEx is not well defined it will throw an {@link IllegalParameterException}.
	 *
	 * @param msg the Message which should be checked by the RegEx
	 * @return true if there is no RegEx restriction or the message matches the RegEx
	 */
	public boolean checkMessage(WatermarkMessage msg) throws WatermarkException {
		// Pattern.matches requires the whole text to match, not just part of it. For example,
		// regex "[01]+" rejects "01a". A null or empty regex, or a message whose text is null,
		// always passes. A null msg throws when a regex is set. The regex is compiled again on
		// every call.
		boolean check = true;
		if (regex != null && !regex.isEmpty()) {
			String wmString = msg.toText();
			if (wmString != null) {
				try {
					check = Pattern.matches(regex, wmString);
				} catch (PatternSyntaxException ex) {
					throw new IllegalParameterException("Wrong RegEx was set.");
				}
			}
		}
		return check;
	}

	@Override
	public String toString() {
		// Returns the name, which is null if the algorithm was built with null.
		return name;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
