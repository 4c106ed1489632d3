package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkKey;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for the Secone-C-Embedders. This class is ment to load the
 * method embed from a given Secone-C-Library and support the load process.
 *
 */
public class DllEmbedder implements WatermarkEmbedder, URIWatermarkEmbedder {

	/* The Path to DLL that should be loaded */
	private String dllEmbedderPath;

	/** The Embedder's parameters wrt {@link AlgorithmParameter} */
	private TreeMap<String, AlgorithmParameter> embedderParameters;

	/** The parameters of this embedder */
	private List<String> orderedParameters;

	/**
	 * Set only in init; no other method of this class writes to the log.
	 */
	private Logger logger;

	/** Initializes the DllEmbedder. */
	@Override
	public void init() throws WatermarkException {
		logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);
		if (dllEmbedderPath != null) {
			try {
				// The library must be loaded before any native method is used, including
				// setDllParameter, which setParameter calls.
				System.load(dllEmbedderPath);
				// Needs setParameters to have been called first. Each stored parameter is pushed
				// into the library before embed_init.
				Iterator<String> iter = embedderParameters.keySet().iterator();
				while (iter.hasNext()) {
					String algoParamName = iter.next();
					setParameter(embedderParameters.get(algoParamName));
				}
				// embed_init is called after all parameters have been passed
				// to the library.
				embed_init();
			} catch (UnsatisfiedLinkError ule) {
				logger.log(Level.SEVERE, "Error while loading library.", ule);
				throw new WatermarkException("Error while loading library.", ule);
			}
			logger.log(Level.FINER, "Library loaded.");
		} else {
			logger.log(Level.SEVERE, "DllEmbedderPath is null. Could not load library.");
		}
	}

	@Override
	public void embed(URI normalFileUri, WatermarkMessage wmMessage, URI markedFileUri, WatermarkKey wmKey)
			throws WatermarkException {
		// Each message and key type must be "text" or "binary". For any other pair, no native
		// embed is called and nothing is thrown.
		String messageType = wmMessage.getMessageType();
		if (messageType.equals("text")) {
			String keyType = wmKey.getKeyType();
			if (keyType.equals("text")) {
				// A text key is passed as the key's toString().
				embed_dll(normalFileUri.toString(), wmMessage.toText(), markedFileUri.toString(), wmKey.toString());
			} else if (keyType.equals("binary")) {
				embed_dll(normalFileUri.toString(), wmMessage.toText(), markedFileUri.toString(), wmKey.toBytes());
			}
		} else if (messageType.equals("binary")) {
			String keyType = wmKey.getKeyType();
			if (keyType.equals("text")) {
				embed_dll(normalFileUri.toString(), wmMessage.toBytes(), markedFileUri.toString(), wmKey.toString());
			} else if (keyType.equals("binary")) {
				embed_dll(normalFileUri.toString(), wmMessage.toBytes(), markedFileUri.toString(), wmKey.toBytes());
			}
		}
	}

	/**
	 * @return the dllEmbedderPath
	 */
	public String getDllEmbedderPath() {
		return dllEmbedderPath;
	}

	/**
	 * @param dllEmbedderPath
	 *            the dllEmbedderPath to set
	 */
	public void setDllEmbedderPath(String dllEmbedderPath) {
		this.dllEmbedderPath = dllEmbedderPath;
	}

	@Override
	public void setParameter(AlgorithmParameter algoParameter) {
		// The value goes only to the library. The stored map is not updated until getParameter is
		// called for this name.
		setDllParameter(algoParameter.getName(), algoParameter.getValue());
	}

	@Override
	public void setParameters(TreeMap<String, AlgorithmParameter> embedderParameters) {
		this.embedderParameters = embedderParameters;
	}

	@Override
	public AlgorithmParameter getParameter(String key) {
		// The library's value always wins over the stored one.
		AlgorithmParameter result = embedderParameters.get(key);

		// A name the library knows but the map lacks gets a new parameter object. A name neither
		// knows gives null.
		if (result == null && getDllParameter(key) == null) {
			return null;
		} else if (result == null) {
			// An embedderParameter with name 'key' is not known but can be
			// found in the library
			result = new AlgorithmParameter(key);
			result.setValue(getDllParameter(key));
		} else {
			// Overwrites the value of the parameter with the one held by the
			// library
			result.setValue(getDllParameter(key));
		}

		// The stored entry is created or replaced, so getParameters reflects the library's value
		// for this name afterwards.
		embedderParameters.put(result.getName(), result);
		return result;
	}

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

	/*
	 * Prototypes for native C-code functions variations of possible embed
	 * methods (int combination of byte[], txt)
	 */
	private native void embed_dll(String x_normal, String txt_watermark, String x_watermarked, String txt_key);

	private native void embed_dll(String x_normal, String txt_watermark, String x_watermarked, byte[] bin_key);

	private native void embed_dll(String x_normal, byte[] bin_watermark, String x_watermarked, String txt_key);

	private native void embed_dll(String x_normal, byte[] bin_watermark, String x_watermarked, byte[] bin_key);

	private native void embed_init();

	private native void setDllParameter(String param, String value);

	private native String getDllParameter(String param);

}
