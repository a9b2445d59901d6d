/*
 * Supplies fixed choice lists for processor architecture and transfer protocol form selects. Each
 * enum entry pairs a display label with a short submitted value, and getOptions turns the entries,
 * in declaration order, into InputField.SelectOptions.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.frontend.InputField;

public class SelectHelper {

    /**
     * key is the label shown to the user and value is the code submitted; toString returns the
     * label.
     */
    public enum ProcessorOptions {

        PowerPC("PowerPC", "ppc"),
        Intel("Intel/x86", "x86");
        private String key;
        private String value;

        ProcessorOptions(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key;
        }

        public String toValue() {
            return value;
        }

        /**
         * addOption receives the submitted value first and the display label second.
         */
        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (ProcessorOptions o : ProcessorOptions.values()) {
                options.addOption(o.toValue(), o.toString());
            }

            return options;
        }
    }

    public enum ProtocolOptions {

        NFS("NFS", "nfs"),
        HTTP("HTTP", "http");
        private String key;
        private String value;

        ProtocolOptions(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key;
        }

        public String toValue() {
            return value;
        }

        /**
         * Same construction as the processor list: value then label for NFS and HTTP.
         */
        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (ProtocolOptions o : ProtocolOptions.values()) {
                options.addOption(o.toValue(), o.toString());
            }

            return options;
        }
    }
}
