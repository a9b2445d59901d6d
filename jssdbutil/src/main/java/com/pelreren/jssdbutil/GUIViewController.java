/*
 * Swing main window that drives the database utility. The constructor picks an OS handler from
 * os.name, loads the settings file, finds the mysql binaries and loads the connection fields, then
 * checks the connection on a new thread. Long work such as backups, restores, connection checks
 * and schedule changes runs on new threads started by runInBackground; every widget change goes
 * through runOnEventThread. The drivers and the scheduler call back through the ViewController
 * methods. dbInfo's verified flag decides whether a schedule may be turned on, busy and verifying
 * disable the controls, and updatingControls hides the program's own control changes from
 * actionPerformed.
 */
package com.pelreren.jssdbutil;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

/**
 * The GUIViewController is the main window of the JSS Database Utility, the Swing counterpart
 * of the CLIViewController. It holds the database connection, backs up and restores the
 * database, keeps the daily backup schedule and opens the MySQL and Tomcat settings windows.
 * 
 * @see CLIViewController
 */
public class GUIViewController extends JFrame implements ViewController, ActionListener
{
	private static final long serialVersionUID = -2297841412386715362L;

	/**
	 * The day counts of the choices in JSSDBUtilityScheduler.getDeleteChoices().
	 */
	private static final int[] DELETE_CHOICE_DAYS = {7, 14, 30, 90};

	/**
	 * Chosen from os.name in the constructor; supplies the mysql binaries, the log, backup,
	 * settings and file-filter paths.
	 */
	private JSSDBUtilityOSHandler oshandler;
	/**
	 * Backed by JSSDBUtilityConfig.xml in the jar's parent folder; holds mysqlPath, backupPath and
	 * the schedule settings.
	 */
	private JSSDBUtilitySettings settings;
	private JSSDBUtilityScheduler scheduler;
	/**
	 * Shared with the BackupDriver; applyConnectionFields refreshes it from the form and clears
	 * its verified flag when anything changed.
	 */
	private JSSDBInfo dbInfo;
	private BackupDriver backup;
	private RestoreDriver restore;

	/**
	 * Stays false until the constructor has created everything that schedule() uses; saveSchedule
	 * ignores calls made before then.
	 */
	private boolean saveSettings;

	/**
	 * Mirrors the scheduler's real state; it is updated through setIsScheduled, mostly after the
	 * scheduler is asked.
	 */
	private boolean isScheduled;
	private boolean deleteOld;
	/**
	 * Used both by Back Up Now and by scheduled backups, and the restore chooser starts in it.
	 */
	private String scheduledBackupPath;
	/**
	 * An index into the hour menu, not an hour; hourMenuToSetting turns it into the value given to
	 * the scheduler. The default index 3 is set in the constructor.
	 */
	private int backupHour;
	/**
	 * In days; the default is the first choice, 7.
	 */
	private int deleteOlderThan;

	/**
	 * While true, changes made to the controls by the program are not taken as the user's.
	 */
	private boolean updatingControls;
	/**
	 * Set by the drivers through setBusy while a backup or restore runs; it disables the controls
	 * and makes quitting ask first.
	 */
	private boolean busy;
	private boolean verifying;

	/**
	 * Null until the constructor creates it, so any message reported before then is shown but not
	 * logged.
	 */
	private Logger log = null;

