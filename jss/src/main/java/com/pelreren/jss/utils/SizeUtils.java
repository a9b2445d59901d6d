package com.pelreren.jss.utils;

import com.pelreren.communication.beans.Size;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class SizeUtils {

    private static final Logger jamfLog = Logger.getLogger(SizeUtils.class);

    /**
     * @param sizeKilobytes the size in kilobytes
     * @return the human-readable representation of size, using kilobytes as the
     * source
     */
    public static String kilobytesToDisplaySize(long sizeKilobytes) {
        // Multiplies in long arithmetic, so 1 KB maps to 1024 bytes; values above about 9 * 10^15
        // KB overflow and wrap.
        return bytesToDisplaySize(sizeKilobytes * 1024);
    }

    /**
     * @param sizeKilobytes the size in kilobytes as a string
     * @return the human-readable representation of size, using kilobytes as the
     * source
     */
    public static String kilobytesToDisplaySize(String sizeKilobytes) {
        // Throws NumberFormatException for null or non-numeric input, unlike the byte-string
        // variant, which returns "".
        return kilobytesToDisplaySize(Long.parseLong(sizeKilobytes));
    }
    
    /**
     * If one is comfortable with dealing with an int value instead of a long value,
     * use this one instead of kilobytesToDisplaySize(long sizeKilobytes).
     * 
     * @param sizeKilobytes	The size in kilobytes
     * @return				The human-readable representation of size, using kilobytes as the
     *						source
     */
    public static String kilobytesToDisplaySize(int sizeKilobytes) {
    	
    	//	Return empty string if input is negative
    	if (sizeKilobytes < 0) {
    		
    		// Negative input yields an empty string here, while the long overload would print a
    		// negative byte count.
    		return "";
    	}
    	
    	//	If the input is positive, but below 4 KB, return 1 KB
    	else if (0 < sizeKilobytes && sizeKilobytes < 4) {
    		
    		// Inputs 1 to 3 KB are reported as "1 KB"; zero falls through and prints "0 B".
    		return "1 KB";
    	}
    	
    	//	If all basic checks are passed, call the other method
    	else {
    		
    		return kilobytesToDisplaySize( (long) sizeKilobytes );
    	}
    }

    /**
     * @param sizeMegabytes the size in megabytes
     * @return the human-readable representation of size, using megabytes as the
     * source
     */
    public static String megabytesToDisplaySize(long sizeMegabytes) {
        String humanReadable = "";

        // Zero or negative megabytes produce an empty string.
        if (sizeMegabytes > 0) {
            if (sizeMegabytes >= (1024 * 1024)) {
                // Scaling by 100 before the integer division keeps two decimals: 1,572,864 MB *
                // 100 / 1024 / 1024 = 150, and 150 / 100.0 gives "1.5 TB".
                humanReadable = (sizeMegabytes * 100) / 1024 / 1024 / 100.0 + " TB";
            } else if (sizeMegabytes >= 1024) {
                humanReadable = (sizeMegabytes * 100) / 1024 / 100.0 + " GB";
            } else {
                humanReadable = sizeMegabytes + " MB";
            }
        }
        return humanReadable;
    }

    /**
     * The human-readable representation of size bytes values as a string
     *
     * @param sizeBytes
     * @return the human-readable representation of size
     */
    public static String bytesToDisplaySize(String sizeBytes) {
        try {
            // Any parse failure, null included, is swallowed and returns an empty string.
            return bytesToDisplaySize(Long.parseLong(sizeBytes));
            
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The human-readable representation of size bytes
     *
     * @param sizeBytes
     * @return the human-readable representation of size
     */
    public static String bytesToDisplaySize(long sizeBytes) {
        try {
            // The trailing L forces long arithmetic; without it 1024^4 would overflow int before
            // the comparison.
            if (sizeBytes >= (1024 * 1024 * 1024 * 1024L)) {
                double numTerabytes = (double) sizeBytes / 1024 / 1024 / 1024 / 1024;
                // The formatter uses the default locale, so grouping and decimal separators vary
                // by machine, and at most two fraction digits appear.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                return nf.format(numTerabytes) + " TB";

            } else if (sizeBytes >= (1024 * 1024 * 1024L)) {
                double numGigabytes = (double) sizeBytes / 1024 / 1024 / 1024;
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                return nf.format(numGigabytes) + " GB";

            } else if (sizeBytes >= 1024 * 1024) {
                // MB and KB use integer division and truncate: 1,572,864 bytes shows as "1 MB",
                // not "1.5 MB".
                return sizeBytes / 1024 / 1024 + " MB";
            } else if (sizeBytes >= 1024) {
                return sizeBytes / 1024 + " KB";
            } else {
                return sizeBytes + " B";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Converts a human-readable size string into an integer value representing
     * a size in gigabytes
     *
     * @param size A size with a size unit (GB, for example)
     * @return A long value representing a size in gigabytes
     */
    public static long convertHumanReadableToGigaBytes(String size) {
        // Truncates toward zero, so 1.9 GB becomes 1 and anything under 1 GB becomes 0.
        return (long) (SizeUtils.convertHumanReadableToBytes(size) / 1024 / 1024 / 1024);
    }

    /**
     * Converts a human-readable size string into an integer value representing
     * a size in megabytes
     *
     * @param size A size with a size unit (MB, for example)
     * @return A long value representing a size in megabytes
     */
    public static long convertHumanReadableToMegaBytes(String size) {
        return (long) (SizeUtils.convertHumanReadableToBytes(size) / 1024 / 1024);
    }

    /**
     * Converts a human-readable size string into an integer value representing
     * a size in kilobytes
     *
     * @param size A size with a size unit (KB, for example)
     * @return A long value representing a size in kilobytes
     */
    public static long convertHumanReadableToKiloBytes(String size) {
        return (long) (SizeUtils.convertHumanReadableToBytes(size) / 1024);
    }

    /**
     * Converts a human-readable size string into a double value representing
     * the base size unit (bytes)
     *
     * @param size A size with a size unit (GB, for example)
     * @return A double value representing the base size unit (bytes)
     */
    public static double convertHumanReadableToBytes(String size) {
        // Throws NullPointerException for null input, since nothing here catches it before the try
        // block.
        size = size.toUpperCase().trim();
        double returnValue = 0;

        try {
            // Units are tested from longest to shortest; "B" must come last because every other
            // unit also contains "B".
            if (size.contains("TB")) {
                double original = Double.parseDouble(size.replace("TB", "").trim());
                returnValue = original * 1024 * 1024 * 1024 * 1024;

            } else if (size.contains("GB")) {
                double original = Double.parseDouble(size.replace("GB", "").trim());
                returnValue = original * 1024 * 1024 * 1024;

            } else if (size.contains("MB")) {
                double original = Double.parseDouble(size.replace("MB", "").trim());
                returnValue = original * 1024 * 1024;

            } else if (size.contains("KB")) {
                double original = Double.parseDouble(size.replace("KB", "").trim());
                returnValue = original * 1024;

            } else if (size.contains("B")) {
                double original = Double.parseDouble(size.replace("B", "").trim());
                returnValue = original;

            } else if (size.trim().equals("") || size.equalsIgnoreCase("n/a")) {
                returnValue = 0;

            } else {
                // Unrecognised text and parse failures are logged and yield 0 rather than an
                // exception.
                jamfLog.warn("Unknown size format:" + size);
            }
        } catch (Exception e) {
            jamfLog.warn("Exception converting size (" + size + "): ", e);
        }

        return returnValue;
    }

    /**
     * Get a human readable string of the size
     *
     * @param numberOfBytes
     * @return
     */
    public static String humanReadableBytes(double numberOfBytes) {
        // The products are int arithmetic widened to double; 1024^3 still fits in int, so no
        // overflow occurs.
        final double gig = 1024 * 1024 * 1024;
        final double meg = 1024 * 1024;
        final int kilo = 1024;

        double value;
        String valueLabel;

        if ((numberOfBytes >= kilo) && (numberOfBytes < meg)) {
            value = numberOfBytes / kilo;
            valueLabel = " KB";
        } else if ((numberOfBytes >= meg) && (numberOfBytes < gig)) {
            value = numberOfBytes / meg;
            valueLabel = " MB";
        } else if (numberOfBytes >= gig) {
            value = numberOfBytes / gig;
            valueLabel = " GB";
        } else {
            value = numberOfBytes;
            valueLabel = " B";
        }

        // The pattern always prints two decimals and drops the leading zero below one: 0.5 formats
        // as ".50".
        DecimalFormat myFormatter = new DecimalFormat("###,###.00");

        return myFormatter.format(value) + valueLabel;
    }

    /**
     * Converts a Size in a interface unit (KiloBytes, MegaBytes, ...) to the
     * system used unit (MegaBytes)
     *
     * @param size
     * @return A integer value representing a size in megabytes (the system used
     * unit)
     */
    public static int inventorySizeToMB(Size size) {
        switch (size.getSizeUnit()) {
            case B:
                // Rounds to the nearest MB: 1,572,864 B (1.5 MB) becomes 2.
                return (int) Math.round(size.getValue() / (1024 * 1024D));
            case GB:
                // int multiplication overflows for values above about 2,097,151 GB.
                return size.getValue() * 1024;
            case KB:
                return (int) Math.round(size.getValue() / 1024D);
            default:
                // Every other unit, MB included, is returned unchanged; TB would not be scaled.
                return size.getValue();
        }
    }

    /**
     * Converts the inventory percent sizeUsed value to the size used in MB
     *
     * @param sizeUsed Used capacity as percent amount
     * @param sizeMB   The device capacity in MB
     * @return A integer value representing a size in megabytes (the system used
     * unit)
     */
    public static long inventorySizeUsedToMB(int sizeUsed, long sizeMB) {
        // sizeUsed is treated as the percentage free, so the result is the remainder: 25 on a 1000
        // MB device gives 750 MB.
        long used = Math.round((1 - 0.01 * sizeUsed) * sizeMB);
        // Clamped to 0..sizeMB so percentages outside 0..100 cannot give negative or oversized
        // results.
        used = used < 0 ? 0 : used;
        used = used > sizeMB ? sizeMB : used;
        return used;
    }
}
