/*
 * Declares computer lookups by UDID that return either a shell or a detailed computer. It also
 * lists a detailed computer's installed configuration profiles and creates a computer for an
 * account. The three type parameters let implementations pick their own concrete types.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Computer;
import com.pelreren.jss.core.objects.IComputer;
import com.pelreren.jss.core.objects.IComputerShell;
import com.pelreren.jss.core.objects.OSXInstalledConfigurationProfile;

import java.util.List;

public interface ComputerService<T extends OSXInstalledConfigurationProfile, C extends IComputer, CS extends IComputerShell> {

    CS getComputerByUdid(String udid);

    C lookupDetailedComputerByUdid(String udid);

    List<T> getInstalledConfigurationProfiles(C computer);

    Computer create(Computer computer, Account account);
}