	/**
	 * Creates and shows the main window, then checks the database connection.
	 */
	public GUIViewController()
	{
		super("JSS Database Utility");

		// Long messages in the option panes wrap instead of widening the dialog.
		UIManager.put("OptionPaneUI", WrappingOptionPane.class.getName());

		// Set up some defaults
		saveSettings = false;
		// These defaults must be set before initComponents, which selects backupHour in the hour
		// menu.
		updatingControls = false;
		isScheduled = false;
		backupHour = 3;
		deleteOlderThan = DELETE_CHOICE_DAYS[0];

		// Must come before any code that writes into the form fields, such as
		// backupPathField.setText below.
		initComponents();

		String osname = System.getProperty("os.name").toLowerCase();

		if (osname.indexOf("mac") >= 0) {
			oshandler = new MacOSXHandler();
		}
		else if (osname.indexOf("linux") >= 0 || osname.indexOf("nix") >= 0) {
			oshandler = new LinuxHandler();
		}
		else if (osname.indexOf("win") >= 0) {
			oshandler = new WindowsHandler();
		}
		else {
			fatalError("Unable to determine host OS");
		}

		oshandler.setController(this);

		try {
			this.settings = new JSSDBUtilitySettings(this, Main.getJarParentPath() + "/JSSDBUtilityConfig.xml");
		} catch (FileNotFoundException e) {
			fatalError("Could not open the settings file, " + Main.getJarParentPath() + "/JSSDBUtilityConfig.xml" + " - " + e.getLocalizedMessage());
		}

		this.scheduledBackupPath = settings.getSetting("backupPath");
		// A missing or empty backupPath falls back to the OS default folder, or to the user's home
		// when that folder is missing or not writable.
		if (this.scheduledBackupPath == null || this.scheduledBackupPath.equals("")) {
			this.scheduledBackupPath = oshandler.getDefaultBackupPath();
			File defaultBackupFolder = new File(oshandler.getDefaultBackupPath());
			if (!defaultBackupFolder.exists() || !defaultBackupFolder.canWrite()) {
				this.scheduledBackupPath = System.getProperty("user.home");
			}
		}
		backupPathField.setText(scheduledBackupPath);

		log = new Logger(this, oshandler.getLogsPath());

		// May show dialogs, and exits if the user gives up; it runs before the drivers are
		// created, since they call the mysql binaries.
		verifyMySQL();

		scheduler = new JSSDBUtilityScheduler(this, oshandler);
		dbInfo = new JSSDBInfo(settings);
		dbInfo.loadDBInfo(oshandler.getJSSPaths());
		backup = new BackupDriver(this, oshandler, dbInfo);
		// The RestoreDriver gets dbInfo with each restore call rather than here.
		restore = new RestoreDriver(this, oshandler);

		serverField.setText(dbInfo.getServerName());
		// A stored port that is null or empty is shown as 3306.
		portField.setText(dbInfo.getServerPort() == null || dbInfo.getServerPort().equals("") ? "3306" : dbInfo.getServerPort());
		databaseField.setText(dbInfo.getDataBaseName());
		userField.setText(dbInfo.getDataBaseUser());
		passwordField.setText(dbInfo.getDataBasePassword());
		// Copies the shown values back, trimmed; if the shown port or any other field differs from
		// what was loaded, the connection is marked unverified.
		applyConnectionFields();

		// As in the CLI, settings are saved only once everything that schedule() uses exists.
		saveSettings = true;

		if (osname.indexOf("mac") >= 0) {
			// Only on macOS, the same test used to pick the OS handler.
			new MacOSXGUITweaks(this);
		}

		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		// Checks the connection on a separate thread, so the window shows before the connection
		// attempt finishes.
		new Thread(new Runnable() {
			public void run()
			{
				verifyCredentials();
			}
		}).start();
	}

	/**
	 * Finds the mysql and mysqldump binaries: the saved mysqlPath setting, then the usual places
	 * for this OS, then a folder that the user chooses.
	 */
	private void verifyMySQL()
	{
		String mysqlPath = settings.getSetting("mysqlPath");
		// A saved path is tried first; it is kept only if both binaries are found there.
		if (mysqlPath != null) {
			oshandler.setMySQLBinPath(mysqlPath);
		}

		if (!oshandler.foundBinaries()) {
			// The first candidate folder that holds both binaries wins; the loop stops with the
			// handler set to it.
			for (String path : oshandler.getMySQLBinPaths()) {
				oshandler.setMySQLBinPath(path);
				if (oshandler.foundBinaries()) {
					break;
				}
			}
		}

		// Repeats until the chosen folder holds both binaries; cancelling the chooser calls
		// fatalError, which exits.
		while (!oshandler.foundBinaries()) {
			JOptionPane.showMessageDialog(this, "The mysql and mysqldump binaries could not be found. Choose the folder that holds them, for example /usr/local/mysql/bin.", "JSS Database Utility", JOptionPane.WARNING_MESSAGE);
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setDialogTitle("Choose the MySQL bin folder");
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				fatalError("The JSS Database Utility must be launched on a system with MySQL installed.");
			}
			oshandler.setMySQLBinPath(chooser.getSelectedFile().getPath());
		}

