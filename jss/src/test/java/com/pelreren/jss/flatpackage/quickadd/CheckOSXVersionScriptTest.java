/*
 * Writes the bytes of CheckOSXVersionScript to a file in a new temporary directory and runs it
 * under bash once per reported version string, checking each exit code, then deletes the directory
 * whether or not an assertion failed.
 */
package com.pelreren.jss.flatpackage.quickadd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class CheckOSXVersionScriptTest
{
    /**
     * The package's version check, run by the shell on a Mac of the given version (sw_vers stands
     * in): 10.6 and later, 10.10 and 10.12 among them, pass; 10.5 is refused.
     */
    @Test
    public void checkPassesFromTheMinimumVersionOn() throws Exception
    {
        File dir = Files.createTempDirectory("checkOSXVersion").toFile();
        try
        {
            File script = new File(dir, "checkOSXVersion.sh");
            FileUtils.writeByteArrayToFile(script, new CheckOSXVersionScript().toByteArray());
            assertEquals(0, run(dir, script, "10.6"));
            assertEquals(0, run(dir, script, "10.10.5"));
            assertEquals(0, run(dir, script, "10.12.6"));
            assertEquals(1, run(dir, script, "10.5.8"));
        }
        finally
        {
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Rewrites dir/sw_vers as a shell script that echoes the given version, then runs the check
     * script with dir placed first on PATH, so the script's sw_vers command finds this file before
     * any other; returns the script's exit code once the process ends.
     */
    private static int run(File dir, File script, String version) throws Exception
    {
        File swVers = new File(dir, "sw_vers");
        FileUtils.writeStringToFile(swVers, "#!/bin/sh\necho " + version + "\n", StandardCharsets.UTF_8);
        // Without the execute bit, the shell's PATH lookup skips the file and the check never
        // reads the version written here.
        swVers.setExecutable(true);
        ProcessBuilder shell = new ProcessBuilder("bash", script.getPath()).redirectErrorStream(true);
        shell.environment().put("PATH", dir.getPath() + File.pathSeparator + System.getenv("PATH"));
        return shell.start().waitFor();
    }
}
