/*
 * Shows a modal dialog that reads the [mysqld] section of the MySQL option file found through the
 * OS handler. It lets the user edit max_allowed_packet, max_connections, binary logging, log
 * expiry and max binary log size, then writes the choices back to that file. The constructor loads
 * the file into the settings map once and fills the controls from it. Every later control change
 * runs handleInformationChange, which refreshes the MB labels and enables Apply. Apply checks the
 * connection count and locks the controls; a background thread then rewrites the file and may
 * restart MySQL, and a finished save closes the dialog through setNeedsToSave(false).
 */
package com.pelreren.jssdbutil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The dialog is its own ActionListener so the Escape key binding registered on the root pane can
 * close it through actionPerformed.
 */
public class MySQLSettingsDialog extends javax.swing.JDialog implements
		ActionListener
{
	private static final long serialVersionUID = 469576566536940865L;
	/**
	 * Receives error, status and yes/no prompts, including those raised from the apply thread.
	 */
	private ViewController controller;
	/**
	 * Supplies the option file path used by both loadConfig and modifyConfig, and decides whether
	 * MySQL can be restarted from here.
	 */
	private JSSDBUtilityOSHandler oshandler;
	/**
	 * Raw key to value strings from the first [mysqld] section, filled once by loadConfig during
	 * construction and never changed afterwards. modifyConfig uses the key set to choose between
	 * replacing an existing line and inserting a new one under the header, and the apply check
	 * uses it to restore max_connections.
	 */
	private HashMap<String, String> settings;
	/**
	 * Value written for log-bin whenever binary logging is switched on, whatever log-bin held
	 * before.
	 */
	private static final String BINARY_LOG_FILE_NAME_JAMF = "jamfbin.log";
	
	/** Creates new form MySQLSettingsDialog */
	public MySQLSettingsDialog(java.awt.Frame parent, ViewController c,
			JSSDBUtilityOSHandler o)
	{
		// The modal super constructor must run before initComponents, and initComponents must run
		// before anything below touches a control.
		super(parent, true);
		initComponents();
		this.setLocationRelativeTo(parent);
		// Pressing Enter anywhere in the dialog triggers Apply Settings.
		this.getRootPane().setDefaultButton(applySettingsButton);
		// Escape calls actionPerformed on this dialog, which disposes it without saving;
		// setApplyingSettings removes and restores this same binding.
		this.getRootPane().registerKeyboardAction(this,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// The generated placeholder items are dropped so that indices 0 to 6 match exactly the
		// cases in the switch below and in flushMenuToDays.
		flushLogsComboBox.removeAllItems();
		flushLogsComboBox.addItem("Do Not Delete");
		flushLogsComboBox.addItem("One Week");
		flushLogsComboBox.addItem("Two Weeks");
		flushLogsComboBox.addItem("One Month");
		flushLogsComboBox.addItem("Three Months");
		flushLogsComboBox.addItem("Six Months");
		flushLogsComboBox.addItem("One Year");
		flushLogsComboBox.setSelectedIndex(0);
		
		controller = c;
		oshandler = o;
		// Clears any earlier message on the main window's status line.
		controller.reportStatus("");
		settings = new HashMap<String, String>();
		
		// One listener serves all three document events, so typing, deleting or replacing text in
		// the connections field all mark the dialog as needing a save.
		DocumentListener dl = new DocumentListener() {
			public void changedUpdate(DocumentEvent arg0)
			{
				handleInformationChange();
			}
			
			public void insertUpdate(DocumentEvent arg0)
			{
				handleInformationChange();
			}
			
			public void removeUpdate(DocumentEvent arg0)
			{
				handleInformationChange();
			}
		};
		// Registered before the field is filled, so the setText calls below can already fire it
		// and mark the dialog dirty.
		maxConnectionsField.getDocument().addDocumentListener(dl);
		
		// Must run before the controls are seeded, because every branch below reads the settings
		// map.
		if (!loadConfig())
		{
			controller
					.reportError("Could not load the MySQL configuration");
			dispose();
		}
		
		// Sizes pass through parseSizeValue, so values such as "64M", "1G" or a plain byte count
		// all become whole megabytes for the slider.
		if (settings.containsKey("max_allowed_packet"))
		{
			setMaxPacketSize(settings.get("max_allowed_packet"));
		}
		else
		{
			// "1" has no unit and is taken as one byte, which divides down to 0 MB; the slider
			// model clamps that to its minimum of 16.
			setMaxPacketSize("1");
		}
		
		if (settings.containsKey("max_connections"))
		{
			maxConnectionsField.setText(settings.get("max_connections"));
		}
		else
		{
			// The same 151 fallback is reused when the apply check rejects a non-numeric entry.
			maxConnectionsField.setText("151");
		}
		
		// Only the presence of the key counts; any log-bin value, even an empty-looking one, turns
		// the checkbox on.
		if (settings.containsKey("log-bin"))
		{
			enableBinaryLoggingCheckBox.setSelected(true);
		}
		else
		{
			enableBinaryLoggingCheckBox.setSelected(false);
		}
		
		if (settings.containsKey("expire_logs_days"))
		{
			// The value must be a plain integer; anything else throws NumberFormatException out of
			// the constructor.
			int days = Integer.parseInt(settings.get("expire_logs_days"));
			// Each of the six preset day counts selects its fixed index; any other count gets its
			// own extra item. The default label sits before case 0, but switch matching does not
			// depend on the order of the labels.
			switch (days)
			{
			case 7: // One Week
				flushLogsComboBox.setSelectedIndex(1);
				break;
			
			case 14: // Two Weeks
				flushLogsComboBox.setSelectedIndex(2);
				break;
			
			case 30: // One Month
				flushLogsComboBox.setSelectedIndex(3);
				break;
			
			case 90: // Three Months
				flushLogsComboBox.setSelectedIndex(4);
				break;
			
			case 180: // Six Months
				flushLogsComboBox.setSelectedIndex(5);
				break;
			
			case 365: // One Year
				flushLogsComboBox.setSelectedIndex(6);
				break;
			
			default: // Value not in the menu
				// Seven fixed items take indices 0 to 6, so the appended item is always index 7.
				// For example, expire_logs_days=45 adds "45 Days" here, and flushMenuToDays turns
				// index 7 back into 45 by rereading the map.
				flushLogsComboBox.addItem(days + " Days");
				flushLogsComboBox.setSelectedIndex(7);
				break;
			
			case 0: // Do Not Delete
				flushLogsComboBox.setSelectedIndex(0);
				break;
			}
		}
		else
		{
			flushLogsComboBox.setSelectedIndex(0);
		}
		
		if (settings.containsKey("max_binlog_size"))
		{
			// Same conversion as the packet size; a missing key falls back to "1", which the
			// slider clamps to 16 MB.
			setMaxBinLogSize(settings.get("max_binlog_size"));
		}
		else
		{
			setMaxBinLogSize("1");
		}
	}
	
	/**
	 * Converts a size with an optional G, M or K suffix, in either case, to a whole number of
	 * megabytes. G multiplies by 1024, M keeps the number, K divides by 1024, and a bare number
	 * counts as bytes and is divided by 1048576. For example, "1g" gives "1024", "16M" gives "16",
	 * "16384K" gives "16" and "67108864" gives "64". Integer division drops remainders, so "1500K"
	 * gives "1". A suffix is found anywhere in the string, and non-numeric text throws
	 * NumberFormatException.
	 */
	private String parseSizeValue(String value)
	{
		// Upper-casing lets the single-letter checks below accept lowercase suffixes like "64m".
		value = value.trim().toUpperCase();
		if (value.contains("G"))
		{
			value = String.valueOf(Integer.parseInt(value.replaceAll("G",
					"").trim()) * 1024);
		}
		else if (value.contains("M"))
		{
			value = String.valueOf(Integer.parseInt(value.replaceAll("M",
					"").trim()));
		}
		else if (value.contains("K"))
		{
			value = String.valueOf(Long.parseLong(value.replaceAll("K",
					"").trim()) / 1024);
		}
		else
		{
			// 1024 * 1024 is evaluated in int and then widened, so the divisor is 1048576.
			value = String.valueOf(Long.parseLong(value) / (1024 * 1024));
		}
		
		return value;
	}
	
	private void setMaxPacketSize(String value)
	{
		// The slider model clamps out-of-range values to its 16 to 1024 bounds, so a 4G setting
		// shows as 1024.
		maxPacketSizeSlider.setValue(Integer.parseInt(parseSizeValue(value)));
	}
	
	private void setMaxBinLogSize(String value)
	{
		maxBinLogSizeSlider.setValue(Integer.parseInt(parseSizeValue(value)));
	}
	
	/**
	 * Maps a flush-menu index back to a day count for expire_logs_days: 0 means keep logs, and 1
	 * to 6 give 7, 14, 30, 90, 180 and 365.
	 */
	private int flushMenuToDays(int selection)
	{
		int days = 0;
		
		switch (selection)
		{
		case 1: // One Week
			days = 7;
			break;
		case 2: // Two Weeks
			days = 14;
			break;
		case 3: // One Month
			days = 30;
			break;
		case 4: // Three Months
			days = 90;
			break;
		case 5: // Six Months
			days = 180;
			break;
		case 6: // One Year
			days = 365;
			break;
		// Index 7 only exists when the constructor appended a custom item built from
		// expire_logs_days, so the key is present whenever this case is reached.
		case 7: // Value from the configuration
			days = Integer.parseInt(settings.get("expire_logs_days"));
			break;
		case 0: // Do Not Delete
		default:
			days = 0;
			break;
		}
		
		return days;
	}
	
	/**
	 * Reads the option file as UTF-8 and copies key=value pairs from the first [mysqld] header up
	 * to the next section header into the settings map. Returns false, after reporting the error,
	 * on any exception, including a missing file.
	 */
	public boolean loadConfig()
	{
		try
		{
			FileInputStream fstream = new FileInputStream(oshandler.getMySQLSettingsPath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fstream, "UTF-8"));
			String line = null;
			boolean mysqlSectionStarted = false;
			while ((line = reader.readLine()) != null)
			{
				// Trimming lets indented lines, comment markers and headers be matched by
				// startsWith.
				line = line.trim();
				// Skip comments
				if (line.startsWith("#"))
				{
					continue;
				}
				else if (line.toLowerCase().startsWith("[" + "mysqld"
						+ "]"))
				{
					mysqlSectionStarted = true;
				}
				else if (mysqlSectionStarted
						&& line.toLowerCase().startsWith("[")
						&& line.toLowerCase().endsWith("]"))
				{
					// We reached the end of the MySQL section
					break;
				}
				
				// Lines without "=" inside the section, such as bare flags, are not stored, so
				// their keys stay absent from the map.
				if (mysqlSectionStarted && line.contains("="))
				{
					// The property keeps its original case, unlike modifyConfig, which lower-cases
					// before comparing.
					StringTokenizer tokenizer = new StringTokenizer(line,
							"=");
					String property = tokenizer.nextToken().trim();
					// The value stops at the first '#' or space, so "max_connections = 200 # note"
					// stores "200". A line such as "key=" has no second token, and the
					// NoSuchElementException makes the whole load fail.
					String value = new StringTokenizer(tokenizer.nextToken()
							.trim(), "# ").nextToken();
					// A key repeated in the section keeps its last value.
					settings.put(property, value);
				}
			}
			
			fstream.close();
			return true;
		}
		catch (Exception e)
		{
			controller.reportError("Encountered an error while modifying the MySQL settings file:"
					+ Main.LINESEP + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Rebuilds the whole option file in a StringBuilder from the current control values, then
	 * overwrites it. Inside [mysqld], existing lines for the five managed keys are replaced. Keys
	 * that were absent when the dialog loaded are inserted just after the header. If no [mysqld]
	 * header exists, a new section with all values is appended at the end. Every line is written
	 * back trimmed, so indentation is lost. Returns false, after reporting the error, on any
	 * exception.
	 */
	public boolean modifyConfig()
	{
		FileWriter fwriter = null;
		
		try
		{
			FileInputStream fstream = new FileInputStream(oshandler.getMySQLSettingsPath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fstream, "UTF-8"));
			String line = null;
			boolean mysqlSectionStarted = false;
			boolean mysqlSectionFound = false;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// Unlike loadConfig, this matches every [mysqld] header in the file, and each one
				// gets the inserted lines for missing keys.
				if (line.toLowerCase().startsWith("[" + "mysqld" + "]"))
				{
					mysqlSectionFound = true;
					sb.append(line);
					sb.append(Main.LINESEP);
					mysqlSectionStarted = true;
					
					// The insert-or-replace choice depends on the map read at construction, not on
					// what this pass has seen. A key loaded from the section is expected to be
					// replaced further down rather than added twice.
					if (!settings.containsKey("max_allowed_packet"))
					{
						// Size values come from the MB label next to each slider, so the "M"
						// suffix here matches how parseSizeValue reads them back.
						sb.append("max_allowed_packet="
								+ maxPacketSizeField.getText()
								+ "M"
								+ " # Updated by JSS Database Utility");
						sb.append(Main.LINESEP);
					}
					if (!settings.containsKey("max_connections"))
					{
						sb.append("max_connections="
								+ maxConnectionsField.getText()
								+ " # Updated by JSS Database Utility");
						sb.append(Main.LINESEP);
					}
					
					// With logging switched off and no existing log-bin line, nothing is written,
					// so the server keeps running without a binary log.
					if (!settings.containsKey("log-bin"))
					{
						if (enableBinaryLoggingCheckBox.isSelected())
						{
							sb.append("log-bin="+ BINARY_LOG_FILE_NAME_JAMF + " # Updated by JSS Database Utility");
							sb.append(Main.LINESEP);
						}
					}
					
					if (!settings.containsKey("expire_logs_days"))
					{
						sb.append("expire_logs_days="
								+ flushMenuToDays(flushLogsComboBox.getSelectedIndex())
								+ " # Updated by JSS Database Utility");
						sb.append(Main.LINESEP);
					}
					
					if (!settings.containsKey("max_binlog_size"))
					{
						sb.append("max_binlog_size="
								+ maxBinaryLogSizeField.getText()
								+ "M"
								+ " # Updated by JSS Database Utility");
						sb.append(Main.LINESEP);
					}
					
					// Skips the generic append below, which would otherwise write the header line
					// a second time.
					continue;
				}
				else if (line.toLowerCase().trim().startsWith("[")
						&& line.toLowerCase().trim().endsWith("]"))
				{
					// We've reached something other than our mysql section.
					mysqlSectionStarted = false;
				}
				
				// Comment lines in the section that contain "=" are copied as they are, because
				// their first token, such as "# max_connections", matches none of the managed
				// keys.
				if (mysqlSectionStarted && line.contains("="))
				{
					StringTokenizer tokenizer = new StringTokenizer(line,
							"=");
					// Lower-casing lets "Max_Connections=..." be replaced too, although the loaded
					// map recorded that key in its original case.
					String property = tokenizer.nextToken().trim()
							.toLowerCase();
					if (property.equals("max_allowed_packet"))
					{
						sb.append("max_allowed_packet="
								+ maxPacketSizeField.getText()
								+ "M"
								+ " # Updated by JSS Database Utility");
					}
					else if (property.equals("max_connections"))
					{
						sb.append("max_connections="
								+ maxConnectionsField.getText()
								+ " # Updated by JSS Database Utility");
					}
					else if (property.equals("log-bin"))
					{
						if (enableBinaryLoggingCheckBox.isSelected())
						{
							sb.append("log-bin="+ BINARY_LOG_FILE_NAME_JAMF + " # Updated by JSS Database Utility");
						}
						else
						{
							// Jumps past the line separator as well, so unchecking the box removes
							// the log-bin line entirely instead of leaving a blank line.
							continue;
						}
					}
					else if (property.equals("expire_logs_days"))
					{
						sb.append("expire_logs_days="
								+ flushMenuToDays(flushLogsComboBox.getSelectedIndex())
								+ " # Updated by JSS Database Utility");
					}
					else if (property.equals("max_binlog_size"))
					{
						sb.append("max_binlog_size="
								+ maxBinaryLogSizeField.getText()
								+ "M"
								+ " # Updated by JSS Database Utility");
					}
					else
					{
						sb.append(line);
					}
				}
				else
				{
					sb.append(line);
				}
				
				sb.append(Main.LINESEP);
			}
			
			// Only the case where the file has no [mysqld] header at all; the new section goes
			// after all existing content.
			if (!mysqlSectionFound)
			{
				sb.append("[mysqld]");
				sb.append(Main.LINESEP);
				
				sb.append("max_allowed_packet="
						+ maxPacketSizeField.getText() + "M"
						+ " # Updated by JSS Database Utility");
				sb.append(Main.LINESEP);
				sb.append("max_connections=" + maxConnectionsField.getText()
						+ " # Updated by JSS Database Utility");
				sb.append(Main.LINESEP);
				
				if (enableBinaryLoggingCheckBox.isSelected())
				{
					sb.append("log-bin="+ BINARY_LOG_FILE_NAME_JAMF + " # Updated by JSS Database Utility");					
					sb.append(Main.LINESEP);
				}
				
				sb.append("expire_logs_days="
						+ flushMenuToDays(flushLogsComboBox.getSelectedIndex())
						+ " # Updated by JSS Database Utility");
				sb.append(Main.LINESEP);
				
				sb.append("max_binlog_size="
						+ maxBinaryLogSizeField.getText() + "M"
						+ " # Updated by JSS Database Utility");
				sb.append(Main.LINESEP);
			}
			
			// Both streams are closed before the FileWriter truncates and reopens the same path.
			reader.close();
			fstream.close();
			// The writer truncates the file on open, so an exception between here and close can
			// leave it partly written.
			fwriter = new FileWriter(oshandler.getMySQLSettingsPath());
			fwriter.write(sb.toString());
			fwriter.close();
			
			return true;
		}
		catch (Exception e)
		{
			// Close errors are ignored here because the original exception is the one reported.
			if (fwriter != null)
			{
				// Close the writer
				try
				{
					fwriter.close();
				}
				catch (Exception ex)
				{
				}
			}
			
			controller.reportError("Encountered an error while modifying the MySQL settings file:"
					+ Main.LINESEP + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The leading space keeps the label's text non-empty so it keeps its height in the layout.
	 */
	public void reportStatus(String status)
	{
		statusLabel.setText(" " + status);
	}
	
	/**
	 * Locks or unlocks the dialog around an apply. While true, the connections field, Cancel,
	 * Apply, Escape and the window close button are all disabled, so the user cannot dismiss the
	 * dialog mid-write. Passing false does not turn Apply back on; setNeedsToSave decides that.
	 */
	public void setApplyingSettings(boolean applyingSettings)
	{
		maxConnectionsField.setEnabled(!applyingSettings);
		cancelButton.setEnabled(!applyingSettings);
		
		if (applyingSettings)
		{
			applySettingsButton.setEnabled(false);
			
			this.getRootPane().unregisterKeyboardAction(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			
			// Disable the close button on the dialog
			this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
		else
		{
			// The apply settings button will enable when it needs to and
			// only when it needs to
			this.getRootPane().registerKeyboardAction(this,
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			// Re-enable the close button on the dialog
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		}
	}
	
	/**
	 * Accepts only one or more ASCII digits, so "", "-5", "1.5" and " 200" are all rejected.
	 */
	private boolean isNumber(String string)
	{
		String pattern = "^\\d+$";
		if (Pattern.matches(pattern, string))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs after every change to a slider, the checkbox, the flush menu or the connections text.
	 * It copies both slider values into their MB labels, which modifyConfig later reads, and it
	 * enables or disables the binary-log controls to match the checkbox. It then marks the dialog
	 * as needing a save.
	 */
	private void handleInformationChange()
	{
		maxPacketSizeField.setText(String.valueOf(maxPacketSizeSlider.getValue()));
		maxBinaryLogSizeField.setText(String.valueOf(maxBinLogSizeSlider.getValue()));
		setBinaryLogging(enableBinaryLoggingCheckBox.isSelected());
		setNeedsToSave(true);
	}
	
	/**
	 * true clears the status text and enables Apply. false disables Apply and disposes the dialog,
	 * so it also acts as the dialog's close-after-save step.
	 */
	public void setNeedsToSave(boolean needsToSave)
	{
		if (needsToSave)
		{
			reportStatus("");
		}
		
		applySettingsButton.setEnabled(needsToSave);
		if (needsToSave)
		{
			applySettingsButton.setText("Apply Settings");
		}
		else
		{
			// Everything has been saved so we close the dialog
			this.dispose();
		}
	}
	
	/**
	 * Validation runs on the event thread before anything is locked; a rejected connection count
	 * resets the field and returns without writing.
	 */
	private void handleApplySettingsPress()
	{
		if (!isNumber(maxConnectionsField.getText()))
		{
			controller.reportError("Max connections must be a number");
			
			if (settings.containsKey("max_connections"))
			{
				maxConnectionsField.setText(settings.get("max_connections"));
			}
			else
			{
				maxConnectionsField.setText("151");
			}
			
			return;
		}
		
		// Refreshes the MB labels so modifyConfig writes exactly what the sliders show.
		handleInformationChange();
		setApplyingSettings(true);
		setBusy(true);
		reportStatus("Applying settings...");
		
		// The write and the possible restart run off the event thread. Each outcome ends in
		// setNeedsToSave: true keeps the dialog open for another try after a failed write or
		// failed restart, and false closes it after a successful save.
		new Thread(new Runnable() {
			public void run()
			{
				if (!modifyConfig())
				{
					reportStatus("Unable to modify the MySQL settings");
					controller
							.reportError("Unable to modify the MySQL settings");
					setNeedsToSave(true);
				}
				else
				{
					// When MySQL cannot be restarted from here, the save still counts as done and
					// the user is told to restart it themselves.
					if (!oshandler.canRestartMySQL())
					{
						controller.reportError("You must restart MySQL to apply the new settings.");
						setNeedsToSave(false);
					}
					else
					{
						if (!controller
								.doYesNoPrompt("The settings have been saved."
										+ "\n"
										+ "You must restart MySQL for the changes to take effect."
										+ "\n"
										+ "Would you like the JSS Database Utility to restart MySQL now?"))
						{
							controller.reportStatus("You must restart MySQL for the changes to take effect.");
							setNeedsToSave(false);
						}
						else
						{
							if (!oshandler.restartMySQL())
							{
								controller
										.reportError("Unable to restart MySQL");
								setNeedsToSave(true);
							}
							else
							{
								setNeedsToSave(false);
							}
						}
					}
				}
				
				// Runs on every path, including after setNeedsToSave(false) has disposed the
				// dialog, so the controls and Escape binding are always restored.
				setApplyingSettings(false);
				setBusy(false);
			}
		}).start();
	}
	
	/** Returns an ImageIcon, or null if the path was invalid. */
	private ImageIcon createImageIcon(String path, String description)
	{
		// A relative path resolves against this class's package on the classpath.
		URL imgURL = getClass().getResource(path);
		if (imgURL != null)
		{
			return new ImageIcon(imgURL, description);
		}
		else
		{
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
	
	/**
	 * Shows the wait icon on the status label and enables or disables the editable controls. If
	 * the image is missing, the icon is simply null.
	 */
	public void setBusy(boolean busy)
	{
		if (busy)
		{
			ImageIcon icon = createImageIcon("images/Wait.gif",
					"In Progress");
			statusLabel.setIcon(icon);
		}
		else
		{
			statusLabel.setIcon(null);
		}
		
		maxPacketSizeSlider.setEnabled(!busy);
		maxConnectionsField.setEnabled(!busy);
		enableBinaryLoggingCheckBox.setEnabled(!busy);
		maxBinLogSizeSlider.setEnabled(!busy);
	}
	
	/**
	 * Ties the flush menu, binary-log size slider and its labels to the checkbox state; it is
	 * called from handleInformationChange on every change.
	 */
	protected void setBinaryLogging(boolean enable)
	{
		flushBinaryLogsEveryLabel.setEnabled(enable);
		flushLogsComboBox.setEnabled(enable);
		
		maxBinLogSizeSlider.setEnabled(enable);
		maxBinLogSizeLabel.setEnabled(enable);
		maxBinaryLogSizeField.setEnabled(enable);
		maxBinLogSizeUnitLabel.setEnabled(enable);
	}
	
	/**
	 * Reached only through the Escape binding, since it is the one place this dialog is registered
	 * as a listener.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		this.dispose();
	}
	
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		jPanel1 = new javax.swing.JPanel();
		applySettingsButton = new javax.swing.JButton();
		headerLabel = new javax.swing.JLabel();
		maxConnectionsField = new javax.swing.JTextField();
		maxConnectionsLabel = new javax.swing.JLabel();
		cancelButton = new javax.swing.JButton();
		maxPacketSizeLabel = new javax.swing.JLabel();
		maxPacketSizeSlider = new javax.swing.JSlider();
		maxPacketSizeField = new javax.swing.JLabel();
		maxPacketSizeUnitLabel = new javax.swing.JLabel();
		statusLabel = new javax.swing.JLabel();
		maxBinLogSizeSlider = new javax.swing.JSlider();
		maxBinLogSizeLabel = new javax.swing.JLabel();
		maxBinaryLogSizeField = new javax.swing.JLabel();
		maxBinLogSizeUnitLabel = new javax.swing.JLabel();
		maxConnectionsLabel1 = new javax.swing.JLabel();
		enableBinaryLoggingCheckBox = new javax.swing.JCheckBox();
		flushBinaryLogsEveryLabel = new javax.swing.JLabel();
		flushLogsComboBox = new javax.swing.JComboBox();
		jSeparator1 = new javax.swing.JSeparator();
		jSeparator2 = new javax.swing.JSeparator();

		// setApplyingSettings switches this to do-nothing while a save runs and back afterwards.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("MySQL Settings");
		setModal(true);
		setResizable(false);

		jPanel1.setName("jPanel1"); // NOI18N

		applySettingsButton.setText("Apply Settings");
		applySettingsButton.setName("applySettingsButton");
		applySettingsButton
				.addActionListener(new java.awt.event.ActionListener()
		{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						applySettingsButtonActionPerformed(evt);
					}
				});

		headerLabel.setFont(new java.awt.Font(
				"Lucida Grande", 1, 14)); // NOI18N
		headerLabel.setText("MySQL Settings");
		headerLabel.setName("headerLabel");

		// Placeholder only; the constructor always overwrites it with the loaded value or 151.
		maxConnectionsField.setText("100");
		maxConnectionsField.setName("maxConnectionsField");

		maxConnectionsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxConnectionsLabel.setText("Max Database Connections:");
		maxConnectionsLabel.setName("maxConnectionsLabel");

		cancelButton.setText("Cancel");
		cancelButton.setName("cancelButton");
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		maxPacketSizeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxPacketSizeLabel.setText("Max Packet Size:");
		maxPacketSizeLabel.setName("maxPacketSizeLabel");

		// Both size sliders run from 16 to 1024 MB in ticks of 16. These bounds are why
		// parseSizeValue results outside that range end up clamped.
		maxPacketSizeSlider.setMajorTickSpacing(16);
		maxPacketSizeSlider.setMaximum(1024);
		maxPacketSizeSlider.setMinimum(16);
		maxPacketSizeSlider.setSnapToTicks(true);
		maxPacketSizeSlider.setName("maxPacketSlider");
		maxPacketSizeSlider
				.addChangeListener(new javax.swing.event.ChangeListener()
		{
					public void stateChanged(javax.swing.event.ChangeEvent evt)
					{
						maxPacketSizeSliderStateChanged(evt);
					}
				});

		// This label, not a text field, holds the packet size in MB that modifyConfig writes with
		// an "M" suffix.
		maxPacketSizeField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxPacketSizeField.setName("maxPacketSizeField");

		maxPacketSizeUnitLabel.setText("MB");
		maxPacketSizeUnitLabel.setName("maxPacketSizeUnitLabel");

		statusLabel
				.setFont(new java.awt.Font("Lucida Grande", 0, 11)); // NOI18N
		statusLabel.setText(" ");
		statusLabel.setName("statusLabel");

		maxBinLogSizeSlider.setMajorTickSpacing(16);
		maxBinLogSizeSlider.setMaximum(1024);
		maxBinLogSizeSlider.setMinimum(16);
		maxBinLogSizeSlider.setSnapToTicks(true);
		maxBinLogSizeSlider.setName("maxBinLogSizeSlider");
		maxBinLogSizeSlider
				.addChangeListener(new javax.swing.event.ChangeListener()
		{
					public void stateChanged(javax.swing.event.ChangeEvent evt)
					{
						maxBinLogSizeSliderStateChanged(evt);
					}
				});

		maxBinLogSizeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxBinLogSizeLabel.setText("Max Binary Log Size:");
		maxBinLogSizeLabel.setName("maxBinLogSizeLabel");

		maxBinaryLogSizeField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxBinaryLogSizeField.setName("maxBinaryLogSizeField");

		maxBinLogSizeUnitLabel.setText("MB");
		maxBinLogSizeUnitLabel.setName("maxBinLogSizeUnitLabel");

		maxConnectionsLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		maxConnectionsLabel1.setText("Enable Binary Logging:");
		maxConnectionsLabel1.setName("maxConnectionsLabel1");

		enableBinaryLoggingCheckBox.setName("enableBinaryLoggingCheckBox");
		enableBinaryLoggingCheckBox
				.addActionListener(new java.awt.event.ActionListener()
		{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						enableBinaryLoggingCheckBoxActionPerformed(evt);
					}
				});

		flushBinaryLogsEveryLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		flushBinaryLogsEveryLabel.setText("Flush Binary Logs Every:");
		flushBinaryLogsEveryLabel.setName("flushBinaryLogsEveryLabel");

		// These four items are placeholders; the constructor clears them and adds the seven flush
		// choices.
		flushLogsComboBox.setModel(new javax.swing.DefaultComboBoxModel(
				new String[]
		{ "Item 1", "Item 2", "Item 3", "Item 4" }));
		flushLogsComboBox.setName("flushLogsComboBox");
		flushLogsComboBox
				.addActionListener(new java.awt.event.ActionListener()
		{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						flushLogsComboBoxActionPerformed(evt);
					}
				});

		jSeparator1.setName("jSeparator1");

		jSeparator2.setName("jSeparator2");

		GroupLayout jPanel1Layout = new GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(maxConnectionsLabel1,
												GroupLayout.DEFAULT_SIZE,
												209, Short.MAX_VALUE)
										.addComponent(flushBinaryLogsEveryLabel,
												GroupLayout.DEFAULT_SIZE,
												209, Short.MAX_VALUE)
										.addComponent(maxPacketSizeLabel,
												GroupLayout.PREFERRED_SIZE,
												189,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(maxBinLogSizeLabel))
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addGroup(jPanel1Layout
												.createSequentialGroup()
												.addGap(25, 25, 25)
												.addGroup(jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(jPanel1Layout
																.createSequentialGroup()
																.addComponent(maxPacketSizeField,
																		GroupLayout.PREFERRED_SIZE,
																		40,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(maxPacketSizeUnitLabel))
														.addGroup(jPanel1Layout
																.createSequentialGroup()
																.addComponent(maxBinaryLogSizeField,
																		GroupLayout.PREFERRED_SIZE,
																		40,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(maxBinLogSizeUnitLabel)))
												.addGap(19, 19, 19))
										.addGroup(GroupLayout.Alignment.TRAILING,
												jPanel1Layout
														.createSequentialGroup()
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(flushLogsComboBox,
																GroupLayout.PREFERRED_SIZE,
																156,
																GroupLayout.PREFERRED_SIZE)
														.addGap(19, 19, 19))
										.addGroup(GroupLayout.Alignment.TRAILING,
												jPanel1Layout
														.createSequentialGroup()
														.addGap(25, 25, 25)
														.addComponent(enableBinaryLoggingCheckBox)
														.addGap(147, 147, 147))))
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addComponent(headerLabel)
								.addContainerGap(
										316, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING,
								jPanel1Layout
										.createSequentialGroup()
										.addGap(0, 0, 0)
										.addComponent(statusLabel,
												GroupLayout.DEFAULT_SIZE,
												195, Short.MAX_VALUE)
										.addGap(13, 13, 13)
										.addComponent(cancelButton)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(applySettingsButton))
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addComponent(maxBinLogSizeSlider,
										GroupLayout.DEFAULT_SIZE,
										429, Short.MAX_VALUE).addGap(0, 0, 0))
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addGap(0, 0, 0)
								.addComponent(maxPacketSizeSlider,
										GroupLayout.DEFAULT_SIZE,
										429, Short.MAX_VALUE).addGap(0, 0, 0))
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSeparator1,
										GroupLayout.DEFAULT_SIZE,
										389, Short.MAX_VALUE).addContainerGap())
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(maxConnectionsLabel,
										GroupLayout.DEFAULT_SIZE,
										209, Short.MAX_VALUE).addGap(25, 25, 25)
								.addComponent(maxConnectionsField,
										GroupLayout.PREFERRED_SIZE,
										67,
										GroupLayout.PREFERRED_SIZE)
								.addGap(108, 108, 108))
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSeparator2,
										GroupLayout.DEFAULT_SIZE,
										389, Short.MAX_VALUE).addContainerGap()));

		// Gives the five row labels one shared width so the controls to their right line up.
		jPanel1Layout
				.linkSize(
						javax.swing.SwingConstants.HORIZONTAL,
						new Component[]
						{ flushBinaryLogsEveryLabel, maxBinLogSizeLabel,
								maxConnectionsLabel, maxConnectionsLabel1,
								maxPacketSizeLabel });

		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(
								GroupLayout.Alignment.LEADING)
						.addGroup(jPanel1Layout
								.createSequentialGroup()
								.addGap(20, 20, 20)
								.addComponent(headerLabel)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(maxPacketSizeSlider,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(maxPacketSizeField,
												GroupLayout.PREFERRED_SIZE,
												16,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(maxPacketSizeUnitLabel)
										.addComponent(maxPacketSizeLabel))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jSeparator1,
										GroupLayout.PREFERRED_SIZE,
										10,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(maxConnectionsLabel)
										.addComponent(maxConnectionsField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jSeparator2,
										GroupLayout.PREFERRED_SIZE,
										10,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED,
										12, Short.MAX_VALUE)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.CENTER)
										.addComponent(enableBinaryLoggingCheckBox)
										.addComponent(maxConnectionsLabel1))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(flushBinaryLogsEveryLabel)
										.addComponent(flushLogsComboBox,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addGap(7, 7, 7)
								.addComponent(maxBinLogSizeSlider,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(maxBinaryLogSizeField,
												GroupLayout.PREFERRED_SIZE,
												16,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(maxBinLogSizeUnitLabel)
										.addComponent(maxBinLogSizeLabel))
								.addGap(20, 20, 20)
								.addGroup(jPanel1Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(applySettingsButton)
										.addComponent(statusLabel,
												GroupLayout.PREFERRED_SIZE,
												20,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(cancelButton)).addGap(0, 0, 0)));

		GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addGap(20, 20, 20)
						.addComponent(jPanel1,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addGap(20, 20, 20)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addComponent(jPanel1,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addGap(20, 20, 20)));

		// Sizes the non-resizable dialog from the layout's preferred sizes before the constructor
		// centers it on the parent.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void applySettingsButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_applySettingsButtonActionPerformed
		handleApplySettingsPress();
	}// GEN-LAST:event_applySettingsButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_cancelButtonActionPerformed
		// Closes without calling modifyConfig, so unsaved changes are dropped.
		dispose();
	}// GEN-LAST:event_cancelButtonActionPerformed

	/**
	 * Both slider handlers fire on every value step while dragging, each one refreshing the labels
	 * and re-marking the dialog as needing a save.
	 */
	private void maxPacketSizeSliderStateChanged(javax.swing.event.ChangeEvent evt)
	{// GEN-FIRST:event_maxPacketSizeSliderStateChanged
		handleInformationChange();
	}// GEN-LAST:event_maxPacketSizeSliderStateChanged

	private void maxBinLogSizeSliderStateChanged(javax.swing.event.ChangeEvent evt)
	{// GEN-FIRST:event_maxBinLogSizeSliderStateChanged
		handleInformationChange();
	}// GEN-LAST:event_maxBinLogSizeSliderStateChanged

	private void enableBinaryLoggingCheckBoxActionPerformed(
			java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_enableBinaryLoggingCheckBoxActionPerformed
		handleInformationChange();
	}// GEN-LAST:event_enableBinaryLoggingCheckBoxActionPerformed

	/**
	 * Also fires when the constructor fills and selects the menu, before the settings are loaded.
	 */
	private void flushLogsComboBoxActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_flushLogsComboBoxActionPerformed
		handleInformationChange();
	}// GEN-LAST:event_flushLogsComboBoxActionPerformed
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton applySettingsButton;
	private javax.swing.JButton cancelButton;
	/**
	 * Its state decides whether log-bin is written or removed, and setBinaryLogging uses it to
	 * enable the related controls.
	 */
	private javax.swing.JCheckBox enableBinaryLoggingCheckBox;
	private javax.swing.JLabel flushBinaryLogsEveryLabel;
	/**
	 * Indices 0 to 6 are the fixed presets, and index 7 exists only for a custom day count loaded
	 * from the file.
	 */
	private javax.swing.JComboBox flushLogsComboBox;
	private javax.swing.JLabel headerLabel;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private javax.swing.JLabel maxBinLogSizeLabel;
	private javax.swing.JSlider maxBinLogSizeSlider;
	private javax.swing.JLabel maxBinLogSizeUnitLabel;
	/**
	 * Holds the binary log size in MB as mirrored from maxBinLogSizeSlider; modifyConfig writes it
	 * for max_binlog_size.
	 */
	private javax.swing.JLabel maxBinaryLogSizeField;
	/**
	 * Free text checked by isNumber only when Apply is pressed.
	 */
	private javax.swing.JTextField maxConnectionsField;
	private javax.swing.JLabel maxConnectionsLabel;
	/**
	 * Labels the binary logging checkbox despite its name.
	 */
	private javax.swing.JLabel maxConnectionsLabel1;
	/**
	 * Holds the packet size in MB as mirrored from maxPacketSizeSlider; modifyConfig writes it for
	 * max_allowed_packet.
	 */
	private javax.swing.JLabel maxPacketSizeField;
	private javax.swing.JLabel maxPacketSizeLabel;
	private javax.swing.JSlider maxPacketSizeSlider;
	private javax.swing.JLabel maxPacketSizeUnitLabel;
	/**
	 * Shows messages from reportStatus and the wait icon from setBusy.
	 */
	private javax.swing.JLabel statusLabel;
	// End of variables declaration//GEN-END:variables

}
