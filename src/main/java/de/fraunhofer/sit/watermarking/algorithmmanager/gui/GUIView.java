package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * This class represents the graphic user interface of the algorithm manager.
 */
public class GUIView extends JFrame implements AlgorithmManagerModelObserver {

	/** This field contains the name of the viewer. */
	public static final String VIEW_NAME = "gui";

	/** The serial version UID. */
	private static final long serialVersionUID = -2857529688323407951L;

	/** This field contains the content panel. */
	private JPanel jContentPane = null;

	/** This field contains the exit button. */
	private JButton jbExit = null;

	/** This field contains the panel where the buttons are placed. */
	private JPanel jpButtons = null;

	/** This field contains the start button. */
	private JButton jbStart = null;

	/** This field contains the algorithm manager root. */
	JTextField tfAlgorithmManagerRoot = null;

	/**
	 * This field contains the panel where components representing the algorithm
	 * manager root are contained.
	 */
	private JPanel jpAlgorithmManagerRoot = null;

	/** This field contains the button showing a file chooser. */
	private JButton jbAlgorithmManagerRoot = null;

	/**
	 * This field contains the label indicating that the <code>jpAlgorithmManagerRoot</code>
	 * contains an input for the AlgorithmManagerRoot.
	 */
	private JLabel jlAlgorithmManagerRoot = null;

	/** This field contains the panel for the message. */
	private JPanel jpMessage = null;

	/** This field contains a descriptive label for the message. */
	private JLabel jlMessage = null;

	/** This field contains the message to be embedded. */
	JTextField tfMessage = null;

	/** This field contains the center panel. */
	private JPanel jpCenter = null;

	/**
	 * This field contains a panel where radio buttons indicating if detection
	 * or embedding is done are placed.
	 */
	private JPanel jpRadioButtons = null;

	/** This field contains a radio button to initiate embedding. */
	JRadioButton rbEmbed = null;

	/** This field contains a radio button to initiate detection. */
	JRadioButton rbDetect = null;

	/** This field contains a panel for the list of algorithms. */
	private JPanel jpAlgorithms = null;

	/** This field contains the combo box containing all algorithms. */
	JComboBox cbAlgorithms = null;

	/** This field contains the label indicating the algorithms combo box. */
	private JLabel jlAlgorithms = null;

	/** This field contains the panel for the cover. */
	private JPanel jpCover = null;

	/** This field contains the panel for the watermarked cover. */
	private JPanel jpCoverWatermarked = null;

	/** This field contains the descriptive label for the cover. */
	private JLabel jlCover = null;

	/**
	 * This field contains the descriptive label for the watermarked cover.
	 */
	private JLabel jlCoverWatermarked = null;

	/** This field contains the text field containing the cover. */
	JTextField tfCover = null;

	/** This field contains the text field containing the watermarked cover. */
	JTextField tfCoverWatermarked = null;

	/** This field contains the button to get a file chooser for the cover. */
	private JButton jbCover = null;

	/** This field contains the button to get a file chooser for the watermarked cover. */
	private JButton jbCoverWatermarked = null;

	/** This field contains the panel for the status information. */
	private JPanel jpStatus = null;

	/** This field contains the text area for the status information. */
	private JTextArea taStatus = null;

	/** This field contains the label indicating the status panel. */
	private JLabel jlStatus = null;

	/** This field contains the table for the parameters. */
	JTable jtParameters = null;

	/**
	 * This field contains the panels containing all components for the
	 * parameters of the algorithm.
	 */
	private JPanel jpParameters = null;

	/** This field contains the label for the algorithm parameters. */
	private JLabel jlParameter = null;

	/** This GUI's GUIController. */
	GUIController guiController = null;

	/** This GUI's AlgorithmManagerModel containing all parameters. */
	AlgorithmManagerModel algorithmManagerModel = null;

	/**
	 * This field contains the additional parameters of the algorithm. It is
	 * used to change the value for the parameters displayed in the table.
	 */
	private Map<String, String> additionalParameters = null;

