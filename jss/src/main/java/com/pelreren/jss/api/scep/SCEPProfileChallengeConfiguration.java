/*
 * Adapts stored computer, mobile device and account objects into the device and user shell
 * interfaces that SCEP challenge creators consume, and also holds one device shell and one user
 * shell as a plain bean. Each static factory returns an anonymous implementation that captures its
 * arguments and reads from them again on every getter call, so no field is copied when the shell
 * is built. The two int constants act as keys: SCEPProfileChallengeEventMonitor looks up the
 * device shell under DEVICE_SHELL and the user shell under USER_SHELL in the event parameter's
 * info map, so whoever raises the event must store the shells under the same keys.
 */
package com.pelreren.jss.api.scep;

import com.pelreren.api.device.DeviceShell;
import com.pelreren.api.device.IComputerShell;
import com.pelreren.api.device.IMobileDeviceShell;
import com.pelreren.api.device.IUserShell;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.user.Account;

public class SCEPProfileChallengeConfiguration {

    /**
     * Info-map keys read by SCEPProfileChallengeEventMonitor; both shells are fetched from the
     * same map, so the two values must stay distinct.
     */
    public static final int DEVICE_SHELL = 0;
    public static final int USER_SHELL = 1;

    /**
     * Bean properties only; the static factories below neither read nor set them.
     */
    private DeviceShell deviceShell;
    private IUserShell userShell;

    public DeviceShell getDeviceShell() {
        return deviceShell;
    }

    public void setDeviceShell(DeviceShell deviceShell) {
        this.deviceShell = deviceShell;
    }

    public IUserShell getUserShell() {
        return userShell;
    }

    public void setUserShell(IUserShell userShell) {
        this.userShell = userShell;
    }

    /**
     * Returns a {@link com.pelreren.api.device.IComputerShell}
     *
     * @param computer The computer to build this shell from
     * @param user     The User to build this shell from. If null, will create a blank
     *                 {@link com.pelreren.jss.objects.user.Account}
     * @return an {@link com.pelreren.api.device.IComputerShell} constructed from the
     * given inputs.
     */
    public static IComputerShell toComputerShell(final Computer computer, final Account user) {
        // Only the account gets a blank default; the computer is captured as passed, and since
        // every getter dereferences it, a null computer shows up as a NullPointerException on the
        // first shell call rather than here.
        final Computer finalComputer = computer;
        final Account finalUser = user == null ? new Account() : user;
        return new IComputerShell() {

            @Override
            public String getVersion() {
                // getVersion and getOsVersion both return the operating system version; keep them
                // in step if the source field changes.
                return finalComputer.getOperatingSystemVersion();
            }

            @Override
            public String getUserDirectoryID() {
                // String.valueOf turns the LDAP server ID into text; with a null user this is the
                // ID a freshly constructed Account reports.
                return String.valueOf(finalUser.getLdapServerID());
            }

            @Override
            public String getUdid() {
                return finalComputer.getUdid();
            }

            @Override
            public String getSerialNumber() {
                return finalComputer.getSerialNumber();
            }

            @Override
            public String getRoom() {
                // Chains through the location information with no null check, so the computer must
                // have its location information loaded before this getter is called.
                return finalComputer.getLocationInformation().getRoom();
            }

            @Override
            public String getProduct() {
                // No product value is taken from the computer; creators always receive an empty
                // string here.
                return "";
            }

            @Override
            public String getOsVersion() {
                return finalComputer.getOperatingSystemVersion();
            }

            @Override
            public String getOsBuild() {
                return finalComputer.getOperatingSystemBuild();
            }

            @Override
            public String getModelDisplay() {
                // The names cross over: the display model comes from getModel, while the shell's
                // getModel returns the model identifier, so check both when changing either.
                return finalComputer.getModel();
            }

            @Override
            public String getModel() {
                return finalComputer.getModelIdentifier();
            }

            @Override
            public String getDeviceName() {
                return finalComputer.getName();
            }

            @Override
            public String getMacAddress() {
                return finalComputer.getMacAddress();
            }
        };

    }

