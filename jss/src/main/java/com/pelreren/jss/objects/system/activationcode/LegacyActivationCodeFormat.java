/*
 * Parses a 16-character activation code and reports the license count, expiry date, license type
 * and product read from it. setAC removes hyphens and digits, lowercases what is left and turns
 * each letter into a digit. When that gives 16 characters, the code's last character picks a
 * position pattern, and verifyAC reads each field's digits from the positions the pattern marks.
 * The parsed fields and the problem text stay on the instance, so the getters and isValid give
 * meaningful results only after setAC has run. isValid and hasExpired compare the stored expiry
 * with the current time on every call.
 */
package com.pelreren.jss.objects.system.activationcode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LegacyActivationCodeFormat implements ActivationCodeInterface
{
    /**
     * Filtered, lowercased code; setAC resets it to "" at the start of every call.
     */
    private String ac = "";
    /**
     * -1 means no count was parsed and 0 means unlimited; getLicences turns both into words.
     */
    private int licenses = -1;
    /**
     * Starts as the moment of construction; verifyAC replaces it only when the date digits pass
     * their range checks and parse.
     */
    private Date expires = new Date();
    /**
     * Kept per instance because SimpleDateFormat holds mutable parse state and is not thread-safe.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Text of the problems found so far; an empty string is the success test used by setAC and
     * isValid.
     */
    private String problem = "";
    private String licenseType = "";
    private String product = "";
    /**
     * Stays -1 until verifyAC reads a product digit; the product checks below compare against it.
     */
    private int productID = -1;

    public LegacyActivationCodeFormat()
    {
    }

    @Override
    public boolean setAC(String activationCode)
    {
        // Both are cleared so text from an earlier call does not leak into this one; the parsed
        // fields are not reset here.
        problem = "";
        ac = "";
        for (int i = 0; i < activationCode.length(); i++)
        {
            char c = activationCode.charAt(i);
            // Drops '-' (45) and '0' to '9' (48 to 57); every other character is kept, including
            // spaces and punctuation.
            if ((c != 45) && (c != 48) && (c != 49) && (c != 50) && (c != 51) && (c != 52) && (c != 53) && (c != 54) && (c != 55) && (c != 56) && (c != 57))
            {
                ac += c;
            }
        }
        if (ac.isEmpty())
        {
            problem = "No Activation code is available";
        }
        else
        {
            // Lowercasing lets uppercase input match the lowercase replacements below and the
            // cases in getPattern.
            ac = ac.toLowerCase();


            // numericForm has the same length as ac; only a to z are replaced, so any other kept
            // character passes through and later makes integer parsing in verifyAC fail.
            String numericForm = ac;

            numericForm = numericForm.replace('a', '8');
            numericForm = numericForm.replace('b', '3');
            numericForm = numericForm.replace('c', '6');
            numericForm = numericForm.replace('d', '0');
            numericForm = numericForm.replace('e', '9');
            numericForm = numericForm.replace('f', '3');
            numericForm = numericForm.replace('g', '6');
            numericForm = numericForm.replace('h', '1');
            numericForm = numericForm.replace('i', '2');
            numericForm = numericForm.replace('j', '8');
            numericForm = numericForm.replace('k', '5');
            numericForm = numericForm.replace('l', '8');
            numericForm = numericForm.replace('m', '3');
            numericForm = numericForm.replace('n', '0');
            numericForm = numericForm.replace('o', '7');
            numericForm = numericForm.replace('p', '4');
            numericForm = numericForm.replace('q', '9');
            numericForm = numericForm.replace('r', '3');
            numericForm = numericForm.replace('s', '5');
            numericForm = numericForm.replace('t', '7');
            numericForm = numericForm.replace('u', '2');
            numericForm = numericForm.replace('v', '8');
            numericForm = numericForm.replace('w', '4');
            numericForm = numericForm.replace('x', '9');
            numericForm = numericForm.replace('y', '1');
            numericForm = numericForm.replace('z', '0');

            if (numericForm.length() != 16)
            {
                problem = problem + "Activation code is not 16 characters.  ";
            }
            else
            {
                // The last character of ac picks the pattern; a character getPattern doesn't know
                // gives "", and verifyAC then reports illegal characters.
                verifyAC(numericForm, getPattern(ac.charAt(ac.length() - 1)));
            }

        }
        if (problem.equals(""))
        {
            return true;
        }
        return false;
    }

    @Override
    public String getAC()
    {
        return ac;
    }

    @Override
    public String getLicences()
    {
        // 0 is shown as unlimited and -1, the unparsed default, as none; any other value is shown
        // as the number.
        if (licenses == 0)
        {
            return "Unlimited";
        }
        if (licenses == -1)
        {
            return "None";
        }
        return Integer.toString(licenses);
    }

    @Override
    public Date getExpires()
    {
        return expires;
    }

    @Override
    public String getProblems()
    {
        return problem;
    }

    @Override
    public String getProduct()
    {
        return product;
    }

    @Override
    public int getProductID()
    {
        return productID;
    }

    @Override
    public boolean isValid(int computerCount)
    {
        Date d = new Date();
        if ((computerCount != 0) && (computerCount > licenses))
        {
            problem = "More computers than licenses";
            return false;
        }
        if (expires.before(d))
        {
            problem = "Your Activation Code is expired";
            return false;
        }
        if (!problem.equals(""))
        {
            return false;
        }
        return true;
    }

    @Override
    public int getManagedComputerCount()
    {
        return licenses;
    }

    @Override
    public int getUnmanagedComputerCount()
    {
        return 0;
    }

    @Override
    public int getManagedDeviceCount()
    {
        return 0;
    }

    @Override
    public String getLicenseType()
    {
        return licenseType;
    }

    private String getPattern(char c)
    {
        if (c == 'a')
        {
            return "doylmtceamnzmnpa";
        }
        if (c == 'b')
        {
            return "nydomnzceaplemtb";
        }
        if (c == 'c')
        {
            return "daztencpalyenomc";
        }
        if (c == 'd')
        {
            return "mnzndoyceaplmetd";
        }
        if (c == 'e')
        {
            return "paldznymotcledte";
        }
        if (c == 'f')
        {
            return "dtlaedyonmpcoznf";
        }
        if (c == 'g')
        {
            return "adoepadlacnmtyzg";
        }
        if (c == 'h')
        {
            return "oyeltnzceamnpmdh";
        }
        if (c == 'i')
        {
            return "pzdoylmtceamnmnI";
        }
        if (c == 'j')
        {
            return "eezymotcpaldonyj";
        }
        if (c == 'k')
        {
            return "tcpaldoneezymoyk";
        }
        if (c == 'l')
        {
            return "lacnmtyazdoepadl";
        }
        if (c == 'm')
        {
            return "mdoyeltnpczamnpm";
        }
        if (c == 'n')
        {
            return "doyczapzeltmnpnn";
        }
        if (c == 'o')
        {
            return "motcdznyledtpalo";
        }
        if (c == 'p')
        {
            return "yntdzaptomledtcp";
        }
        if (c == 'q')
        {
            return "ocpmnozealyndtdq";
        }
        if (c == 'r')
        {
            return "epnmyodlazmnpctr";
        }
        if (c == 's')
        {
            return "paytmncldzdoepas";
        }
        if (c == 't')
        {
            return "ntlaeczyodmnpmpt";
        }
        if (c == 'u')
        {
            return "daltnecazymonepu";
        }
        if (c == 'v')
        {
            return "zntleyompnceamdv";
        }
        if (c == 'w')
        {
            return "ndtlaedyonmpcozw";
        }
        if (c == 'x')
        {
            return "mnpeznpcealtdoyx";
        }
        if (c == 'y')
        {
            return "npznpdoylmtceamy";
        }
        if (c == 'z')
        {
            return "ceapleztnydomnpz";
        }
        if (c == '0')
        {
            return "zedtmotcpaldtny0";
        }
        if (c == '1')
        {
            return "yndtlaedzonmpco1";
        }
        if (c == '2')
        {
            return "mnpcealtdoyznpe2";
        }
        if (c == '3')
        {
            return "doepzdlacnmtyap3";
        }
        if (c == '4')
        {
            return "znpmdoypecealtn4";
        }
        if (c == '5')
        {
            return "monzylapcentlad5";
        }
        if (c == '6')
        {
            return "czamnpmdoyeltnp6";
        }
        if (c == '7')
        {
            return "ltmnpndoyceapze7";
        }
        if (c == '8')
        {
            return "dyonmpcozndtlae8";
        }
        if (c == '9')
        {
            return "ltdoyznpemnpcea9";
        }
        return "";
    }

    private void verifyAC(String serial, String pattern)
    {
        String monthHigh = "";
        String monthLow = "";
        String yearHigh = "";
        String yearLow = "";
        String dayHigh = "";
        String dayLow = "";
        String licensesThousands = "";
        String licensesHundreds = "";
        String licensesTens = "";
        String licensesOnes = "";
        String typeCode = "";
        String productCode = "";
        if (serial.length() != 16)
        {
            problem = problem + "Invalid Activation Code. ";
        }
        else if (pattern.length() != 16)
        {
            problem = problem + "The activation code contains illegal characters. It should be all letters with optional hypens. ";
        }
        else
        {
            for (int i = 0; i < 15; i++)
            {
                String serialChar = serial.substring(i, i + 1);
                String patternChar = pattern.substring(i, i + 1);
                if (patternChar.equals("m"))
                {
                    monthHigh = serialChar;
                }
                else if (patternChar.equals("o"))
                {
                    monthLow = serialChar;
                }
                else if (patternChar.equals("y"))
                {
                    yearHigh = serialChar;
                }
                else if (patternChar.equals("e"))
                {
                    yearLow = serialChar;
                }
                else if (patternChar.equals("d"))
                {
                    dayHigh = serialChar;
                }
                else if (patternChar.equals("a"))
                {
                    dayLow = serialChar;
                }
                else if (patternChar.equals("l"))
                {
                    licensesThousands = serialChar;
                }
                else if (patternChar.equals("c"))
                {
                    licensesHundreds = serialChar;
                }
                else if (patternChar.equals("n"))
                {
                    licensesTens = serialChar;
                }
                else if (patternChar.equals("t"))
                {
                    licensesOnes = serialChar;
                }
                else if (patternChar.equals("z"))
                {
                    typeCode = serialChar;
                }
                else if (patternChar.equals("p"))
                {
                    productCode = serialChar;
                }
            }
            // Builds yyyy-MM-dd text with the century fixed at "20", to match dateFormat.
            String temp = "20" + yearHigh + yearLow + "-" + monthHigh + monthLow + "-" + dayHigh + dayLow;

            try {  // verify data is fine


                // The nested checks limit month to 0 to 12, year to 0 to 99 and day to 0 to 31
                // before parsing. An empty or non-digit field throws NumberFormatException, which
                // the catch below turns into a problem message.
                if ((Integer.parseInt(monthHigh + monthLow) >= 0) && (Integer.parseInt(monthHigh + monthLow) <= 12))
                {
                    if ((Integer.parseInt(yearHigh + yearLow) >= 0) && (Integer.parseInt(yearHigh + yearLow) <= 99))
                    {
                        if ((Integer.parseInt(dayHigh + dayLow) >= 0) && (Integer.parseInt(dayHigh + dayLow) <= 31))
                        {
                            expires = dateFormat.parse(temp);
                        }
                        else
                        {
                            problem = problem + "Invalid Activation Code";
                        }
                    }
                    else
                    {
                        problem = problem + "Invalid Activation Code";
                    }
                }
                else
                {
                    problem = problem + "Invalid Activation Code";
                }

            }
            catch (Exception ex)
            {
                problem = problem + "Invalid Activation Code";
            }
            try
            {
                // The four digits are joined in order, so "0","1","5","0" gives 150. If thousands
                // and hundreds are missing, "5","0" gives 50.
                licenses = Integer.parseInt(licensesThousands + licensesHundreds + licensesTens + licensesOnes);

            }
            catch (Exception ex)
            {
                problem = problem + "Invalid Activation Code";
            }
            // A typeCode that matches none of these leaves licenseType unchanged.
            if (typeCode.equals("1"))
            {
                this.licenseType = "Commercial";
            }
            else if (typeCode.equals("2"))
            {
                this.licenseType = "Education";
            }
            else if (typeCode.equals("3"))
            {
                this.licenseType = "NFR";
            }
            else if (typeCode.equals("4"))
            {
                this.licenseType = "K12";
            }
            else if (typeCode.equals("5"))
            {
                this.licenseType = "Trial";
            }
            else if (typeCode.equals("6"))
            {
                this.licenseType = "Beta";
            }
            // Any other product digit overwrites the whole problem text, dropping earlier
            // messages, so setAC returns false.
            if (productCode.equals("1"))
            {
                this.product = "Casper Suite";
                this.productID = 1;
            }
            else if (productCode.equals("2"))
            {
                this.product = "Recon Suite";
                this.productID = 2;
            }
            else if (productCode.equals("4"))
            {
                this.product = "Imaging Suite";
                this.productID = 4;
            }
            else
            {
                this.product = "Unknown";
                this.problem = "This is an unknown license type.";
                productID = 2;
            }
        }
    }

    /**
     * These setters let a caller replace the parsed values directly, without going through setAC.
     */
    public void setExpires(Date expires)
    {
        this.expires = expires;
    }

    public void setLicenseType(String licenseType)
    {
        this.licenseType = licenseType;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    @Override
    public int getLicenses()
    {
        return licenses;
    }

    public void setLicenses(int licenses)
    {
        this.licenses = licenses;
    }

    @Override
    public boolean canExceed()
    {
        return true;
    }

    @Override
    public boolean isCasperSuite()
    {
        return productID == 1;
    }

    /**
     * Compares against 8, a value verifyAC never assigns; only the setters or other code could
     * lead here.
     */
    public boolean isCasperSuiteForMobileDevices()
    {
        return productID == 8;
    }    

    @Override
    public boolean isImagingSuite()
    {
        return productID == 4;
    }

    @Override
    public boolean isReconSuite()
    {
        return productID == 2;
    }

    @Override
    public boolean isValidProduct()
    {
        // True when productID is 1, 2, 4 or 8.
        if (isCasperSuite() || isCasperSuiteForMobileDevices() || isImagingSuite() || isReconSuite()) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isMatchingProduct(int productCode) {
        // Treats the IDs as bit flags. productCode 6 (binary 110) matches productID 4 or 2, but
        // not 1, because 6 & 1 is 0.
        return (productCode & productID) > 0;
    }
    
    @Override
    public boolean hasExpired() {
        // Only Trial and NFR types count as expired here; other types never do in this check, even
        // past their date, unlike isValid.
        return (getExpires().before(new Date())) && (getLicenseType().equals("Trial") || getLicenseType().equals("NFR"));
    }
    
    @Override
    public boolean isPDM() {
        return false;
    }    
}
