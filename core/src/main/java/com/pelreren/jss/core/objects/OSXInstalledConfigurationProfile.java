package com.pelreren.jss.core.objects;

/**
 * A configuration profile installed on a macOS computer, as listed by ComputerService.
 */
public class OSXInstalledConfigurationProfile
{
}