    /**
     * Returns a {@link com.pelreren.api.device.IMobileDeviceShell}
     *
     * @param mobileDevice The MobileDevice to build this shell from
     * @param user         The User to build this shell from. If null, will create a blank
     *                     {@link com.pelreren.jss.objects.user.Account}
     * @return an {@link com.pelreren.api.device.IMobileDeviceShell} constructed from the
     * given inputs.
     */
    public static IMobileDeviceShell toMobileDeviceShell(final MobileDevice mobileDevice, final Account user) {
        // Same capture rules as the computer shell: the account falls back to a blank Account, the
        // device does not, and every getter reads the device again when called.
        final MobileDevice finalMobileDevice = mobileDevice;
        final Account finalUser = user == null ? new Account() : user;
        return new IMobileDeviceShell() {

            @Override
            public String getVersion() {
                return finalMobileDevice.getOperatingSystemVersion();
            }

            @Override
            public String getUserDirectoryID() {
                return String.valueOf(finalUser.getLdapServerID());
            }

            @Override
            public String getUdid() {
                return finalMobileDevice.getUdid();
            }

            @Override
            public String getSerialNumber() {
                return finalMobileDevice.getSerialNumber();
            }

            @Override
            public String getRoom() {
                // Like the computer shell, this requires location information to be present on the
                // device.
                return finalMobileDevice.getLocationInformation().getRoom();
            }

            @Override
            public String getProduct() {
                // No product value is taken from the device; creators always receive an empty
                // string.
                return "";
            }

            @Override
            public String getOsVersion() {
                return finalMobileDevice.getOperatingSystemVersion();
            }

            @Override
            public String getOsBuild() {
                return finalMobileDevice.getOperatingSystemBuild();
            }

            @Override
            public String getModelDisplay() {
                // Same crossover as the computer shell: display model from getModel, model from
                // getModelIdentifier.
                return finalMobileDevice.getModel();
            }

            @Override
            public String getModel() {
                return finalMobileDevice.getModelIdentifier();
            }

            @Override
            public String getDeviceName() {
                return finalMobileDevice.getName();
            }

            // The Wi-Fi MAC, IMEI, ICCID and Bluetooth MAC getters exist only on the mobile shell,
            // so a creator handed a computer shell cannot use them.
            @Override
            public String getWifiMacAddress() {
                return finalMobileDevice.getWifiMacAddress();
            }

            @Override
            public String getImei() {
                return finalMobileDevice.getImei();
            }

            // The interface method is spelled getIcciID and the device getter getIccid; both carry
            // the same value.
            @Override
            public String getIcciID() {
                return finalMobileDevice.getIccid();
            }

            @Override
            public String getBluetoothMacAddress() {
                return finalMobileDevice.getBluetoothMacAddress();
            }
        };
    }

    /**
     * Returns a {@link com.pelreren.api.device.IUserShell}
     *
     * @param user The {@link com.pelreren.jss.objects.user.Account} to build this shell from.
     *             If null, a blank {@link com.pelreren.jss.objects.user.Account} will be created.
     * @return an {@link com.pelreren.api.device.IUserShell} constructed from the
     * given inputs.
     */
    public static IUserShell toUserShell(final Account user) {
        // A null account is replaced by a blank one, so the getters below never dereference null
        // but return the blank account's defaults.
        final Account finalUser = user == null ? new Account() : user;
        return new IUserShell() {

            @Override
            public String getUuid() {
                return finalUser.getUuid();
            }

            @Override
            public String getUsername() {
                return finalUser.getName();
            }

            @Override
            public String getUid() {
                return finalUser.getUid();
            }

            @Override
            public String getRoom() {
                return finalUser.getRoom();
            }

            @Override
            public String getRealname() {
                return finalUser.getRealname();
            }

            @Override
            public String getPosition() {
                return finalUser.getPosition();
            }

            @Override
            public String getPhone() {
                return finalUser.getPhone();
            }

            @Override
            public String getPassword() {
                // Passes the account's password straight through to any challenge creator that
                // receives this shell.
                return finalUser.getPassword();
            }

            @Override
            public String getEmail() {
                return finalUser.getEmail();
            }

            @Override
            public int getDepartmentID() {
                // Department and building are returned as numeric IDs, not names.
                return finalUser.getDepartmentID();
            }

            @Override
            public String getDN() {
                return finalUser.getDN();
            }

            @Override
            public int getBuildingID() {
                return finalUser.getBuildingID();
            }
        };
    }
}