	/** This field contains the panel for the password. */
	private JPanel jpPassword = null;

	/** This field contains the label for the secret key. */
	private JLabel jlPassword = null;

	/** This field contains the password field for the secret key. */
	JPasswordField jpfPassword = null;

	/**
	 * This field is a container element for the text area containing the
	 * status information.
	 */
	private JScrollPane jScrollPaneStatus = null;

	/**
	 * This constructor builds the window without model or controller.
	 *
	 */
	public GUIView() {
		initialize();
	}

	/**
	 * This method prints the result. The latter is displayed via a message
	 * dialog.
	 * 
	 * @param result
	 *            The result as a string.
	 */
	@Override
	public void printResult(String result) {
		// The result is placed in double quotes after the localized prefix, so leading or trailing
		// spaces stay visible. A null result shows as "null".
		JOptionPane.showMessageDialog(this, new StringBuilder(String.valueOf(
				GUIMessages.getString("GUIView.Result"))).append('\"')
				.append(result).append('\"').toString(), "AlgorithmManager",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * This method prints a notification to the user, i.g. if a cover file was
	 * not found. The notification is showed via a dialog box.
	 * 
	 * @param usernotification
	 *            The message that needs to be printed.
	 */
	@Override
	public void printUserNotification(String usernotification) {
		// The error icon distinguishes notifications from results, which use the information icon.
		JOptionPane.showMessageDialog(this, usernotification,
				"AlgorithmManager", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * This method prints a regular status message. The message is printed to
	 * the status textarea.
	 * 
	 * @param statusnotification
	 *            The status message that is printed.
	 */
	@Override
	public void printStatusNotification(String statusnotification) {
		// String.valueOf turns a null message into the text "null". Each message ends with a
		// newline, so each one takes its own line.
		taStatus.append(new StringBuilder(String.valueOf(statusnotification)).append('\n')
				.toString());
		// One row is added per message, so the preferred height of the text area grows and the
		// scroll pane can scroll to the new line.
		taStatus.setRows(taStatus.getRows() + 1);
	}

	/**
	 * This method prints all algorithms in the <code>cbAlgorithms</code>.
	 * 
	 * @param allAlgorithms
	 *            A list of strings containing all available algorithms.
	 */
	@Override
	public void printAvailableAlgorithms(List<String> allAlgorithms) {
		// Items are appended and earlier entries are never removed here, so each call adds to the
		// list. When the first item goes into an empty combo box it becomes selected, which fires
		// the combo listener and requests that algorithm's parameters.
		for (String algorithmName : allAlgorithms) {
			cbAlgorithms.addItem(algorithmName);
		}
	}

	/**
	 * This method prints the usage.
	 * <p/>
	 * This method is not used in the graphical version.
	 */
	@Override
	public void printUsage() {
	}

	/**
	 * This constructor connects the view to the model and the controller.
	 * 
	 * @param algorithmManagerModel
	 *            The model with all the parameters for the algorithm.
	 * @param controller
	 *            The GUI controller.
	 */
	public GUIView(AlgorithmManagerModel algorithmManagerModel,
			GUIController controller) {
		// this() runs initialize(), which builds every component before the controller and model
		// are assigned. The listeners read guiController and algorithmManagerModel only when an
		// event arrives, so they see the values assigned below.
		this();
		this.guiController = controller;
		this.algorithmManagerModel = algorithmManagerModel;
		// Registration comes after the fields are set and the components exist, so model callbacks
		// such as printAvailableAlgorithms always find cbAlgorithms and taStatus in place.
		this.algorithmManagerModel.addAlgorithmManagerModelObserver(this);
		// The frame is shown last, once it is wired to the model and controller.
		this.setVisible(true);
	}

	/**
	 * This method takes the list of parameters and additional parameters.
	 * 
	 * These parameters are then automatically displayed in the respective
	 * elements of the GUI.
	 * 
	 * @param parameters
	 *            The initial set of parameters that is loaded.
	 * @param additionalParameters
	 *            The <code>Map</code> of the additional parameters.
	 */
	public void updateEnteredData(Map<String, String> parameters,
			Map<String, String> additionalParameters) {
		// The map is kept by reference and read again on each printRequiredParametersMap call. Its
		// values take precedence over the defaults from the algorithm, so entries given at startup
		// keep showing in the table whenever it is rebuilt.
		this.additionalParameters = additionalParameters;

		// display parameters
		if (parameters.get("algorithmRoot") != null) {
			String algoManRoot = parameters
					.get("algorithmRoot");
			tfAlgorithmManagerRoot.setText(algoManRoot);
			this.guiController.initAlgorithmManagerRoot(algoManRoot);
		}

		if (parameters.get("action") != null) {
			String action = parameters.get("action");
			if (action.equals("embed")) {
				// setSelected does not fire the radio button's ActionListener, so choosing the
				// action here does not refresh the parameter table by itself. Only a later change
				// of the algorithm selection does that.
				rbEmbed.setSelected(true);
			} else if (action.equals("detect")) {
				rbDetect.setSelected(true);
			}
		}
		if (parameters.get("cover") != null) {
			tfCover.setText(parameters.get("cover"));
		}
		if (parameters.get("algorithm") != null) {
			// setSelectedItem fires the combo box listener when the selection changes, and that
			// listener reads the radio buttons. So the action must be applied above this line, or
			// the table would be filled with the parameters for the wrong action. On a
			// non-editable combo box, a name that is not in the list leaves the selection
			// unchanged.
			cbAlgorithms.setSelectedItem(parameters
					.get("algorithm"));
		}
		if (parameters.get("cover_wm") != null) {
			tfCoverWatermarked.setText(parameters
					.get("cover_wm"));
		}

		if (parameters.get("watermarkMessage") != null) {
			tfMessage.setText(parameters.get("watermarkMessage"));
		}

		if (parameters.get("key") != null) {
			jpfPassword.setText(parameters.get("key"));
		}
	}

	/**
	 * This method prints the map containing all required algorithm-specific
	 * additional parameters.
	 * <p/>
	 * In the GUI, this method updates the content of the table containing all
	 * additional parameters.
	 * 
	 * @param requiredParameters
	 *            The parameters that are required to run the watermarking
	 *            algorithm.
	 * @param action
	 *            A String indicating if the watermarking algorithm is executed
	 *            for embedding or detection.
	 * 
	 */
	@Override
	public void printRequiredParametersMap(
			Map<String, AlgorithmParameter> requiredParameters, String action) {
		// A null map is treated as empty, which shrinks the table to zero rows.
		if (requiredParameters == null) {
			requiredParameters = new TreeMap<String, AlgorithmParameter>();
		}
		// Resize the table to the required parameters
		DefaultTableModel tableModel = (DefaultTableModel) jtParameters
				.getModel();
		// setRowCount drops rows beyond the new count and adds empty rows up to it. Every row is
		// then overwritten below, so no values from the previous algorithm remain. Column 0 holds
		// the parameter name and column 1 its value.
		tableModel.setRowCount(requiredParameters.size());
		tableModel.setColumnCount(2);

		// Rows follow the map's key iteration order. For a TreeMap that is sorted by name, for
		// example "alpha" in row 0 and "beta" in row 1.
		Iterator<String> iter = requiredParameters.keySet().iterator();
		int rowCount = 0;
		while (iter.hasNext()) {
			String parameterName = iter.next();
			AlgorithmParameter algoParam = requiredParameters
					.get(parameterName);

			// The names in column 0 come from map keys, so they are unique. The start button reads
			// them back as keys without collisions.
			tableModel.setValueAt(parameterName, rowCount, 0);

			// If the deposed parameter map contains the
			// parameter name, the value of the additional
			// parameters should be overwritten
			if (additionalParameters.containsKey(parameterName)) {
				tableModel.setValueAt(additionalParameters.get(parameterName),
						rowCount, 1);
			} else {
				tableModel.setValueAt(algoParam.getValue(), rowCount, 1);
			}
			rowCount++;
		}
	}

	/**
	 * This method initializes this where the size is set.
	 */
	private void initialize() {
		// This is the initial frame size in pixels. The center panel takes all the space the
		// button row does not need.
		this.setSize(474, 527);
		this.setContentPane(getJContentPane());
		this.setTitle("AlgorithmManager");
		// Closing the window ends the JVM, just like the exit button.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(
					java.awt.event.WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/**
	 * This method initializes jContentPane.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Each getter builds its component on the first call and returns the cached instance after
		// that, so calling it twice adds no second widget.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJpButtons(), BorderLayout.SOUTH);
			jContentPane.add(getJpCenter(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jbExit.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJbExit() {
		if (jbExit == null) {
			jbExit = new JButton();
			jbExit.setText(GUIMessages.getString("GUIView.Exit"));
			jbExit.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// Exiting this way skips any further work in the model or controller.
					System.exit(0);
				}
			});
		}
		return jbExit;
	}

	/**
	 * This method initializes jpButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpButtons() {
		if (jpButtons == null) {
			jpButtons = new JPanel();
			jpButtons.add(getJbStart(), null);
			jpButtons.add(getJbExit(), null);
		}
		return jpButtons;
	}

	/**
	 * This method initializes jbStart.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJbStart() {
		if (jbStart == null) {
			jbStart = new JButton();
			jbStart.setText(GUIMessages.getString("GUIView.Start"));
			jbStart.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// All inputs are collected fresh from the widgets on every start. Empty text
					// fields are passed on as empty strings.
					TreeMap<String, String> parameters = new TreeMap<String, String>();
					parameters
							.put("algorithmRoot",
									tfAlgorithmManagerRoot.getText());
					parameters.put("algorithm",
							(String) cbAlgorithms.getSelectedItem());
					parameters.put("cover", tfCover
							.getText());
					parameters.put("cover_wm",
							tfCoverWatermarked.getText());
					parameters.put("watermarkMessage", tfMessage
							.getText());
					// getPassword returns a char array, which is turned into a String because the
					// parameter map holds only strings.
					parameters.put("key", new String(
							jpfPassword.getPassword()));

					String action = null;
					if (rbEmbed.isSelected()) {
						action = "embed";
					} else if (rbDetect.isSelected()) {
						action = "detect";
					} else {
						printUserNotification(GUIMessages
								.getString("GUIView.SevereError"));
					}
					parameters.put("action", action);

					TreeMap<String, String> additionalParameters = new TreeMap<String, String>();
					// get additional parameters
					DefaultTableModel tableModel = (DefaultTableModel) jtParameters
							.getModel();
					// Every table row becomes one entry, with the name from column 0 as key and
					// the value from column 1, cast to String.
					int rowCount = tableModel.getRowCount();
					for (int i = 0; i < rowCount; i++) {
						additionalParameters.put((String) tableModel.getValueAt(
								i, 0), (String) tableModel.getValueAt(i, 1));
					}
					algorithmManagerModel.startWatermarkingProcess(parameters,
							additionalParameters);
				}
			});
		}
		return jbStart;
	}

	/**
	 * This method initializes tfAlgorithmManagerRoot.
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfAlgorithmManagerRoot() {
		if (tfAlgorithmManagerRoot == null) {
			tfAlgorithmManagerRoot = new JTextField();
			tfAlgorithmManagerRoot.setColumns(15);
			tfAlgorithmManagerRoot
					.addActionListener(new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Pressing return in the field hands the typed root to the controller.
							guiController.selectAlgorithmRoot(tfAlgorithmManagerRoot.getText());
						}
					});
		}
		return tfAlgorithmManagerRoot;
	}

	/**
	 * This method initializes jpAlgorithmManagerRoot.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpAlgorithmManagerRoot() {
		if (jpAlgorithmManagerRoot == null) {
			jlAlgorithmManagerRoot = new JLabel();
			jlAlgorithmManagerRoot
					.setText(GUIMessages
							.getString("GUIView.AlgorithmManagerRoot"));
			jpAlgorithmManagerRoot = new JPanel();
			jpAlgorithmManagerRoot.add(jlAlgorithmManagerRoot, null);
			jpAlgorithmManagerRoot.add(getTfAlgorithmManagerRoot(), null);
			jpAlgorithmManagerRoot.add(getJbAlgorithmManagerRoot(), null);
		}
		return jpAlgorithmManagerRoot;
	}

	/**
	 * This method initializes jbAlgorithmManagerRoot.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJbAlgorithmManagerRoot() {
		if (jbAlgorithmManagerRoot == null) {
			jbAlgorithmManagerRoot = new JButton();
			jbAlgorithmManagerRoot.setText(GUIMessages
					.getString("GUIView...."));
			jbAlgorithmManagerRoot
					.addActionListener(new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							String algorithmRoot = guiController
									.selectAlgorithmRootDialog(GUIView.this);
							// The returned root replaces the field text as it is.
							tfAlgorithmManagerRoot.setText(algorithmRoot);
						}
					});
		}
		return jbAlgorithmManagerRoot;
	}

	/**
	 * This method initializes jpMessage.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpMessage() {
		if (jpMessage == null) {
			jlMessage = new JLabel();
			jlMessage.setText(GUIMessages.getString("GUIView.Message"));
			jpMessage = new JPanel();
			jpMessage.add(jlMessage, null);
			jpMessage.add(getTfMessage(), null);
		}
		return jpMessage;
	}

	/**
	 * This method initializes tfMessage.
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfMessage() {
		if (tfMessage == null) {
			tfMessage = new JTextField();
			tfMessage.setColumns(15);
		}
		return tfMessage;
	}

	/**
	 * This method initializes jpCenter and defines its layout constraints.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpCenter() {
		if (jpCenter == null) {
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.gridy = 7;
			gridBagConstraints8.fill = GridBagConstraints.NONE;
			gridBagConstraints8.weighty = 1.0;
			gridBagConstraints8.weightx = 1.0;
			gridBagConstraints8.gridwidth = 2;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.gridy = 6;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.weighty = 1.0;
			gridBagConstraints7.gridwidth = 2;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.gridy = 5;
			gridBagConstraints6.weightx = 1.0;
			gridBagConstraints6.weighty = 1.0;
			gridBagConstraints6.gridwidth = 2;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 4;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.weighty = 1.0;
			gridBagConstraints5.gridwidth = 2;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 3;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.weighty = 1.0;
			gridBagConstraints4.gridwidth = 2;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.weighty = 1.0;
			gridBagConstraints3.gridwidth = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridy = 1;
			gridBagConstraints2.fill = GridBagConstraints.NONE;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.fill = GridBagConstraints.NONE;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.gridx = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridwidth = 2;
			jpCenter = new JPanel();
			jpCenter.setLayout(new GridBagLayout());
			jpCenter.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			// A zero preferred size keeps this panel from dictating the frame size. BorderLayout
			// hands it whatever space the button row leaves.
			jpCenter.setPreferredSize(new Dimension(0, 0));
			// Grid rows, top to bottom: root (0), message and action buttons side by side (1),
			// password (2), algorithms (3), parameters (4), cover (5), watermarked cover (6) and
			// status (7). The full-width rows span both columns through gridwidth 2.
			jpCenter.add(getJpAlgorithmManagerRoot(), gridBagConstraints);
			jpCenter.add(getJpMessage(), gridBagConstraints1);
			// The radio buttons share row 1 with the message panel, in column 1, so this row has
			// no gridwidth.
			jpCenter.add(getJpRadioButtons(), gridBagConstraints2);
			jpCenter.add(getJpPassword(), gridBagConstraints3);
			jpCenter.add(getJpAlgorithms(), gridBagConstraints4);
			jpCenter.add(getJpParameters(), gridBagConstraints5);
			jpCenter.add(getJpCover(), gridBagConstraints6);
			jpCenter.add(getJpCoverWatermarked(), gridBagConstraints7);
			jpCenter.add(getJpStatus(), gridBagConstraints8);
		}
		return jpCenter;
	}

	/**
	 * This method initializes jpRadioButtons. This panel contains both radio
	 * buttons that are displayed at startup and places the radio buttons at
	 * their respective places.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpRadioButtons() {
		if (jpRadioButtons == null) {
			jpRadioButtons = new JPanel();
			// The group makes embed and detect mutually exclusive. The buttons keep the group
			// alive after this method returns.
			ButtonGroup bgAction = new ButtonGroup();
			bgAction.add(getRbEmbed());
			bgAction.add(getRbDetect());
			// The lazy getter returns the same instance that was just added to the group, so the
			// grouped button and the shown button are the same object.
			jpRadioButtons.add(getRbEmbed(), null);
			jpRadioButtons.add(getRbDetect(), null);
		}
		return jpRadioButtons;
	}

	/**
	 * This method initializes rbEmbed.
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getRbEmbed() {
		if (rbEmbed == null) {
			rbEmbed = new JRadioButton();
			// Embed is selected by default, so one action is always selected from startup on.
			rbEmbed.setSelected(true);
			rbEmbed.setText(GUIMessages.getString("GUIView.Embed"));

			rbEmbed.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// Parameters are requested only once the algorithm manager is initialized.
					// Before that there is nothing to list for the selected algorithm.
					if (rbEmbed.isSelected() && algorithmManagerModel.isAlgorithmManagerInitialized()) {
						algorithmManagerModel.printParametersForAlgorithm(
								(String)cbAlgorithms.getSelectedItem(), "embed");
					}
				}
			});
		}
		return rbEmbed;
	}

	/**
	 * This method initializes rbDetect.
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getRbDetect() {
		if (rbDetect == null) {
			rbDetect = new JRadioButton();
			rbDetect.setText(GUIMessages.getString("GUIView.Detect"));

			rbDetect.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					if (rbDetect.isSelected() && algorithmManagerModel.isAlgorithmManagerInitialized()) {
						algorithmManagerModel.printParametersForAlgorithm(
								(String)cbAlgorithms.getSelectedItem(), "detect");
					}
				}
			});
		}
		return rbDetect;
	}

	/**
	 * This method initializes jpAlgorithms.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpAlgorithms() {
		if (jpAlgorithms == null) {
			jlAlgorithms = new JLabel();
			jlAlgorithms.setText(GUIMessages
					.getString("GUIView.AvailableAlgos"));
			jpAlgorithms = new JPanel();
			jpAlgorithms.add(jlAlgorithms, null);
			jpAlgorithms.add(getCbAlgorithms(), null);
		}
		return jpAlgorithms;
	}

	/**
	 * This method initializes cbAlgorithms.
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getCbAlgorithms() {
		if (cbAlgorithms == null) {
			cbAlgorithms = new JComboBox();
			cbAlgorithms.setEditable(false);
			// The listener also fires on programmatic selection changes, not only on user clicks.
			cbAlgorithms.setPreferredSize(new Dimension(120, 25));
			
			cbAlgorithms.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// The selection is null while the combo box is empty. Returning here avoids
					// asking the model for the parameters of a null algorithm.
					if (cbAlgorithms.getSelectedItem() == null){
						return;
					}
					// Selecting an algorithm refreshes the parameter table for whichever action is
					// selected. The else branch is reached only if neither radio button is
					// selected.
					if (rbEmbed.isSelected()){
						algorithmManagerModel.printParametersForAlgorithm(
								(String)cbAlgorithms.getSelectedItem(), "embed");
					} else if (rbDetect.isSelected()){
						algorithmManagerModel.printParametersForAlgorithm(
								(String)cbAlgorithms.getSelectedItem(), "detect");					
					} else {
						printUserNotification(GUIMessages.getString("GUIView.ErrorRadioButtons"));
					}
				}
			});
		}
		return cbAlgorithms;
	}

	/**
	 * This method initializes jpCover.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpCover() {
		if (jpCover == null) {
			jlCover = new JLabel();
			jlCover.setText(GUIMessages.getString("GUIView.Cover"));
			jpCover = new JPanel();
			jpCover.add(jlCover, null);
			jpCover.add(getTfCover(), null);
			jpCover.add(getJbCover(), null);
		}
		return jpCover;
	}

	/**
	 * This method initializes jpCoverWatermarked.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpCoverWatermarked() {
		if (jpCoverWatermarked == null) {
			jlCoverWatermarked = new JLabel();
			jlCoverWatermarked.setText(GUIMessages
					.getString("GUIView.WatermarkedCover"));
			jpCoverWatermarked = new JPanel();
			jpCoverWatermarked.add(jlCoverWatermarked, null);
			jpCoverWatermarked.add(getTfCoverWatermarked(), null);
			jpCoverWatermarked.add(getJbCoverWatermarked(), null);
		}
		return jpCoverWatermarked;
	}

	/**
	 * This method initializes tfCover. This text field represents the cover.
	 * It is checked if the content are present after pressing return.
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfCover() {
		if (tfCover == null) {
			tfCover = new JTextField();
			tfCover.setColumns(15);
			tfCover.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// Pressing return hands the typed cover text to the controller, which checks
					// it.
					guiController.checkMedium(tfCover.getText());
				}
			});
		}
		return tfCover;
	}

	/**
	 * This method initializes tfCoverWatermarked. This text field represents
	 * the watermarked cover. It is checked if the content are present after
	 * pressing return.
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getTfCoverWatermarked() {
		if (tfCoverWatermarked == null) {
			tfCoverWatermarked = new JTextField();
			tfCoverWatermarked.setColumns(15);
			tfCoverWatermarked
					.addActionListener(new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							guiController.checkMedium(tfCoverWatermarked.getText());
						}
					});
		}
		return tfCoverWatermarked;
	}

	/**
	 * This method initializes jbCover.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJbCover() {
		if (jbCover == null) {
			jbCover = new JButton();
			jbCover.setText(GUIMessages.getString("GUIView...."));

			jbCover.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(
						java.awt.event.ActionEvent e) {
					// allow multi-selection here
					URI[] selectedCovers = guiController.selectMedia(GUIView.this, true, false);
					if (selectedCovers != null){
						// Print URIs in the same text field
						StringBuilder textList = new StringBuilder();
						// The selected URIs are joined into one text, with "; " between
						// neighbours. selectedCovers.length - i equals 1 only for the last
						// element, so no separator follows it. For two URIs a and b the text
						// becomes "a; b".
						for (int i=0; i < selectedCovers.length; i++){
							textList.append(selectedCovers[i]);
							if (selectedCovers.length - i != 1){
								textList.append("; ");
							}
						tfCover.setText(textList.toString());
						}
					}
				}
			});
		}
		return jbCover;
	}

	/**
	 * This method initializes jbCoverWatermarked.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJbCoverWatermarked() {
		if (jbCoverWatermarked == null) {
			jbCoverWatermarked = new JButton();
			jbCoverWatermarked.setText(GUIMessages.getString("GUIView...."));

			jbCoverWatermarked
					.addActionListener(new java.awt.event.ActionListener() {
						@Override
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Allow only single selection here
							URI[] selectedCoverWatermarked = guiController.selectMedia(GUIView.this, false, true);
							// Only the first URI is used. A null entry leaves the text field
							// unchanged.
							if (selectedCoverWatermarked != null &&  selectedCoverWatermarked[0] != null){
								tfCoverWatermarked.setText(selectedCoverWatermarked[0].toString());
							}
						}
					});
		}
		return jbCoverWatermarked;
	}

	/**
	 * This method initializes jpStatus. This panel contains a title at the top
	 * and the ScrollPane containing the text area in the center.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpStatus() {
		if (jpStatus == null) {
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.fill = GridBagConstraints.BOTH;
			gridBagConstraints13.gridy = 2;
			gridBagConstraints13.weightx = 1.0D;
			gridBagConstraints13.weighty = 1.0D;
			gridBagConstraints13.gridwidth = 3;
			gridBagConstraints13.gridx = 0;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints9.gridy = 0;
			gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints9.gridx = 0;
			jlStatus = new JLabel();
			jlStatus.setText(GUIMessages.getString("GUIView.Status"));
			jlStatus.setHorizontalAlignment(SwingConstants.LEADING);
			jpStatus = new JPanel();
			jpStatus.setLayout(new GridBagLayout());
			// A fixed preferred size lets the status panel keep its place in the center grid while
			// the text area inside it grows.
			jpStatus.setPreferredSize(new Dimension(410, 98));
			jpStatus.add(jlStatus, gridBagConstraints9);
			// The scroll pane fills the remaining width and height of the status panel below the
			// title, because fill is BOTH and both weights are 1.
			jpStatus.add(getJScrollPaneStatus(), gridBagConstraints13);
		}
		return jpStatus;
	}

	/**
	 * This method initializes taStatus.
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getTaStatus() {
		if (taStatus == null) {
			taStatus = new JTextArea();
			// The status area is read-only. Text is added only through printStatusNotification.
			taStatus.setEditable(false);
		}
		return taStatus;
	}

	/**
	 * This method initializes jtParameters. This table present a key-value
	 * mapping.
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJtParameters() {
		if (jtParameters == null) {
			jtParameters = new JTable();
			jtParameters.setName("jtParameters");
			// The table is not inside a scroll pane, so no column header is shown and only the
			// fixed 380 by 80 area is available for rows.
			jtParameters.setPreferredSize(new java.awt.Dimension(380,80));
			jtParameters.setRowSelectionAllowed(false);
			jtParameters.setVisible(true);
		}
		return jtParameters;
	}

	/**
	 * This method initializes jpParameters.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpParameters() {
		if (jpParameters == null) {
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.gridy = 1;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.weighty = 1.0;
			gridBagConstraints12.gridx = 0;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints11.gridy = 0;
			gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints11.gridx = 0;
			jlParameter = new JLabel();
			jlParameter.setText(GUIMessages
					.getString("GUIView.addtionalParameters"));
			jpParameters = new JPanel();
			jpParameters.setLayout(new GridBagLayout());
			jpParameters.add(jlParameter, gridBagConstraints11);
			// The table fills the space below its title in the same way, through fill BOTH.
			jpParameters.add(getJtParameters(), gridBagConstraints12);
		}
		return jpParameters;
	}

	/**
	 * This method initializes jpPassword.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJpPassword() {
		if (jpPassword == null) {
			jlPassword = new JLabel();
			jlPassword.setText(GUIMessages.getString("GUIView.Password"));
				jpPassword = new JPanel();
				jpPassword.add(jlPassword, null);
				jpPassword.add(getJpfPassword(), null);		
		}
		return jpPassword;
	}

	/**
	 * This method initializes jpfPassword. This field takes the secret key.
	 * 
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getJpfPassword() {
		if (jpfPassword == null) {
			jpfPassword = new JPasswordField();
			jpfPassword.setColumns(15);
		}
		return jpfPassword;
	}

	/**
	 * This method initializes jScrollPaneStatus. This provides a view for the
	 * <code>taStatus</code>.
	 * 
	 * @return the scroll pane containing the text area.
	 */
	private JScrollPane getJScrollPaneStatus() {
		if (jScrollPaneStatus == null) {
			jScrollPaneStatus = new JScrollPane();
			jScrollPaneStatus.setViewportView(getTaStatus());
			jScrollPaneStatus.setSize(300, 400);
		}
		return jScrollPaneStatus;
	}

}
