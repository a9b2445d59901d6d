package com.pelreren.jssdbutil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

/**
 * The TomcatSettingsDialog class implements the Tomcat settings window which
 * allows the user to set many of the Tomcat runtime settings that would
 * otherwise require manual configuration file modification.
 * 
 * @see ViewController
 */
public class TomcatSettingsDialog extends JDialog implements ActionListener
{
    /**
     * The default serial version UID
     */
    private static final long serialVersionUID = 469576566536940865L;

    /**
     * This ViewController reference is the link between this class and the
     * rest of the JSS Database Utility.
     */
    private ViewController controller;

    /**
     * The JSSDBUtilityOSHandler for the current platform
     */
    private JSSDBUtilityOSHandler oshandler;

    /**
     * The Tomcat settings
     */
    private Map<String, String> settings;

    /**
     * This boolean variable determines if settings are currently being
     * applied, in which case slider changes do not re-enable saving.
     */
    private boolean busy;

    /**
     * Creates a new instance of TomcatSettingsDialog
     * 
     * @param frame The main window which creates the Tomcat settings
     *            window
     */
    public TomcatSettingsDialog(Frame frame, ViewController controller, JSSDBUtilityOSHandler oshandler)
    {
        super (frame, true);
        initComponents();
        setLocationRelativeTo(frame);
        this.getRootPane().setDefaultButton(applySettingsButton);
        // Escape is routed to actionPerformed, which closes the window. setApplyingSettings
        // unregisters it while settings are being applied and registers it again afterwards.
        this.getRootPane().registerKeyboardAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),JComponent.WHEN_IN_FOCUSED_WINDOW);

        // While busy is false, every slider change marks the settings as needing to be saved.
        busy = false;

        this.controller = controller;
        this.oshandler = oshandler;

        this.controller.reportStatus("");
        
        settings = new HashMap<String, String>();

        // If loading fails the window is disposed, but construction still runs to the end. Any key
        // that was not loaded falls back to the defaults below.
        if (!loadConfig()) {
            this.controller.reportError("Could not load the Tomcat configuration");
            this.dispose();
        }
        // Order matters: each minimum is set before its maximum. If the loaded minimum is above
        // the slider's current maximum, handleInformationChange raises the maximum first. The
        // stored maximum is then applied on top of that.
        if (settings.containsKey("Xms")) {
            setMinMemory(settings.get("Xms"));
        } else {
            setMinMemory("256");
        }
        
        if (settings.containsKey("Xmx")) {
            setMaxMemory(settings.get("Xmx"));
        } else {
            setMaxMemory("512");
        }
        
        // The "=" is part of the key names. These keys must match exactly the names the OS handler
        // uses when loading and writing the settings.
        if (settings.containsKey("XX:PermSize=")) {
            setMinPermGen(settings.get("XX:PermSize="));
        } else {
            setMinPermGen("64");
        }
        
        if (settings.containsKey("XX:MaxPermSize=")) {
            setMaxPermGen(settings.get("XX:MaxPermSize="));
        } else {
            setMaxPermGen("128");
        }

        // The slider setValue calls above already trigger this, but only when a value actually
        // changes. This call guarantees the labels are filled and the Apply button is enabled even
        // when no value changed.
        handleInformationChange();
    }
    
    /**
     * Only an upper-case "G" or "M" suffix is recognised; a plain number is taken as megabytes
     * unchanged. Example: "2G" becomes 2048 and "512M" becomes 512. Any other text makes
     * Integer.parseInt throw NumberFormatException, and this is not caught here.
     */
    private void setMinMemory(String value) {
        if (value.contains("G")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("G", "").trim()) * 1024);
        } else if (value.contains("M")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("M", "").trim()));
        }
        // The slider's bounded range model clamps values outside 64..4096. Setting the value fires
        // the change listener, which runs handleInformationChange.
        minMemorySlider.setValue(Integer.parseInt(value));
    }
    
    /**
     * Same unit conversion as setMinMemory. The result is clamped to the maximum memory slider's
     * range of 64..8192.
     */
    private void setMaxMemory(String value) {
        if (value.contains("G")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("G", "").trim()) * 1024);
        } else if (value.contains("M")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("M", "").trim()));
        }
        maxMemorySlider.setValue(Integer.parseInt(value));
    }
    
    /**
     * Same unit conversion as setMinMemory. The result is clamped to the PermGen range of 32..512.
     */
    private void setMinPermGen(String value) {
        if (value.contains("G")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("G", "").trim()) * 1024);
        } else if (value.contains("M")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("M", "").trim()));
        }
        minPermGenSlider.setValue(Integer.parseInt(value));
    }
    
    /**
     * Same unit conversion as setMinMemory. The result is clamped to the PermGen range of 32..512.
     */
    private void setMaxPermGen(String value) {
        if (value.contains("G")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("G", "").trim()) * 1024);
        } else if (value.contains("M")) {
            value = String.valueOf(Integer.parseInt(value.replaceAll("M", "").trim()));
        }
        maxPermGenSlider.setValue(Integer.parseInt(value));
    }

    /**
     * This method loads the Tomcat details
     */
    public boolean loadConfig()
    {
        return oshandler.loadTomcatSettings(settings);
    }


    /**
     * This method modifies the Tomcat configuration.
     */
    public boolean modifyConfig()
    {
        // Values are written as plain megabyte numbers without a unit suffix. When they are read
        // back, they take the no-suffix path in the setters. Example: a slider at 1024 is stored
        // as "1024".
        settings.put("Xms", String.valueOf(minMemorySlider.getValue()));
        settings.put("Xmx", String.valueOf(maxMemorySlider.getValue()));
        settings.put("XX:PermSize=", String.valueOf(minPermGenSlider.getValue()));
        settings.put("XX:MaxPermSize=", String.valueOf(maxPermGenSlider.getValue()));
        // The whole map is handed over, so any other keys loaded by loadConfig are passed back to
        // the handler alongside the four updated ones.
        return oshandler.modifyTomcatSettings(settings);
    }

    /**
     * Reports a status String to the user interface.
     * 
     * @param status The status String
     */
    public void reportStatus(String status)
    {
        // Report the status
        statusLabel.setText(" " + status);
    }

    /**
     * Sets whether or not settings are being applied.
     * Disabling controls and setting the default close
     * operation is handled here.
     * 
     * @param applying Whether settings are being applied
     */
    public void setApplyingSettings(boolean applying)
    {
        // Disable the cancel button
        cancelButton.setEnabled(!applying);

        // Check if we are about to start applying settings
        if (applying)
        {
            // Disable the apply settings button
            applySettingsButton.setEnabled(false);

            // Disable the escape key
            this.getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

            // Set the default close operation to do nothing and force
            // the user to wait for settings to finish being applied
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
        else
        {
            // Re-enable the escape key
            this.getRootPane().registerKeyboardAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),JComponent.WHEN_IN_FOCUSED_WINDOW);
            
            // Set the default close operation to dispose the window
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }
    }

    /**
     * This method is executed whenever the information changes on the
     * Tomcat Settings window. It is used to update the user interface,
     * keep each maximum at least as large as its minimum, and possibly
     * set the "save changes needed" flag.
     */
    private void handleInformationChange()
    {
        minMemoryField.setText(String.valueOf(minMemorySlider.getValue()) + " MB");
        maxMemoryField.setText(String.valueOf(maxMemorySlider.getValue()) + " MB");
        minPermGenField.setText(String.valueOf(minPermGenSlider.getValue()) + " MB");
        maxPermGenField.setText(String.valueOf(maxPermGenSlider.getValue()) + " MB");
        // The clamp is skipped while either slider is still being dragged, so the maximum only
        // follows the minimum once the drag is released. Raising the maximum fires its listener
        // and re-enters this method. That nested call makes no further change, because the minimum
        // is no longer above the maximum. Only the maximum is ever moved, never the minimum.
        if (!minMemorySlider.getValueIsAdjusting() && !maxMemorySlider.getValueIsAdjusting() && minMemorySlider.getValue() > maxMemorySlider.getValue()) {
            maxMemorySlider.setValue(minMemorySlider.getValue());
        }
        if (!minPermGenSlider.getValueIsAdjusting() && !maxPermGenSlider.getValueIsAdjusting() && minPermGenSlider.getValue() > maxPermGenSlider.getValue()) {
            maxPermGenSlider.setValue(minPermGenSlider.getValue());
        }

        // While settings are being applied, slider changes do not re-enable saving or clear the
        // "Applying settings..." status.
        if (!busy)
        {
            setNeedsToSave(true);
        }
    }

    /**
     * Sets whether or not the Tomcat settings need to be saved in
     * the current state.
     * 
     * This method will clear the status and enable the "Apply Settings"
     * button if saving is needed and will close the window otherwise.
     * 
     * @param needsToSave Whether or not saving is needed.
     */
    public void setNeedsToSave(boolean needsToSave)
    {
        // Check if clearing the status
        if (needsToSave)
        {
            // Clear the status
            reportStatus("");
        }

        // Enable/disable the button
        applySettingsButton.setEnabled(needsToSave);

        // Check if we need to swap text
        if (needsToSave)
        {
            // Update the text
            applySettingsButton.setText("Apply Settings");
            
        }
        else
        {
            // Passing false closes the window instead of only disabling the button. Every path
            // that finishes saving therefore ends the dialog.
            this.dispose();
        }
    }

    /**
     * This method is executed whenever settings should be applied.
     * It will modify the tomcat configuration file, prompt and restart
     * Tomcat, and then close the Tomcat settings UI.
     */
    private void handleApplySettingsPress()
    {
        // Update internal data to ensure it matches user input
        handleInformationChange();

        // Disable settings
        setApplyingSettings(true);

        // Set busy
        setBusy(true);

        // Report the status
        reportStatus("Applying settings...");

        // Create the thread
        new Thread (
            new Runnable ()
            {
                // This work runs off the thread that handled the button press, so the modal dialog
                // keeps repainting during file changes and a Tomcat restart. modifyConfig reads
                // the slider values from this thread.
                public void run ()
                {
                    // Try to modify the config
                    if (!modifyConfig())
                    {
                        // Unable to modify config
                        // Report the error
                        reportStatus("Unable to modify the Tomcat settings");
                        // The failure is shown both in this window's status line and through the
                        // controller. The window stays open with Apply enabled so the user can
                        // retry.
                        controller.reportError("Unable to modify the Tomcat settings");

                        // Enable the save button
                        setNeedsToSave(true);
                    }
                    else
                    {
                        // Config modified
                        // If Tomcat can be restarted
                        if (oshandler.canRestartTomcat())
                        {
                            // Prompt to restart Tomcat and check response
                            if (controller.doYesNoPrompt("The settings have been saved.\n" +
                                "You must restart Tomcat for the changes to take effect.\n" +
                                "Would you like the JSS Database Utility to restart Tomcat now?"))
                            {
                                // Restart Tomcat and verify it has been started
                                if (!oshandler.restartTomcat())
                                {
                                    // The settings have already been written at this point. Only
                                    // the restart failed, and Apply is re-enabled so the user can
                                    // save and restart again.
                                    controller.reportError("Unable to restart Tomcat");
    
                                    // Enable the save button
                                    setNeedsToSave(true);
                                }
                                else
                                {
                                    // Disable the save button
                                    setNeedsToSave(false);
                                }
                            } 
                            else
                            {
                                // Report that the user must restart Tomcat
                                controller.reportStatus("You must restart Tomcat for the changes to take effect.");
    
                                // Disable the save button
                                setNeedsToSave(false);
                            }
                        }
                        else
                        {
                            // The handler cannot restart Tomcat on this platform. The user is told
                            // through the controller's error channel, and the window then closes.
                            controller.reportError("You must restart Tomcat to apply the new settings.");
                            
                            // Disable the save button
                            setNeedsToSave(false);
                        }
                    }

                    // Enable settings
                    setApplyingSettings(false);

                    // Unset busy
                    setBusy(false);
                }
            }
        ).start();
    }

    /**
     * This method attempts to load an icon image.
     */
    private ImageIcon createImageIcon(String path, String description)
    {
        // A relative path is resolved against this class's package on the classpath.
        URL imgURL=getClass().getResource(path);
        if (imgURL!=null)
        {
            return new ImageIcon(imgURL,description);
        }
        else
        {
            System.err.println("Couldn't find file: " + path);
            // Returns null when the resource is missing. Passing null to setIcon simply shows no
            // icon, so the status text still appears.
            return null;
        }
    }

    /**
     * This method sets whether or not we are currently busy
     * and should not be saving setting changes.
     */
    public void setBusy(boolean busy)
    {
        // Set busy
        this.busy = busy;

        if (busy)
        {
            // Set a waiting icon
            ImageIcon icon = createImageIcon("images/Wait.gif","In Progress");
            // The icon may be null if the image resource was not found.
            statusLabel.setIcon(icon);
        }
        else
        {
            // Unset the icon
            statusLabel.setIcon(null);
        }
    }

    /**
     * This method is executed when the registered Keyboard event is
     * performed.
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        // This listener is registered only for the Escape key stroke. Any action it receives
        // closes the window.
        this.dispose();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        jPanel1 = new JPanel();
        cancelButton = new JButton();
        minMemorySlider = new JSlider();
        minMemoryLabel = new JLabel();
        minPermGenField = new JLabel();
        maxPermGenSlider = new JSlider();
        maxPermGenLabel = new JLabel();
        maxPermGenField = new JLabel();
        minPermGenSlider = new JSlider();
        minPermGenLabel = new JLabel();
        maxMemoryField = new JLabel();
        maxMemorySlider = new JSlider();
        minMemoryField = new JLabel();
        maxMemoryLabel = new JLabel();
        applySettingsButton = new JButton();
        headerLabel = new JLabel();
        statusLabel = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Tomcat Settings");
        setModal(true);
        setResizable(false);
        // The component names are used only as identifiers and are never shown to the user, so
        // they are not translated.
        jPanel1.setName("jPanel1"); // NOI18N

        cancelButton.setText("Cancel");
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Ticks every 32 MB with snapping; slider values are read as megabytes. Snapping applies
        // to user dragging, not to values set from code.
        minMemorySlider.setMajorTickSpacing(32);
        minMemorySlider.setMaximum(4096);
        minMemorySlider.setMinimum(64);
        minMemorySlider.setSnapToTicks(true);
        minMemorySlider.setName("minMemorySlider"); // NOI18N
        minMemorySlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minMemorySliderStateChanged(evt);
            }
        });

        minMemoryLabel.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        minMemoryLabel.setText("Minimum Memory:");
        minMemoryLabel.setName("minMemoryLabel"); // NOI18N

        minPermGenField.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        minPermGenField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        minPermGenField.setName("minPermGenField"); // NOI18N

        maxPermGenSlider.setMajorTickSpacing(32);
        maxPermGenSlider.setMaximum(512);
        maxPermGenSlider.setMinimum(32);
        maxPermGenSlider.setSnapToTicks(true);
        // Zero is below the minimum of 32, so the model clamps the value to 32. The listener fires
        // during construction, before controller and settings are assigned.
        // handleInformationChange touches only the Swing components, which already exist at this
        // point.
        maxPermGenSlider.setValue(0);
        maxPermGenSlider.setName("maxPermGenSlider"); // NOI18N
        maxPermGenSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxPermGenSliderStateChanged(evt);
            }
        });

        maxPermGenLabel.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        maxPermGenLabel.setText("Maximum PermGen Size:");
        maxPermGenLabel.setName("maxPermGenLabel"); // NOI18N

        maxPermGenField.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        maxPermGenField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        maxPermGenField.setName("maxPermGenField"); // NOI18N

        minPermGenSlider.setMajorTickSpacing(32);
        minPermGenSlider.setMaximum(512);
        minPermGenSlider.setMinimum(32);
        minPermGenSlider.setSnapToTicks(true);
        minPermGenSlider.setValue(32);
        minPermGenSlider.setName("minPermGenSlider"); // NOI18N
        minPermGenSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minPermGenSliderStateChanged(evt);
            }
        });

        minPermGenLabel.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        minPermGenLabel.setText("Minimum PermGen Size:");
        minPermGenLabel.setName("minPermGenLabel"); // NOI18N

        maxMemoryField.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        maxMemoryField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        maxMemoryField.setName("maxMemoryField"); // NOI18N

        maxMemorySlider.setMajorTickSpacing(32);
        // The maximum memory range, 64..8192, is wider than the minimum range, 64..4096. Because
        // of this, the clamp in handleInformationChange can always lift the maximum up to any
        // minimum.
        maxMemorySlider.setMaximum(8192);
        maxMemorySlider.setMinimum(64);
        maxMemorySlider.setSnapToTicks(true);
        maxMemorySlider.setName("maxMemorySlider"); // NOI18N
        maxMemorySlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxMemorySliderStateChanged(evt);
            }
        });

        minMemoryField.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        minMemoryField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        minMemoryField.setName("minMemoryField"); // NOI18N

        maxMemoryLabel.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        maxMemoryLabel.setText("Maximum Memory:");
        maxMemoryLabel.setName("maxMemoryLabel"); // NOI18N

        applySettingsButton.setText("Apply Settings");
        applySettingsButton.setName("applySettingsButton"); // NOI18N
        applySettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applySettingsButtonActionPerformed(evt);
            }
        });

        headerLabel.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        headerLabel.setText("Tomcat Settings");
        headerLabel.setName("headerLabel"); // NOI18N

        statusLabel.setFont(new java.awt.Font("Lucida Grande", 0, 11));
        // A single space keeps the status label at text height while it is empty. reportStatus
        // also prefixes a space for the same reason.
        statusLabel.setText(" ");
        statusLabel.setName("statusLabel"); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(minMemoryLabel)
                    .addComponent(maxMemoryLabel)
                    .addComponent(minPermGenLabel)
                    .addComponent(maxPermGenLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(maxPermGenField, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minPermGenField, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxMemoryField, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minMemoryField, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(95, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(maxPermGenSlider, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(headerLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 308, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(applySettingsButton))
                    .addComponent(maxMemorySlider, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addComponent(minMemorySlider, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .addComponent(minPermGenSlider, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE))
                .addGap(20, 20, 20))
        );

        // The four value labels are forced to the same width so the "MB" values line up in one
        // column.
        jPanel1Layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {maxMemoryField, maxPermGenField, minMemoryField, minPermGenField});

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(headerLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(minMemorySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(minMemoryLabel)
                    .addComponent(minMemoryField, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(maxMemorySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(maxMemoryLabel)
                    .addComponent(maxMemoryField, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(minPermGenSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(minPermGenLabel)
                    .addComponent(minPermGenField, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(maxPermGenSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxPermGenLabel)
                    .addComponent(maxPermGenField, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .addGap(30, 30, 30)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(applySettingsButton)
                    .addComponent(cancelButton)
                    .addComponent(statusLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                )
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(21, 21, 21))
        );
        // The dialog is sized here to the layout's preferred size. The constructor's
        // setLocationRelativeTo relies on this size to centre the window.
        pack();
    }

    /**
     * Cancel closes the window without writing anything. Slider changes that were not applied are
     * discarded.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        this.dispose();
    }

    private void applySettingsButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        handleApplySettingsPress();
    }

    private void minMemorySliderStateChanged(javax.swing.event.ChangeEvent evt)
    {
        handleInformationChange();
    }

    private void maxMemorySliderStateChanged(javax.swing.event.ChangeEvent evt)
    {
        handleInformationChange();
    }

    private void maxPermGenSliderStateChanged(javax.swing.event.ChangeEvent evt)
    {
        handleInformationChange();
    }

    private void minPermGenSliderStateChanged(javax.swing.event.ChangeEvent evt)
    {
        handleInformationChange();
    }


    private JButton applySettingsButton;
    private JButton cancelButton;
    private JLabel headerLabel;
    private JPanel jPanel1;
    private JLabel maxMemoryField;
    private JLabel maxMemoryLabel;
    private JSlider maxMemorySlider;
    private JLabel maxPermGenField;
    private JLabel maxPermGenLabel;
    private JSlider maxPermGenSlider;
    private JLabel minMemoryField;
    private JLabel minMemoryLabel;
    private JSlider minMemorySlider;
    private JLabel minPermGenField;
    private JLabel minPermGenLabel;
    private JSlider minPermGenSlider;
    private JLabel statusLabel;

}
