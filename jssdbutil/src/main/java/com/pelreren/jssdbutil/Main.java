/*
 * Starts the utility. It strips -pid and -uid from the arguments, and picks terminal mode when
 * other arguments remain or no display is available. It then checks for root or administrator
 * rights in a way that depends on the OS name, and hands control to the command-line or Swing
 * controller. On macOS without root in GUI mode, it relaunches the jar through osascript with an
 * administrator prompt, passing its own pid and the user id, then exits; the privileged copy kills
 * the earlier process by that pid. It also holds static helpers used elsewhere: jar location
 * lookup, error display, look-and-feel setup and command output capture.
 */
package com.pelreren.jssdbutil;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Main {

    public static final String LINESEP = System.getProperty("line.separator");
    /**
     * Set from the -uid argument in main; it stays 0 when none is given, and a non-numeric value
     * throws out of main.
     */
    public static Integer UID = 0;

    static {
        // A static block runs before main, so these menu bar properties are in place before any
        // window is created.
        if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
            System.setProperty( "apple.laf.useScreenMenuBar", "true");
            System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "JSS Database Utility");
        }
    }

    /**
     * Returns the canonical path of the code source, which is the jar file when run from a jar. It
     * returns an empty string when the location has no path or any step throws.
     */
    public static String getJarPath() {
        try {
            String path = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            if (path == null) {
                return "";

            } else {
                path = new File(path).getCanonicalPath();
            }

            return path;

        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns the code source's parent directory with a trailing "/", for example
     * "/opt/tool/util.jar" gives "/opt/tool/". Unlike getJarPath the path is not canonicalized,
     * and only URISyntaxException is caught.
     */
    public static String getJarParentPath() {
        try {
            String path = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            String returnPath = new File(path).getParent();

            if (returnPath == null) {
                return "";
            } else {
                return returnPath + "/";
            }
        } catch (URISyntaxException ex) {
        }
        return "";
    }

    /**
     * In terminal mode the text goes to stderr; otherwise a modal error dialog is shown after the
     * look and feel is set.
     */
    public static void reportError(String errorText, boolean terminalMode) {
        if (terminalMode) {
            System.err.println(errorText);

         } else {
            setUILookAndFeel();
            UIManager.put("OptionPane.informationIcon", createImageIcon("images/jss.png", "JSS DB Utility Icon"));
            JOptionPane.showMessageDialog(null, errorText, "Utility Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Tries the system look and feel, falls back to the cross-platform one, and ignores a failure
     * of both.
     */
    public static void setUILookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception lfException) {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) {}
        }
    }

    public static void printDebug(String message) {
        System.out.println("[DEBUG] " + message);
    }

    public static String getCommandOutput(String[] command) {
        // Runs the command and returns its output as a string. If there is no
        // standard output, the error output is returned instead. If the command
        // takes user input, that will need to be handled elsewhere.

        String outputString = null;
        Runtime runtime = Runtime.getRuntime();
        Process process = null;

        try {
            // use only this constructor to ensure multiple args are preserved
            process = runtime.exec(command);
            BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String strLine = null;
            StringBuilder buffer = new StringBuilder();

            // The loop keeps running while the process is alive even after readLine returns null,
            // so output written later is still collected; it spins until the process exits.
            while ((strLine = dis.readLine()) != null || isRunning(process)) {
                if (strLine != null) {
                    buffer.append(strLine);
                    buffer.append(LINESEP);
                }
            }

            outputString = buffer.toString();
            // Only when stdout produced nothing is stderr read, and its text is returned with an
            // "Error: " prefix. If exec or reading throws, the method returns null.
            if (outputString.equals("") || outputString == null) {
                // The command with which we were invoked did not return any
                // output.  Check the stderr stream for any output.
                dis = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                buffer = new StringBuilder();

                strLine = "";
                while ((strLine = dis.readLine()) != null || isRunning(process)) {
                    buffer.append(strLine);
                    buffer.append(LINESEP);
                }
                outputString = "Error: " + buffer.toString();
            }

        } catch (Exception e) {}

        return outputString;
    }

    /**
     * Strips the relaunch arguments, picks a mode, checks privileges for the detected OS, then
     * dispatches to the command-line or GUI controller.
     */
    public static void main(String[] args) {

        String pid = "";
        ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));

        // Look for and remove uid and pid args from the argument string
        for (int i = argList.size() - 1; i >= 0; i--) {
            // The scan runs backwards so removing a flag and its value never shifts entries still
            // to be visited. For ["backup","-uid","501"], i=1 removes "-uid", reads "501" into UID
            // and removes it, leaving ["backup"]. A trailing flag with no value is just dropped.
            if (argList.get(i).equals("-pid")) {
                argList.remove(i);
                if (argList.size() > i) {
                    pid = argList.get(i);
                    argList.remove(i);
                }
            } else if (argList.get(i).equals("-uid")) {
                argList.remove(i);
                if (argList.size() > i) {
                    UID = Integer.parseInt(argList.get(i));
                    argList.remove(i);
                }
            }
        }

        // Convert the list back to a string array
        String[] parsedArgs = argList.toArray(new String[argList.size()]);
        boolean terminalMode = false;

        // Any remaining argument is a command for the CLI, and a headless JVM cannot show the GUI.
        if (parsedArgs.length > 0 ||
            GraphicsEnvironment.isHeadless()) {

            terminalMode = true;
        }

        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.indexOf("mac") >= 0) {
            // check for root by calling id -u. do not attempt to execute without root priveleges
            
            try {
                // The process has exited before reading, so ready() covers the whole buffered
                // output; "0" means root.
                Process process = Runtime.getRuntime().exec("id -u");
                process.waitFor();
                StringBuilder idBuffer = new StringBuilder();
                BufferedReader idReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

                while (idReader.ready()) {
                    idBuffer.append(idReader.readLine());
                }

                if (!idBuffer.toString().equals("0")) {
                    // not running as root, so attempt to relaunch
                    if (terminalMode) {
                        reportError("The JSS Database Utility needs to be executed with administrator privileges.", terminalMode);
                        System.exit(1);

                    }
                    else {
                        setUILookAndFeel();

                        try {
                            String ppid = "";
                            String useruid = "";
                            String javaBin = "";
                            String jarPath = "";



                            // $PPID of this bash is the JVM that started it, so the privileged
                            // copy receives this process's pid to kill.
                            ppid = getCommandOutput(new String[]{ "bash", "-c", "echo $PPID" }).trim();

                            // The invoking user's id is passed on as -uid so the privileged copy
                            // knows who started it.
                            useruid = getCommandOutput(new String[]{ "bash", "-c", "id -u" }).trim();

                            javaBin = System.getProperty("java.home") + "/bin/java";
                            jarPath = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

                            // The fallback to java on PATH runs only if exec itself throws, not if
                            // the AppleScript later fails.
                            try {
                                // Attempt to relaunch using hardcoded java path
                                String[] cmdArray = new String[]{
                                    "osascript",
                                    "-e",
                                    buildAppleScript(javaBin, jarPath, ppid, useruid)};
                                Runtime.getRuntime().exec(cmdArray);
                            } catch (Exception execException) {
                                // Attempt to relaunch with java in PATH if previous launch attempt failed
                                String[] cmdArray = new String[]{
                                    "osascript",
                                    "-e",
                                    buildAppleScript("java", jarPath, ppid, useruid)};
                                Runtime.getRuntime().exec(cmdArray);
                            }

                            // exit this process. the new one will relaunch
                            System.exit(0);
                        } catch (Exception rootException) {
                            rootException.printStackTrace();
                            reportError("Could not execute with administrator privileges.", terminalMode);
                            System.exit(1);
                        }
                    }
                } else { // we're running as root, so kill the previous unprivileged process
                    // The pid is passed as the positional argument $1 rather than spliced into the
                    // script text, so bash does not parse it as code.
                    if (!pid.isEmpty()) {
                        // TODO: use killall if we don't have a pid of the previous process
                        printDebug(getCommandOutput(new String[]{ "bash", "-c", "kill \"$1\"", "bash", pid }));
                    }
                }
            } catch (Exception cmdException) {}
        } else if ((osName.indexOf("linux") >= 0) || (osName.indexOf("nix") >= 0)) {
            // check for root by calling id -u. do not attempt to execute without root priveleges
            Runtime runtime = Runtime.getRuntime();
            Process process;

            try {
                // The same id -u check as on macOS, but a non-root user is only told to rerun;
                // there is no relaunch.
                process = runtime.exec("id -u");
                process.waitFor();
                StringBuilder idBuffer = new StringBuilder();
                BufferedReader idReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while (idReader.ready()) {
                    idBuffer.append(idReader.readLine());
                }

                if (!idBuffer.toString().equals("0")) {
                    // not running as root
                    reportError("The JSS Database Utility needs to be executed with root privileges.", terminalMode);

                    System.exit(1);
                }
            } catch (Exception e) {
                reportError("An unknown error has occured.", terminalMode);

                System.exit(1);
            }
        } else if (osName.indexOf("win") >= 0) {
            // check UAC on windows by checking whether the directory in which
            // we are running is writable
            // otherwise instruct user to run as administrator

            boolean isElevated = false;

            // Creating and deleting a temp file in the jar's directory tests for write access;
            // success is taken as running elevated.
            try {
                File currentDirectory = new File(getJarParentPath());
                File probeFile = File.createTempFile("jssdbutil", null, currentDirectory);
                probeFile.delete();
                isElevated = true;
            } catch (Exception e) {}

            if (!isElevated) {
                reportError("The JSS Database Utility needs to be executed by the Administrator user.", terminalMode);

                System.exit(1);
            }
        }

        if (terminalMode) {
            if (!(new CLIViewController().parseArgs(parsedArgs))) {
                System.exit(1);
            }
        } else {
            try {
                // The GUI is created on the event dispatch thread.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        setUILookAndFeel();
                        new GUIViewController();
                    }
                });
            } catch (HeadlessException e) {
                if (!(new CLIViewController().parseArgs(parsedArgs))) {
                    System.exit(1);
                }
            }
        }
    }

    /**
     * The path is resolved relative to Main's package; a missing image is reported on stderr and
     * yields null.
     */
    private static ImageIcon createImageIcon(String path, String description) {
        URL imgURL = Main.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * With java "/jre/bin/java", jar "/a/b.jar", ppid "42" and uid "501", the script is do shell
     * script "\"/jre/bin/java\" -jar \"/a/b.jar\" -pid 42 -uid 501" with administrator privileges.
     * The quotes around the paths keep spaces in them intact, and an empty ppid leaves out -pid.
     */
    public static String buildAppleScript(String javaPath, String jarPath, String ppid, String useruid) {
        if (!ppid.equals("")) {
            return  "do shell script \"\\\"" +
                    javaPath +
                    "\\\" -jar \\\"" +
                    jarPath +
                    "\\\" -pid " +
                    ppid +
                    " -uid " +
                    useruid +
                    "\" with administrator privileges";
        } else {
            return  "do shell script \"\\\"" +
                    javaPath +
                    "\\\" -jar \\\"" +
                    jarPath +
                    "\\\" -uid " +
                    useruid +
                    "\" with administrator privileges";
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so any
     * exception is read as still running.
     */
    public static boolean isRunning(Process process) {
        try {
            process.exitValue();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
