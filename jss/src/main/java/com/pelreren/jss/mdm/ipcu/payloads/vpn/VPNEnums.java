package com.pelreren.jss.mdm.ipcu.payloads.vpn;

/**
 * Option sets of the VPN and network payloads; toValue gives the string written to the profile,
 * toString the text shown on the page.
 */
public class VPNEnums {

    /**
     * How an IKEv2 client authenticates the machine (AuthenticationMethod).
     */
    public enum MachineAuthentication {
        /**
         * The first argument is what the profile holds; changing it changes the written value,
         * while the second changes only the page text.
         */
        SHARED_SECRET("SharedSecret", "Shared Secret"),
        CERTIFICATE("Certificate", "Certificate"),
        NONE("None", "None");

        private final String value;
        private final String display;

        MachineAuthentication(String value, String display) {
            this.value = value;
            this.display = display;
        }

        public String toValue() {
            return value;
        }

        /**
         * String concatenation and String.valueOf use this, so they yield the page text, not the
         * profile value.
         */
        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * How often an IKEv2 client checks that the server is alive (DeadPeerDetectionRate).
     */
    public enum DeadPeerDetectionInterval {
        NONE("None", "None"),
        /**
         * Only "Low" is written; the interval in the page text is not part of the value.
         */
        LOW("Low", "Low (every 30 minutes)"),
        MEDIUM("Medium", "Medium (every 10 minutes)"),
        HIGH("High", "High (every 1 minute)");

        private final String value;
        private final String display;

        DeadPeerDetectionInterval(String value, String display) {
            this.value = value;
            this.display = display;
        }

        public String toValue() {
            return value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * What an IKEv2 client's extended (EAP) authentication uses.
     */
    public enum IKEEnableEAP {
        /**
         * There is no none option here; extended authentication is one of these two.
         */
        CERTIFICATE("Certificate", "Certificate"),
        USERNAME_PASSWORD("UsernamePassword", "Username and Password");

        private final String value;
        private final String display;

        IKEEnableEAP(String value, String display) {
            this.value = value;
            this.display = display;
        }

        public String toValue() {
            return value;
        }

        @Override
        public String toString() {
            return display;
        }
    }

    /**
     * The proxy of a network or VPN connection (ProxyType): none, manual or automatic (PAC).
     */
    public enum ProxySetupTypeOption {
        /**
         * For Auto the constant name matches toValue but not toString, which gives "Automatic".
         */
        None("None", "None"),
        Manual("Manual", "Manual"),
        Auto("Auto", "Automatic");

        private final String value;
        private final String display;

        ProxySetupTypeOption(String value, String display) {
            this.value = value;
            this.display = display;
        }

        public String toValue() {
            return value;
        }

        @Override
        public String toString() {
            return display;
        }
    }
}