		// Records the folder that worked so the next launch finds it first.
		settings.setSetting("mysqlPath", oshandler.getMySQLBinPath());
	}

	/**
	 * Copies the connection fields into the connection information. A change means the
	 * connection must be checked again.
	 */
	private void applyConnectionFields()
	{
		String port = portField.getText().trim();
		if (port.equals("")) {
			// A blank port counts as 3306, so a blank field and 3306 compare equal below and do
			// not clear the verified flag.
			port = "3306";
		}
		String password = new String(passwordField.getPassword());

		// Compares before copying; copying first would make every comparison equal. Any
		// difference, for example a new user name, means the connection must be checked again, and
		// schedule() refuses to enable until then.
		if (!serverField.getText().trim().equals(dbInfo.getServerName())
				|| !port.equals(dbInfo.getServerPort())
				|| !databaseField.getText().trim().equals(dbInfo.getDataBaseName())
				|| !userField.getText().trim().equals(dbInfo.getDataBaseUser())
				|| !password.equals(dbInfo.getDataBasePassword())) {
			dbInfo.setVerified(false);
		}

		dbInfo.setServerName(serverField.getText().trim());
		dbInfo.setServerPort(port);
		dbInfo.setDataBaseName(databaseField.getText().trim());
		dbInfo.setDataBaseUser(userField.getText().trim());
		dbInfo.setDataBasePassword(password);
	}

	/**
	 * Tests the connection, keeps it in the settings when it works and reports the result.
	 * Runs off the event thread.
	 * @return true if the database could be reached
	 */
	private boolean verifyCredentials()
	{
		// Disables the controls and shows the connecting text until the attempt ends.
		setVerifyingConnection(true);
		boolean verified = dbInfo.tryConnect(oshandler, true);
		// schedule() and changeSchedule read this flag to decide whether a schedule may be turned
		// on.
		dbInfo.setVerified(verified);
		// Cleared before the result is reported, so the report is not overwritten by the
		// connecting text.
		setVerifyingConnection(false);

		if (verified) {
			reportStatus("Connected to the " + dbInfo.getDataBaseName() + " database on " + dbInfo.getServerName() + ":" + dbInfo.getServerPort());
		}
		else {
			reportError("Unable to connect to the " + dbInfo.getDataBaseName() + " database on " + dbInfo.getServerName() + ":" + dbInfo.getServerPort()
					+ " as " + dbInfo.getDataBaseUser() + ". Please verify and set your database connection information.");
		}
		return verified;
	}

	/**
	 * Handles the buttons, boxes and menu items of the window.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Setting a control from code, for example setSelectedIndex on a combo box, fires an
		// action event; while updatingControls is set, such events are ignored.
		if (updatingControls) {
			return;
		}

		Object source = e.getSource();

		if (source == checkConnectionButton) {
			// Read on the event thread before the check starts on another thread.
			applyConnectionFields();
			runInBackground(new Runnable() {
				public void run()
				{
					verifyCredentials();
				}
			});
		}
		else if (source == backUpNowButton || source == backUpNowMenuItem) {
			backUpNow();
		}
		else if (source == restoreButton || source == restoreMenuItem) {
			restoreBackup();
		}
		else if (source == chooseBackupPathButton) {
			chooseBackupPath();
		}
		else if (source == deleteOldCheckBox || source == deleteComboBox) {
			// Scheduled backups delete with these settings too, so a schedule is rewritten.
			deleteOld = deleteOldCheckBox.isSelected();
			// The day menu is enabled only while its check box is checked.
			deleteComboBox.setEnabled(deleteOld);
			// For example, menu index 2 gives 30 days.
			deleteOlderThan = DELETE_CHOICE_DAYS[deleteComboBox.getSelectedIndex()];
			// Keeps the schedule on or off as it is, so only an existing schedule is rewritten
			// with the new deletion.
			changeSchedule(isScheduled());
		}
		else if (source == scheduleCheckBox) {
			// The box's new state is the request; changeSchedule sets the box back to the real
			// state if enabling fails.
			changeSchedule(scheduleCheckBox.isSelected());
		}
		else if (source == hourComboBox) {
			// Stores the menu index; schedule() converts it to a setting.
			backupHour = hourComboBox.getSelectedIndex();
			changeSchedule(isScheduled());
		}
		else if (source == mysqlSettingsMenuItem) {
			// When no settings file is known, an error is shown instead of the dialog.
			if (oshandler.getMySQLSettingsPath() == null) {
				reportError("The MySQL settings file could not be found.");
			}
			else {
				new MySQLSettingsDialog(this, this, oshandler).setVisible(true);
			}
		}
		else if (source == tomcatSettingsMenuItem) {
			if (oshandler.getTomcatSettingsPath() == null) {
				reportError("The Tomcat settings file could not be found.");
			}
			else {
				new TomcatSettingsDialog(this, this, oshandler).setVisible(true);
			}
		}
		else if (source == aboutMenuItem) {
			displayAbout();
		}
		else if (source == quitMenuItem) {
			if (shouldQuit()) {
				// Exits only after shouldQuit allows it, which asks first while a job runs.
				System.exit(0);
			}
		}
	}

	/**
	 * Runs an action off the event thread, so the window stays responsive.
	 */
	private void runInBackground(Runnable action)
	{
		// Each call starts a new unnamed thread; nothing queues the jobs, but the controls
		// disabled while busy or verifying stop most new ones.
		new Thread(action).start();
	}

	/**
	 * Runs an update of the window on the event thread.
	 */
	private void runOnEventThread(Runnable update)
	{
		// On the event thread the update runs at once, in order with the caller; from any other
		// thread it is queued and the caller does not wait.
		if (EventQueue.isDispatchThread()) {
			update.run();
		}
		else {
			EventQueue.invokeLater(update);
		}
	}

	/**
	 * Backs up the database now into the backup folder, deleting old automatic backups if that
	 * is chosen.
	 */
	private void backUpNow()
	{
		// The form is read here, on the event thread, before the work moves to another thread.
		applyConnectionFields();
		// Captured now, so a change made while the backup runs does not affect it.
		final String path = scheduledBackupPath;
		// 0 tells doBackup to delete nothing.
		final int days = deleteOld ? deleteOlderThan : 0;

		runInBackground(new Runnable() {
			public void run()
			{
				// The connection is checked again before every backup, even if it was checked
				// before.
				if (!verifyCredentials()) {
					return;
				}

				long start = System.currentTimeMillis();
				// false gives a name without the auto- prefix, so age-based deletion never removes
				// backups made by hand.
				if (backup.doBackup(path, days, false)) {
					// On failure doBackup has already reported the error, so nothing more is shown
					// here.
					reportStatus("Backup completed in " + formatElapsedTime(start));
				}
			}
		});
	}

	/**
	 * Restores a backup file that the user chooses.
	 */
	private void restoreBackup()
	{
		JFileChooser chooser = new JFileChooser(scheduledBackupPath);
		chooser.setDialogTitle("Choose the backup to restore");
		// Only files with the extensions that the OS handler accepts are offered.
		chooser.setFileFilter(oshandler.getValidMySQLExtensionFilter());
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// The path is captured before the work moves to the background thread.
		final String file = chooser.getSelectedFile().getPath();
		applyConnectionFields();

		runInBackground(new Runnable() {
			public void run()
			{
				if (!verifyCredentials()) {
					return;
				}

				// Counts the connections that the server reports; a count above 1 is taken as
				// other clients being connected, and a null response skips the warning.
				String response = new JSSDBDriver(dbInfo, oshandler).doQuery("SELECT COUNT(*) FROM information_schema.processlist");
				if (response != null && Integer.parseInt(response) > 1) {
					// Runs on the background thread; doYesNoPrompt moves the dialog to the event
					// thread and waits for the answer.
					if (!doYesNoPrompt("Warning: Additional connections to the JSS database have been detected which means the JSS may still be running. Performing a database restore while the JSS is running could result in data loss. Are you sure you want to continue?")) {
						return;
					}
				}

				long start = System.currentTimeMillis();
				if (restore.doRestore(file, dbInfo)) {
					reportStatus("Restore completed in " + formatElapsedTime(start) + ". You must restart Tomcat in order to complete the database restore.");
				}
			}
		});
	}

	/**
	 * Lets the user choose the folder for backups, which scheduled backups use too.
	 */
	private void chooseBackupPath()
	{
		JFileChooser chooser = new JFileChooser(scheduledBackupPath);
		chooser.setDialogTitle("Choose the backup folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File folder = chooser.getSelectedFile();
		// A folder that is not a directory or cannot be written is rejected, and the old path is
		// kept.
		if (!folder.isDirectory() || !folder.canWrite()) {
			reportError("Invalid backup path: " + folder.getPath());
			return;
		}

		scheduledBackupPath = folder.getPath();
		backupPathField.setText(scheduledBackupPath);
		// Stored at once, so the path is kept even if the schedule is never changed.
		settings.setSetting("backupPath", scheduledBackupPath);
		reportStatus("Backups are saved to " + scheduledBackupPath);
	}

	/**
	 * Turns the daily backups on or off, or applies a changed hour or deletion to them. Turning
	 * them on needs a working connection, which is kept for the scheduled backups.
	 */
	private void changeSchedule(final boolean enable)
	{
		// Read on the event thread before the work moves to another thread.
		applyConnectionFields();
		// Captured before any change, so the message can say scheduled or rescheduled.
		final boolean wasScheduled = isScheduled();

		runInBackground(new Runnable() {
			public void run()
			{
				// Only enabling needs a connection; the check runs only when the connection is not
				// already verified. On failure the box is set back to the unchanged state, undoing
				// the click.
				if (enable && !dbInfo.isVerified() && !verifyCredentials()) {
					setIsScheduled(isScheduled());
					return;
				}

				// schedule() also sets isScheduled from the scheduler, so the box shows the real
				// outcome.
				if (!schedule(enable)) {
					reportError("Unable to " + (enable ? "schedule" : "unschedule") + " the daily backups");
				}
				else if (enable) {
					reportStatus("Successfully " + (wasScheduled ? "rescheduled" : "scheduled") + " the daily backups for "
							+ JSSDBUtilityScheduler.getHourChoices()[backupHour]);
				}
				else if (wasScheduled) {
					reportStatus("Successfully unscheduled the daily backups");
				}
			}
		});
	}

	/**
	 * Formats the time since <code>start</code> as the CLI does, for example "2 minutes 5 seconds".
	 */
	private String formatElapsedTime(long start)
	{
		// Integer division already truncates to whole seconds; for example 125000 ms gives 125
		// seconds, 2 minutes and 0 hours.
		long seconds = Math.round((System.currentTimeMillis() - start) / 1000);
		String timeString = "";
		long minutes = Math.round(seconds / 60);
		long hours = Math.round(minutes / 60);

		if (hours > 0) {
			timeString += String.valueOf(hours) + " hour" + (hours > 1 ? "s" : "") + " ";
			minutes -= hours * 60;
		}

		if (minutes > 0) {
			timeString += String.valueOf(minutes) + " minute" + (minutes > 1 ? "s" : "") + " ";
			// Continuing the example, 125 − 120 leaves 5, so the result is "2 minutes 5 seconds".
			seconds -= minutes * 60;
		}

		// The seconds part is also written when nothing else was, so the result is never empty.
		if (seconds > 0 || timeString.equals("")) {
			timeString += String.valueOf(seconds) + " second" + (seconds > 1 ? "s" : "") + " ";
		}

		return timeString.trim();
	}

	/**
	 * Shows the name, version and icon of the utility.
	 */
	public void displayAbout()
	{
		// The version comes from the Implementation-Version of the package's manifest.
		JOptionPane.showMessageDialog(this,
				"JSS Database Utility" + Main.LINESEP + "Version " + this.getClass().getPackage().getImplementationVersion(),
				"About JSS Database Utility", JOptionPane.INFORMATION_MESSAGE,
				createImageIcon("images/jss.png", "JSS DB Utility Icon"));
	}

	/**
	 * Brings the window forward with the cursor in the database connection settings.
	 */
	public void summonPrefPane()
	{
		setVisible(true);
		toFront();
		serverField.requestFocusInWindow();
	}

	/**
	 * Decides whether the utility may quit: while a backup or restore runs, only if the user
	 * says so.
	 * @return true if the utility may quit
	 */
	public boolean shouldQuit()
	{
		// Only a running backup or restore makes quitting ask; a connection check does not.
		if (!busy) {
			return true;
		}
		return doYesNoPrompt("A backup or restore is in progress. Quitting now stops it. Are you sure you want to quit?");
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	private ImageIcon createImageIcon(String path, String description)
	{
		// The path is resolved relative to this class's package on the class path.
		URL imgURL = getClass().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		}
		else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * Enables the controls unless a backup, restore or connection check is running.
	 */
	private void updateControls()
	{
		// Turns the controls off while a backup, restore or connection check runs; the delete and
		// hour controls stay enabled.
		boolean enabled = !busy && !verifying;
		checkConnectionButton.setEnabled(enabled);
		backUpNowButton.setEnabled(enabled);
		backUpNowMenuItem.setEnabled(enabled);
		restoreButton.setEnabled(enabled);
		restoreMenuItem.setEnabled(enabled);
		chooseBackupPathButton.setEnabled(enabled);
		scheduleCheckBox.setEnabled(enabled);

		if (busy || verifying) {
			// Shows the wait animation beside the status text while work runs.
			statusLabel.setIcon(createImageIcon("images/Wait.gif", "In Progress"));
		}
		else {
			statusLabel.setIcon(null);
		}
	}

	/* ViewController interface methods */

	@Override
	public String getBackupPath()
	{
		return this.scheduledBackupPath;
	}

	@Override
	public boolean isScheduled()
	{
		return this.isScheduled;
	}

	@Override
	public void setIsScheduled(final boolean isScheduled)
	{
		// The field changes at once on the caller's thread, and the box follows later on the event
		// thread.
		this.isScheduled = isScheduled;
		runOnEventThread(new Runnable() {
			public void run()
			{
				// The flag makes actionPerformed ignore any event this change raises, so it cannot
				// start another schedule change.
				updatingControls = true;
				scheduleCheckBox.setSelected(isScheduled);
				updatingControls = false;
			}
		});
	}

	/**
	 * Sets the schedule state and the deletion of old backups, as the scheduler loads them.
	 * The third argument is the number of days, as the scheduler passes it.
	 */
	@Override
	public void setIsScheduled(boolean isScheduled, final boolean deleteOldBackups, int deleteOlderThanDays)
	{
		this.setIsScheduled(isScheduled);
		// Only the check box and the enabling of the day menu follow this; a separate call handles
		// the days.
		this.deleteOld = deleteOldBackups;
		runOnEventThread(new Runnable() {
			public void run()
			{
				updatingControls = true;
				deleteOldCheckBox.setSelected(deleteOldBackups);
				deleteComboBox.setEnabled(deleteOldBackups);
				updatingControls = false;
			}
		});
		// A value of 0 or less keeps the current day choice.
		if (deleteOlderThanDays > 0) {
			this.setDeleteOldBackupsIndex(deleteOlderThanDays);
		}
	}

	@Override
	public void setHourIndex(final int hourIndex)
	{
		this.backupHour = hourIndex;
		runOnEventThread(new Runnable() {
			public void run()
			{
				updatingControls = true;
				hourComboBox.setSelectedIndex(hourIndex);
				updatingControls = false;
			}
		});
		// Before the constructor finishes this does nothing, because saveSettings is still false.
		saveSchedule();
	}

	/**
	 * Sets the number of days after which automatic backups are deleted, as the CLI and the
	 * scheduler pass it. The menu shows the longest choice that does not exceed it.
	 */
	@Override
	public void setDeleteOldBackupsIndex(int deleteOlderThanDays)
	{
		this.deleteOlderThan = deleteOlderThanDays;
		int choice = 0;
		// The array is ascending, so the last match is the largest choice not above the value. For
		// example, 45 days selects index 2 (30 days), and 3 days selects index 0 (7 days) while
		// deleteOlderThan keeps 3.
		for (int i = 0; i < DELETE_CHOICE_DAYS.length; i++) {
			if (DELETE_CHOICE_DAYS[i] <= deleteOlderThanDays) {
				choice = i;
			}
		}
		final int menuIndex = choice;
		runOnEventThread(new Runnable() {
			public void run()
			{
				updatingControls = true;
				deleteComboBox.setSelectedIndex(menuIndex);
				updatingControls = false;
			}
		});
		// Rewrites the schedule with the new value, once the constructor has finished.
		saveSchedule();
	}

	@Override
	public void saveSchedule()
	{
		// Before the constructor finishes, the scheduler and dbInfo may not exist yet.
		if (saveSettings) {
			schedule(isScheduled());
		}
	}

	/**
	 * Enables or disables the backup schedule, as the CLI does.
	 * @param enable <code>true</code> to enable, <code>false</code> to disable
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	@Override
	public boolean schedule(boolean enable)
	{
		// Turning a schedule on without a verified connection fails without asking the scheduler;
		// turning it off always goes through.
		if (enable && !dbInfo.isVerified()) {
			return false;
		}

		// The deletion is passed as a day count, and "0" means none.
		boolean scheduledOk = scheduler.schedule(
				enable,
				JSSDBUtilityScheduler.hourMenuToSetting(backupHour),
				(deleteOld ? Integer.toString(deleteOlderThan) : "0"));

		// Stored as enabled only if enabling was requested and worked; the days are stored even
		// when deletion is off, so the choice is kept.
		setScheduleSettings(
				enable && scheduledOk,
				JSSDBUtilityScheduler.hourMenuToSetting(backupHour),
				Boolean.toString(deleteOld),
				Integer.toString(deleteOlderThan));
		settings.saveAllSettings();

		// The box is read back from the scheduler, so it shows the real state whatever the result.
		setIsScheduled(scheduler.isScheduled());
		return scheduledOk;
	}

	/**
	 * Stores the backup schedule and the backup path in the settings and saves them.
	 * The arguments are (enabled, hours, deleteOld, daysOld), as the CLI and the scheduler pass them.
	 */
	@Override
	public void setScheduleSettings(boolean enabled, String hours, String deleteOld, String daysOld)
	{
		// Every value is stored as a string, so the booleans go through toString.
		settings.setScheduleSetting("scheduled", Boolean.valueOf(enabled).toString());
		settings.setScheduleSetting("hours", hours);
		settings.setScheduleSetting("deleteOld", deleteOld);
		settings.setScheduleSetting("deleteOlderThanDays", daysOld);
		// The backup path is saved with the schedule, so scheduled backups and the window use the
		// same folder.
		settings.setSetting("backupPath", this.scheduledBackupPath);

		settings.saveAllSettings();
	}

	@Override
	public String getScheduleSetting(String key)
	{
		return settings.getScheduleSetting(key);
	}

	/**
	 * Shows a status message at the bottom of the window and logs it.
	 */
	@Override
	public void reportStatus(final String message)
	{
		runOnEventThread(new Runnable() {
			public void run()
			{
				// Resets the color, which an earlier error may have left red.
				statusText.setForeground(UIManager.getColor("Label.foreground"));
				statusText.setText(message);
			}
		});
		// Messages reported before the log exists are shown but not written to it.
		if (log != null) {
			log.writeToLog(message);
		}
	}

	/**
	 * Shows an error message in red at the bottom of the window and logs it.
	 */
	@Override
	public void reportError(final String message)
	{
		runOnEventThread(new Runnable() {
			public void run()
			{
				statusText.setForeground(Color.RED);
				statusText.setText("Error: " + message);
			}
		});
		if (log != null) {
			log.writeToLog(message);
		}
	}

	/**
	 * Shows an error dialog and exits the program.
	 */
	@Override
	public void fatalError(String message)
	{
		if (log != null) {
			log.writeToLog(message);
		}
		// The dialog uses the window as its parent only once the window is visible; before that it
		// appears on its own.
		JOptionPane.showMessageDialog(isVisible() ? this : null, message, "Utility Error", JOptionPane.ERROR_MESSAGE);
		// Never returns; the exit status 1 marks the failure.
		System.exit(1);
	}

	@Override
	public void setBusy(final boolean busy)
	{
		// The field changes on the caller's thread; the controls follow on the event thread.
		this.busy = busy;
		runOnEventThread(new Runnable() {
			public void run()
			{
				updateControls();
			}
		});
	}

	@Override
	public void setVerifyingConnection(final boolean verifying)
	{
		this.verifying = verifying;
		runOnEventThread(new Runnable() {
			public void run()
			{
				// Only the start of a check sets the status text; the result text comes from
				// verifyCredentials.
				if (verifying) {
					statusText.setForeground(UIManager.getColor("Label.foreground"));
					statusText.setText("Connecting to the database...");
				}
				updateControls();
			}
		});
	}

	/**
	 * Asks the user a yes/no question in a dialog. Works from any thread.
	 */
	@Override
	public boolean doYesNoPrompt(final String message)
	{
		// On the event thread the dialog is shown directly, and showConfirmDialog blocks until the
		// user answers.
		if (EventQueue.isDispatchThread()) {
			return JOptionPane.showConfirmDialog(this, message, "JSS Database Utility",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
		}

		// A one-element array carries the answer out of the Runnable, which can only write to a
		// final reference.
		final boolean[] answer = new boolean[1];
		try {
			// Blocks this background thread until the user answers; inside, the recursive call is
			// on the event thread and takes the first branch.
			EventQueue.invokeAndWait(new Runnable() {
				public void run()
				{
					answer[0] = doYesNoPrompt(message);
				}
			});
		} catch (Exception e) {
			// An interrupt or a failure while waiting is treated as no.
			return false;
		}
		return answer[0];
	}

	/**
	 * Builds the window: the connection, backup, schedule and restore panels, the status line
	 * and the menus.
	 */
	private void initComponents()
	{
		// Closing is left to the listener below, so quitting during a backup or restore can be
		// confirmed first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (shouldQuit()) {
					System.exit(0);
				}
			}
		});
		ImageIcon icon = createImageIcon("images/jss.png", "JSS DB Utility Icon");
		// A missing icon only leaves the default window icon.
		if (icon != null) {
			setIconImage(icon.getImage());
		}

		/* Database connection */
		JPanel connectionPanel = new JPanel();
		connectionPanel.setBorder(BorderFactory.createTitledBorder("Database Connection"));
		JLabel serverLabel = new JLabel("Server:");
		JLabel portLabel = new JLabel("Port:");
		JLabel databaseLabel = new JLabel("Database:");
		JLabel userLabel = new JLabel("Username:");
		JLabel passwordLabel = new JLabel("Password:");
		serverField = new JTextField(20);
		portField = new JTextField(5);
		databaseField = new JTextField(20);
		userField = new JTextField(20);
		passwordField = new JPasswordField(20);
		checkConnectionButton = new JButton("Check Connection");
		checkConnectionButton.addActionListener(this);

		GroupLayout connectionLayout = new GroupLayout(connectionPanel);
		connectionPanel.setLayout(connectionLayout);
		connectionLayout.setAutoCreateGaps(true);
		connectionLayout.setAutoCreateContainerGaps(true);
		// Labels form a right-aligned column, and the port field sits beside the server field at
		// its preferred width.
		connectionLayout.setHorizontalGroup(connectionLayout.createSequentialGroup()
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(serverLabel)
						.addComponent(databaseLabel)
						.addComponent(userLabel)
						.addComponent(passwordLabel))
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(connectionLayout.createSequentialGroup()
								.addComponent(serverField)
								.addComponent(portLabel)
								.addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(databaseField)
						.addComponent(userField)
						.addComponent(passwordField)
						.addComponent(checkConnectionButton, GroupLayout.Alignment.TRAILING)));
		connectionLayout.setVerticalGroup(connectionLayout.createSequentialGroup()
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(serverLabel)
						.addComponent(serverField)
						.addComponent(portLabel)
						.addComponent(portField))
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(databaseLabel)
						.addComponent(databaseField))
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(userLabel)
						.addComponent(userField))
				.addGroup(connectionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(passwordLabel)
						.addComponent(passwordField))
				.addComponent(checkConnectionButton));

		/* Backup */
		JPanel backupPanel = new JPanel();
		backupPanel.setBorder(BorderFactory.createTitledBorder("Back Up"));
		JLabel backupPathLabel = new JLabel("Backup folder:");
		backupPathField = new JTextField(20);
		// Read-only; the path changes only through the chooser, which checks that the folder can
		// be written.
		backupPathField.setEditable(false);
		chooseBackupPathButton = new JButton("Choose...");
		chooseBackupPathButton.addActionListener(this);
		deleteOldCheckBox = new JCheckBox("Delete automatic backups older than");
		deleteOldCheckBox.addActionListener(this);
		deleteComboBox = new JComboBox<String>(JSSDBUtilityScheduler.getDeleteChoices());
		// Stays disabled until the delete check box is checked, or until the scheduler turns
		// deletion on.
		deleteComboBox.setEnabled(false);
		deleteComboBox.addActionListener(this);
		scheduleCheckBox = new JCheckBox("Back up daily at");
		scheduleCheckBox.addActionListener(this);
		hourComboBox = new JComboBox<String>(JSSDBUtilityScheduler.getHourChoices());
		// Selected before the listener is added, so this setting never reaches actionPerformed.
		hourComboBox.setSelectedIndex(backupHour);
		hourComboBox.addActionListener(this);
		backUpNowButton = new JButton("Back Up Now");
		backUpNowButton.addActionListener(this);

		GroupLayout backupLayout = new GroupLayout(backupPanel);
		backupPanel.setLayout(backupLayout);
		backupLayout.setAutoCreateGaps(true);
		backupLayout.setAutoCreateContainerGaps(true);
		backupLayout.setHorizontalGroup(backupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(backupLayout.createSequentialGroup()
						.addComponent(backupPathLabel)
						.addComponent(backupPathField)
						.addComponent(chooseBackupPathButton))
				.addGroup(backupLayout.createSequentialGroup()
						.addComponent(deleteOldCheckBox)
						.addComponent(deleteComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(backupLayout.createSequentialGroup()
						.addComponent(scheduleCheckBox)
						.addComponent(hourComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addComponent(backUpNowButton, GroupLayout.Alignment.TRAILING));
		backupLayout.setVerticalGroup(backupLayout.createSequentialGroup()
				.addGroup(backupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(backupPathLabel)
						.addComponent(backupPathField)
						.addComponent(chooseBackupPathButton))
				.addGroup(backupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(deleteOldCheckBox)
						.addComponent(deleteComboBox))
				.addGroup(backupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(scheduleCheckBox)
						.addComponent(hourComboBox))
				.addComponent(backUpNowButton));

		/* Restore */
		JPanel restorePanel = new JPanel();
		restorePanel.setBorder(BorderFactory.createTitledBorder("Restore"));
		JLabel restoreLabel = new JLabel("Replaces the database with a .sql or .sql.gz backup.");
		restoreButton = new JButton("Restore Backup...");
		restoreButton.addActionListener(this);

		GroupLayout restoreLayout = new GroupLayout(restorePanel);
		restorePanel.setLayout(restoreLayout);
		restoreLayout.setAutoCreateGaps(true);
		restoreLayout.setAutoCreateContainerGaps(true);
		restoreLayout.setHorizontalGroup(restoreLayout.createSequentialGroup()
				.addComponent(restoreLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(restoreButton));
		restoreLayout.setVerticalGroup(restoreLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(restoreLabel)
				.addComponent(restoreButton));

		// The status shows on two wrapped lines, so a long error does not widen the window.
		statusLabel = new JLabel();
		// Two rows with word wrapping; together with the 420 preferred width below, a long error
		// wraps instead of widening the window.
		statusText = new JTextArea(2, 0);
		statusText.setEditable(false);
		statusText.setOpaque(false);
		statusText.setLineWrap(true);
		statusText.setWrapStyleWord(true);
		statusText.setFont(UIManager.getFont("Label.font"));
		statusText.setBorder(null);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(connectionPanel)
				.addComponent(backupPanel)
				.addComponent(restorePanel)
				.addGroup(layout.createSequentialGroup()
						.addComponent(statusLabel)
						.addComponent(statusText, 0, 420, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(backupPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(restorePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(statusLabel)
						.addComponent(statusText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

		/* Menus */
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		backUpNowMenuItem = new JMenuItem("Back Up Now");
		backUpNowMenuItem.addActionListener(this);
		restoreMenuItem = new JMenuItem("Restore Backup...");
		restoreMenuItem.addActionListener(this);
		quitMenuItem = new JMenuItem("Quit");
		// Uses the platform's menu shortcut modifier, so the key combination follows the system's
		// convention.
		quitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		quitMenuItem.addActionListener(this);
		fileMenu.add(backUpNowMenuItem);
		fileMenu.add(restoreMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(quitMenuItem);

		JMenu settingsMenu = new JMenu("Settings");
		settingsMenu.setMnemonic(KeyEvent.VK_S);
		mysqlSettingsMenuItem = new JMenuItem("MySQL Settings...");
		mysqlSettingsMenuItem.addActionListener(this);
		tomcatSettingsMenuItem = new JMenuItem("Tomcat Settings...");
		tomcatSettingsMenuItem.addActionListener(this);
		settingsMenu.add(mysqlSettingsMenuItem);
		settingsMenu.add(tomcatSettingsMenuItem);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		aboutMenuItem = new JMenuItem("About JSS Database Utility");
		aboutMenuItem.addActionListener(this);
		helpMenu.add(aboutMenuItem);

		menuBar.add(fileMenu);
		menuBar.add(settingsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
	}

	/**
	 * Created in initComponents; actionPerformed tells event sources apart by comparing against
	 * these references.
	 */
	private JTextField serverField;
	private JTextField portField;
	private JTextField databaseField;
	private JTextField userField;
	private JPasswordField passwordField;
	private JButton checkConnectionButton;
	private JTextField backupPathField;
	private JButton chooseBackupPathButton;
	private JCheckBox deleteOldCheckBox;
	private JComboBox<String> deleteComboBox;
	private JCheckBox scheduleCheckBox;
	private JComboBox<String> hourComboBox;
	private JButton backUpNowButton;
	private JButton restoreButton;
	private JLabel statusLabel;
	private JTextArea statusText;
	private JMenuItem backUpNowMenuItem;
	private JMenuItem restoreMenuItem;
	private JMenuItem quitMenuItem;
	private JMenuItem mysqlSettingsMenuItem;
	private JMenuItem tomcatSettingsMenuItem;
	private JMenuItem aboutMenuItem;
}
