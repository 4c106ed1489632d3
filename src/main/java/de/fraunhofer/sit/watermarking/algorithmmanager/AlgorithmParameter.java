package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * This parameter is set for an algorithm to explain it and its parameters to the user so the user is able to set the right values. Further the process of automation is easier because the automat have all of the needed information about the algorithm to operate without or less user interaction.
 *
 */
public class AlgorithmParameter implements Serializable {

	/**
	 * prefix starts as "" rather than null. The other strings start null and inQuotes starts
	 * false.
	 */
	private String defaultValue;
	private String description;
	private String name;
	private String type;
	private String value;
	private String label;
	private String prefix = "";
	private boolean inQuotes;
	private String filetype;
	private TreeMap<String, String> options;
	/**
	 * Keep this fixed; changing it stops previously serialized parameters from deserializing.
	 */
	private static final long serialVersionUID = -1360559171945487817L;
	private String necessity;
	
	public static final String OPTIONAL = "optional";
	public static final String REQUIRED = "required";
	
	/**
	 * Leaves options and necessity null, unlike the public constructors. addOption on such an
	 * instance throws NullPointerException.
	 */
	protected AlgorithmParameter () {
		super();
	}

	/**
	 * The parameter is initialized with the defined name of the parameter.
	 * @param name the name of the parameter
	 */
	public AlgorithmParameter (String name) {
		super();
		this.name = name;
		// A TreeMap sorts option keys in String order, so key "10" comes before "9". Null keys are
		// rejected.
		options = new TreeMap<>();
		// Parameters are optional unless setNecessity changes that.
		necessity = OPTIONAL;
	}

	/**
	 * The parameter is initialized with the name and the value of the parameter.
	 * @param name the name of the parameter
	 * @param value the value of the parameter
	 */
	public AlgorithmParameter (String name, String value) {
		this(name);
		this.value = value;
	}

	/**
	 * Copy of a given {@link AlgorithmParameter} instance; the options are copied into a new map.
	 * @param p the other parameter which should be copied.
	 */
	public AlgorithmParameter (AlgorithmParameter p) {
		// Copies every field through the setters. The options go into a new map, so adding options
		// to one parameter does not affect the other. A null p, or one whose options are null,
		// throws NullPointerException.
		this(p.getName());
		setDefaultValue(p.getDefaultValue());
		setValue(p.getValue());
		setType(p.getType());
		setDescription(p.getDescription());
		setLabel(p.getLabel());
		setNecessity(p.getNecessity());
		setPrefix(p.getPrefix());
		setInQuotes(p.isInQuotes());
		setFiletype(p.getFiletype());
		options = new TreeMap<> (p.getOption());
	}

	/**
	 * Adds a new {@code Option} which is predefined and therefore only the values out of this list can be set for this parameter. The key identifies the option and the value is represented to the user, e.g. "Option 1".
	 * 
	 * @param key the identifier for the option
	 * @param value the value of the option, represented to the user
	 */
	public void addOption (String key, String value) {
		// An existing key keeps its position, but its display value is replaced.
		options.put(key, value);
	}

	/**
	 * Returns a {@code TreeMap} with all defined options sorted by the identifier of each option.
	 * 
	 * @return Map with all predefined options sorted by their identifier
	 */
	public TreeMap<String, String> getOption () {
		// Returns the live map, so edits here change this parameter.
		return options;
	}

	/**
	 * Returns the default for this parameter.
	 * @return default value
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the default value for this parameter.
	 * @param defaultValue the value to initialize this parameter
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the description text of this parameter. The description can be used to make the user interface expressive. 
	 * @return description of this parameter
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description text of this parameter.
	 * @param description description for the user interface
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the name of the parameter.
	 * @return the name of this parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * The name of the parameter. The name is used to address this parameter and must be the same for inner class variables and outer interfaces.
	 * @param name the name of the parameter
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the type of this parameter. All defined types can be found in {@link MessageType}.
	 * @see MessageType
	 * @return type of the parameter
	 */
	public String getType() {
		return type;
	}

	/**
	 * The type of this parameter. All defined types can be find in {@link MessageType}.
	 * @see MessageType
	 * @param type the datatype of the parameter value
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the current value of the parameter.
	 * @return the value of the parameter
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The value of the parameter.
	 * @param value the value which will be used for this parameter
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The parameter can have an descriptive label which explains the parameter purpose for the user. This value is used to make the user interface expressive.
	 * 
	 * @return label of the parameter
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * The parameter can have an descriptive label which explains the parameter purpose for the user. This value is used to make the user interface expressive.
	 * 
	 * @param label label of the parameter for the user interface
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the prefix of the command line argument. The prefix is the part in front of the value if the value will be transmitted via command line parameter. The prefix can be seen as a specific identifier for the value, e.g. "/o " for the output file parameter.
	 * 
	 * @return prefix of the command parameter
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the prefix of the parameter. The prefix is used to transmit the parameter as a command line argument.
	 * 
	 * @param prefix sets the prefix which is defined in the command line as prefix to the value
	 */
	public void setPrefix(String prefix) {
		// Accepts null, which replaces the "" default.
		this.prefix = prefix;
	}

	/**
	 * Returns truth value if the parameter has to be in quotes for the command line.
	 * 
	 * @return true if the value has to be in quotes
	 */
	public boolean isInQuotes() {
		return inQuotes;
	}

	/**
	 * Defines if this parameter have to be put into quotes if it's transmitted with a command line.
	 * 
	 * @param inQuotes boolean informing that the value have to be transmitted via quotes 
	 */
	public void setInQuotes(boolean inQuotes) {
		this.inQuotes = inQuotes;
	}

	/**
	 * Returns the type, which have to be a file if this parameter is a file.
	 * @return The type of the file. If the parameter is not a file it must be null.
	 */
	public String getFiletype() {
		return filetype;
	}

	/**
	 * Sets the type of this file if this parameter is a file. This is needed to show only the right file types in the file chooser with this option.
	 * 
	 * @param filetype defines the type which is a file in the case that this parameter is a file
	 */
	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	/**
	 * Returns the necessity of the parameter. If this is {@link AlgorithmParameter#REQUIRED} it must be set, if it is {@link AlgorithmParameter#OPTIONAL} it can be set but does not have to.
	 * 
	 * @return necessity of this parameter
	 */
	public String getNecessity() {
		return necessity;
	}

	/**
	 * Parameters can be {@link AlgorithmParameter#OPTIONAL} or {@link AlgorithmParameter#REQUIRED}.
	 * 
	 * @param necessity needed for the embedding or detecting process
	 */
	public void setNecessity(String necessity) {
		// Any string is stored; nothing here checks it against OPTIONAL or REQUIRED.
		this.necessity = necessity;
	}

}
