/*
 * Decodes and checks a 32-character activation code, ignoring dashes. The code splits into three
 * 10-character groups plus two hash characters. The hash picks a row of acMap, which turns each
 * group character into a 4-bit value, giving three 40-bit numbers. Fixed bit fields in those
 * numbers hold the product, expiry date, computer, device and admin seat counts, two flags and the
 * license type. The static isValid(String) decodes the code, range-checks the fields and compares
 * a checksum with the hash. setAC runs that check and then decodes again into the instance fields
 * that the getters return.
 */
package com.pelreren.jss.objects.system.activationcode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CurrentActivationCodeFormat implements ActivationCodeInterface {

    private static final Logger jamfLog = Logger.getLogger(CurrentActivationCodeFormat.class);

    private String ac = "";
    /**
     * Counts stay at -1 until setAC decodes a code, and getLicences reports -1 as None.
     */
    private int managedComputerCount = -1;
    private int unmanagedComputerCount = -1;
    private int managedDeviceCount = -1;
    private int unmanagedDeviceCount = -1;
    private int adminSeatCount = -1;
    /**
     * Defaults to the moment of construction, so hasExpired turns true as soon as the clock passes
     * it on an instance that never decoded a code.
     */
    private Date expires = new Date();
    private String licenseType = "Trial"; // commercial, government, k-12, higher ed
    private String product = "Unknown"; // casper, recon
    private int productID = 0; // 0 is unknown, 1-3 are casper, recon, imaging, 5 is composer
    private boolean canExceed = false; // computer count may exceed the licenses
    private boolean isPDM = false;
    /**
     * Static, so every instance shares one message; each isValid call, through either overload,
     * clears it and then writes the outcome of that call.
     */
    private static String problem = "";

    private static final int DateLength = 16;
    private static final int ManagedComputersLength = 20;
    private static final int ManagedDevicesLength = 20;
    private static final int AdminSeatLength = 14;
    private static final int BooleanLength = 2;
    private static final int LicenseLength = 4;

    /**
     * Indexed by the 4-bit product code; codes 6 to 15 are clamped to the last index, 5.
     */
    private static final String productCodes[] = {"Unknown", "Casper Suite", "Recon Suite", "Imaging Suite", "", "Composer"};
    /**
     * Indexed by the low 4 bits of the third group; values 9 to 15 fall back to index 0, Unknown.
     */
    private static final String licenseCodes[] = {"Unknown", "Commercial", "Government", "K-12", "Higher Ed", "NFR", "Beta", "Trial", "Subscription"};
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * The characters a code may use; a character's index here selects a column of the chosen acMap
     * row, and any other character makes indexOf return -1, so substring throws and the code
     * fails.
     */
    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ3456789";
    /**
     * Sixteen rows of 33 hex digits, one digit per alphabet position; the hash value modulo 16
     * selects the row.
     */
    private static final String[] acMap = new String[]{
            "0123456789ABCDEF0123456789ABCDEF0",
            "BCDEF00123456789ABCDEF0123456789A",
            "789ABCDEF00123456789ABCDEF0123456",
            "456789ABCDEF00123456789ABCDEF0123",
            "DEF00123456789ABCDEF0123456789ABC",
            "3456789ABCDEF00123456789ABCDEF012",
            "6789ABCDEF00123456789ABCDEF012345",
            "123456789ABCDEF0123456789ABCDEF00",
            "DEF00123456789ABCDEF0123456789ABC",
            "F0123456789ABCDEF00123456789ABCDE",
            "56789ABCDEF0123456789ABCDEF001234",
            "89ABCDEF0123456789ABCDEF001234567",
            "23456789ABCDEF00123456789ABCDEF01",
            "CDEF0123456789ABCDEF00123456789AB",
            "ABCDEF0123456789ABCDEF00123456789",
            "EF00123456789ABCDEF0123456789ABCD"};

    /**
     * Returns false without changing any field when isValid rejects the code; the stored ac keeps
     * its dashes, while decoding uses the dash-free form, and a null argument throws from trim.
     */
    public boolean setAC(String ac) {
        ac = ac.trim(); // clean string
        if (isValid(ac)) {

            this.ac = ac;
            ac = ac.replace("-", "");

            try {
                // Positions after the dashes are removed: 0-9 are the first group, 10-11 the hash,
                // 12-21 the second group and 22-31 the third.
                String s1 = ac.substring(0, 10);
                String s2 = ac.substring(12, 22);
                String s3 = ac.substring(22);

                int h1 = alphabet.indexOf(ac.substring(10, 11));
                int h2 = alphabet.indexOf(ac.substring(11, 12));
                // The two hash characters form one number; for example, alphabet indices 3 and 5
                // give (3 << 4) | 5 = 53, which selects row 53 % 16 = 5.
                int acHash = (h1 << 4) | h2;
                String map = acMap[acHash % acMap.length];

                long l1 = 0;
                for (int i = 0; i < s1.length(); i++) {
                    char ch = s1.charAt(i);
                    int pos = alphabet.indexOf(ch);
                    // Each character shifts in 4 bits at the bottom, so ten characters fill 40
                    // bits and the first character ends up in bits 36-39.
                    l1 = (l1 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
                }

                long l2 = 0;
                for (int i = 0; i < s2.length(); i++) {
                    char ch = s2.charAt(i);
                    int pos = alphabet.indexOf(ch);
                    l2 = (l2 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
                }

                long l3 = 0;
                for (int i = 0; i < s3.length(); i++) {
                    char ch = s3.charAt(i);
                    int pos = alphabet.indexOf(ch);
                    l3 = (l3 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
                }

                // In l1, the product sits in bits 36-39, the date in bits 20-35 and the managed
                // computer count in bits 0-19.
                productID = getProductCode(l1);
                product = getProduct(l1);

                String dateStr = getDate(l1);
                expires = sdf.parse(dateStr);

                managedComputerCount = getManagedComputerCount(l1);
                // l2 holds unmanaged computers in its upper 20 bits and managed devices in its
                // lower 20; l3 holds unmanaged devices in bits 20-39, admin seats in 6-19, the two
                // flags in 4-5 and the license type in 0-3.
                unmanagedComputerCount = getUnManagedComputerCount(l2);
                managedDeviceCount = getManagedDeviceCount(l2);
                unmanagedDeviceCount = getUnManagedDeviceCount(l3);
                adminSeatCount = getAdminSeatCount(l3);

                licenseType = getLicense(l3);
                canExceed = canExceed(l3);
                isPDM = isPDM(l3);

            } catch (Exception e) {
                // Fields assigned before the exception, including ac, keep their new values.
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Repeats the decoding done by setAC without storing anything; every failure, including a
     * thrown exception, sets problem to the same message.
     */
    private static boolean isValid(String ac) {
        boolean isValid = true;
        problem = "";
        ac = ac.replace("-", "").trim();

        try {
            // Length is checked after the dashes are removed, so dashes may sit anywhere as long
            // as 32 other characters remain.
            if (ac.length() != LICENSE_LENGTH_CURRENT) {
                problem = "The activation code is not valid.";
                return false;
            }
            String s1 = ac.substring(0, 10);
            String s2 = ac.substring(12, 22);
            String s3 = ac.substring(22);

            int h1 = alphabet.indexOf(ac.substring(10, 11));
            int h2 = alphabet.indexOf(ac.substring(11, 12));
            int acHash = (h1 << 4) | h2;
            String map = acMap[acHash % acMap.length];

            long l1 = 0;
            for (int i = 0; i < s1.length(); i++) {
                char ch = s1.charAt(i);
                int pos = alphabet.indexOf(ch);
                l1 = (l1 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
            }

            long l2 = 0;
            for (int i = 0; i < s2.length(); i++) {
                char ch = s2.charAt(i);
                int pos = alphabet.indexOf(ch);
                l2 = (l2 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
            }

            long l3 = 0;
            for (int i = 0; i < s3.length(); i++) {
                char ch = s3.charAt(i);
                int pos = alphabet.indexOf(ch);
                l3 = (l3 << 4) | (Integer.valueOf(map.substring(pos, pos + 1), 16) & 0x0F);
            }

            int productType = getProductCode(l1);
            isValid &= (productType >= 0 && productType < productCodes.length);

            // getDate formats the date as MM/dd/yyyy, so the fixed substrings pick out month, day
            // and year.
            String dateStr = getDate(l1);
            String monthStr = dateStr.substring(0, 2);
            String dayStr = dateStr.substring(3, 5);
            String yearStr = dateStr.substring(6);
            int month = Integer.parseInt(monthStr);
            int day = Integer.parseInt(dayStr);
            int year = Integer.parseInt(yearStr);
            isValid &= month >= 1 && month <= 12;
            isValid &= day >= 1 && day <= 31;
            isValid &= year >= 2000;

            int managedComputerCount = getManagedComputerCount(l1);
            // Each device or computer count must lie between 0 and 1,000,000 and admin seats up to
            // 10,000; a 20-bit field can reach 1,048,575, so its top values are rejected.
            isValid &= managedComputerCount >= 0 && managedComputerCount <= 1000000;
            int unmanagedComputerCount = getUnManagedComputerCount(l2);
            isValid &= unmanagedComputerCount >= 0 && unmanagedComputerCount <= 1000000;
            int managedDeviceCount = getManagedDeviceCount(l2);
            isValid &= managedDeviceCount >= 0 && managedDeviceCount <= 1000000;
            int unmanagedDeviceCount = getUnManagedDeviceCount(l3);
            isValid &= unmanagedDeviceCount >= 0 && unmanagedDeviceCount <= 1000000;
            int adminSeatCount = getAdminSeatCount(l3);
            isValid &= adminSeatCount >= 0 && adminSeatCount <= 10000;

            int booleanValue = getBooleans(l3);
            int licenseType = getLicenseType(l3);
            isValid &= licenseType >= 0 && licenseType < licenseCodes.length;

            // ORs the bytes of each count together; for 300 (0x12C) this gives 0x1 | 0x12C =
            // 0x12D, and only the low byte survives the mask below.
            int c1 = (managedComputerCount >> 8) | (managedComputerCount >> 16) | (managedComputerCount >> 24) | managedComputerCount;
            int c2 = (unmanagedComputerCount >> 8) | (unmanagedComputerCount >> 16) | (unmanagedComputerCount >> 24) | unmanagedComputerCount;
            int c3 = (managedDeviceCount >> 8) | (managedDeviceCount >> 16) | (managedDeviceCount >> 24) | managedDeviceCount;
            int c4 = (unmanagedDeviceCount >> 8) | (unmanagedDeviceCount >> 16) | (unmanagedDeviceCount >> 24) | unmanagedDeviceCount;
            int c5 = (adminSeatCount >> 8) | (adminSeatCount >> 16) | (adminSeatCount >> 24) | adminSeatCount;

            // The sum of all decoded fields, cut to its low 8 bits, must equal the hash from the
            // two hash characters, so a code with altered fields fails unless the sum comes out
            // the same.
            int checkAcHash = (productType + c1 + c2 + c3 + c4 + c5 + booleanValue + licenseType + month + day + year) & 0xFF;
            isValid &= (acHash == checkAcHash);

            if (!isValid)
                problem = "The activation code is not valid.";

        } catch (Exception e) {
            isValid = false;
            problem = "The activation code is not valid.";
        }

        return isValid;
    }

    private static int getProductCode(long x) {
        // With 40 bits of input, shifting right by 36 leaves the top 4 bits, 0 to 15.
        Long b = x >>> 36;
        int pos = b.intValue();
        pos = pos < productCodes.length ? pos : (productCodes.length - 1);
        return pos;
    }

    private static String getProduct(long x) {
        Long b = x >>> 36;
        int pos = b.intValue();
        pos = pos < productCodes.length ? pos : (productCodes.length - 1);
        return productCodes[pos];
    }

    private static String getDate(long x) {
        // Takes bits 20-35 as a 16-bit value: the year offset is in bits 0-6, the day in 7-11 and
        // the month in 12-15; for example, 0x6798 gives month 6, day 15 and year 2000 + 24, so
        // 06/15/2024.
        Long b = (x >>> (20)) & 0x0000FFFF;
        Long year = (b & 0x7F) + 2000;
        Long day = ((b) >> 7) & 0x1F;
        Long month = ((b) >> 12) & 0x0F;
        return String.format("%02d/%02d/%4d", month, day, year);
    }

    private static int getManagedComputerCount(long x) {
        Long b = x & 0x000FFFFF; // managed computers
        return b.intValue();
    }

    private static int getUnManagedComputerCount(long x) {
        // The input has 40 bits, so shifting right by 20 leaves exactly the upper 20 bits, with no
        // mask needed.
        Long b = x >>> (20); // un-managed computers
        return b.intValue();
    }

    private static int getManagedDeviceCount(long x) {
        Long b = x & 0x000FFFFF; // managed devices
        return b.intValue();
    }

    private static int getUnManagedDeviceCount(long x) {
        Long b = x >>> (20); // un-managed devices
        return b.intValue();
    }

    private static int getAdminSeatCount(long x) {
        // Bits 6-19 form a 14-bit field that can hold up to 16,383, which isValid limits to
        // 10,000.
        Long b = (x >>> (6)) & 0x00003FFF; // admin count
        return b.intValue();
    }

    private static int getBooleans(long x) {
        // Bit 4 is the canExceed flag and bit 5 is the PDM flag.
        Long b = (x >>> (4)) & 0x3; // booleans;
        return b.intValue();
    }

    private static boolean canExceed(long x) {
        int b = getBooleans(x);
        b &= 0x01;
        return (b == 0x01);
    }

    private static boolean isPDM(long x) {
        int b = getBooleans(x);
        b &= 0x02;
        return (b == 0x02);
    }

    private static String getLicense(long x) {
        Long b = x & 0x0F;
        int pos = b.intValue();
        pos = pos < licenseCodes.length ? pos : 0;
        return licenseCodes[pos];
    }

    private static int getLicenseType(long x) {
        Long b = x & 0x0F;
        int pos = b.intValue();
        pos = pos < licenseCodes.length ? pos : 0;
        return pos;
    }

    public String getAC() {
        return ac;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getExpirationDate() {
        return expires;
    }

    public String getLicences() {
        // Zero managed computers reads as Unlimited and the unset value -1 reads as None.
        if (managedComputerCount == 0)
            return "Unlimited";
        else if (managedComputerCount == -1)
            return "None";
        return Integer.toString(managedComputerCount);
    }

    public int getLicenses() {
        return managedComputerCount;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getProblems() {
        return problem;
    }

    public String getProduct() {
        return product;
    }

    public int getProductID() {
        return productID;
    }

    /**
     * Re-decodes the stored ac on every call but compares against the managedComputerCount field;
     * a computerCount of 0 skips the count check, and canExceed or isPDM also lifts it.
     */
    public boolean isValid(int computerCount) {
        boolean worked = true;
        Date d = new Date(); // now
        problem = "";

        if (isValid(ac)) {
            if (computerCount != 0 && computerCount > managedComputerCount && !canExceed && !isPDM) {
                problem = "More computers than licenses";
                worked = false;
            } else if (expires.before(d)) {
                problem = "Your Activation Code is expired";
                worked = false;
            }
        } else {
            worked = false;
        }

        jamfLog.debug("isValid:" + worked + ":" + problem);
        return worked;
    }

    public boolean canExceed() {
        return canExceed;
    }

    public boolean isCasperSuite() {
        return productID == 1;
    }

    public boolean isReconSuite() {
        return productID == 2;
    }

    public boolean isImagingSuite() {
        return productID == 3;
    }

    public boolean isComposer() {
        // Product code 5; code 4 maps to an empty product name and is not counted as a valid
        // product.
        return productID == 5;
    }

    public boolean isValidProduct() {
        return isCasperSuite() || isReconSuite() || isImagingSuite() || isComposer();
    }

    public boolean isSubscription() {
        return "Subscription".equals(getLicenseType());
    }

    public boolean isPDM() {
        return isPDM;
    }

    public int getManagedComputerCount() {
        return managedComputerCount;
    }

    public void setManagedComputerCount(int managedComputerCount) {
        // The setters change only their field and leave ac alone, so a later isValid(int) still
        // re-decodes ac but compares against the count set here.
        this.managedComputerCount = managedComputerCount;
    }

    public int getUnmanagedComputerCount() {
        return unmanagedComputerCount;
    }

    public void setUnmanagedComputerCount(int unmanagedComputerCount) {
        this.unmanagedComputerCount = unmanagedComputerCount;
    }

    public int getManagedDeviceCount() {
        return managedDeviceCount;
    }

    public void setManagedDeviceCount(int managedDeviceCount) {
        this.managedDeviceCount = managedDeviceCount;
    }

    public int getUnmanagedDeviceCount() {
        return unmanagedDeviceCount;
    }

    public void setUnmanagedDeviceCount(int unmanagedDeviceCount) {
        this.unmanagedDeviceCount = unmanagedDeviceCount;
    }

    public int getAdminSeatCount() {
        return adminSeatCount;
    }

    public void setAdminSeatCount(int adminSeatCount) {
        this.adminSeatCount = adminSeatCount;
    }

    public boolean getCanExceed() {
        return canExceed;
    }

    public void setCanExceed(boolean canExceed) {
        this.canExceed = canExceed;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public boolean hasExpired() {
        // Compares with the current time on each call and, unlike isValid, ignores whether the
        // code decodes and what the counts are.
        return getExpires().before(new Date());
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
