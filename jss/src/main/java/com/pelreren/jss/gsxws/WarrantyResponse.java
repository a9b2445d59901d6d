/*
 * Holds one device's warranty lookup result as flat string fields plus a parts array. It is filled
 * in one of three ways: the all-arguments constructor, the setters, or a constructor that scans a
 * raw XML response string. The XML constructor hands the text to the superclass and then copies
 * out the first occurrence of each known element with indexOf/substring, not with an XML parser.
 * It then reads the region of the current GSX connection through the Spring bridge and, for two
 * regions, rearranges the six date fields. Any exception is logged and swallowed, so the result
 * may be only partly filled.
 */
package com.pelreren.jss.gsxws;

import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Getters and setters do no checks or conversion: any value, including null, is stored and
 * returned as given. Only the XML constructor reformats anything.
 */
public class WarrantyResponse extends GSXWSResponse {

    /**
     * Used only by the catch block of the XML constructor. Parse failures are reported here and
     * never rethrown.
     */
    private static Logger jamfLog = Logger.getLogger(WarrantyResponse.class);

    /**
     * Every value is kept as the raw text of the response, including dates and day counts. Nothing
     * here parses them, so callers must interpret the strings themselves.
     */
    private String SLAGroupDesc;
    private String configDescription;
    private String contractCoverageEndDate;
    private String contractCoverageStartDate;
    private String contractType;
    private String coverageEndDate;
    private String coverageStartDate;
    private String daysRemaining;
    private String estimatedPurchaseDate;
    private String explodedViewURL;
    private String globalWarranty;
    private String imageURL;
    private String laborCovered;
    private String limitedWarranty;
    private String manualURL;
    private String partCovered;
    /**
     * Never populated from XML: the XML constructor ends by nulling it. Only the all-arguments
     * constructor or setParts can supply part details.
     */
    private PartDetail[] parts;
    private String productDescription;
    private String purchaseCountry;
    private String registrationDate;
    private String serialNumber;
    private String warrantyStatus;
    private String warrantyReferenceNo;
    

    /**
     * Leaves every field null, including parts. Intended to be filled afterwards through the
     * setters.
     */
    public WarrantyResponse() { }

    /**
     * Callers must match this argument order, not the field order. warrantyRefNo comes before
     * warrantyStatus, and parts is last. The parts array is stored by reference, so later changes
     * to the caller's array show through getParts.
     */
    public WarrantyResponse(String SLAGroupDesc, String configDescription, String contractCoverageEndDate, String contractCoverageStartDate, String contractType, String coverageEndDate, String coverageStartDate, String daysRemaining, String estimatedPurchaseDate, String explodedViewURL, String globalWarranty, String imageURL, String laborCovered, String limitedWarranty, String manualURL, String partCovered, String productDescription, String purchaseCountry, String registrationDate, String serialNumber, String warrantyRefNo, String warrantyStatus, PartDetail[] parts) {
        this.SLAGroupDesc = SLAGroupDesc;
        this.configDescription = configDescription;
        this.contractCoverageEndDate = contractCoverageEndDate;
        this.contractCoverageStartDate = contractCoverageStartDate;
        this.contractType = contractType;
        this.coverageEndDate = coverageEndDate;
        this.coverageStartDate = coverageStartDate;
        this.daysRemaining = daysRemaining;
        this.estimatedPurchaseDate = estimatedPurchaseDate;
        this.explodedViewURL = explodedViewURL;
        this.globalWarranty = globalWarranty;
        this.imageURL = imageURL;
        this.laborCovered = laborCovered;
        this.limitedWarranty = limitedWarranty;
        this.manualURL = manualURL;
        this.partCovered = partCovered;
        this.parts = parts;
        this.productDescription = productDescription;
        this.purchaseCountry = purchaseCountry;
        this.registrationDate = registrationDate;
        this.serialNumber = serialNumber;
        this.warrantyReferenceNo = warrantyRefNo;
        this.warrantyStatus = warrantyStatus;
    }

    /**
     * Each element is looked up independently, so elements may appear in any order in the text.
     * Only the first occurrence of each tag counts. An element missing from the response leaves
     * its field null rather than empty.
     */
    public WarrantyResponse(String responseXML) {
        super(responseXML);
        try {
            String beginTag, endTag;
            // The presence test matches the exact opening tag with no attributes or namespace
            // prefix. For example, a tag carrying an attribute would not be found and the field
            // would stay null.
            if (responseXML.indexOf("<slaGroupDescription>") != -1) {
                beginTag = "<slaGroupDescription>";
                endTag = "</slaGroupDescription>";
                // Takes the text between the first opening tag and the first closing tag, trimmed
                // of surrounding whitespace. Entity references such as &amp; are not decoded. If
                // the closing tag is missing, or comes before the opening tag, substring throws,
                // and every field handled after this point stays unset.
                this.SLAGroupDesc = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // Like every block below, a failure here aborts all later blocks. Fields set in
            // earlier blocks keep their values.
            if (responseXML.indexOf("<configDescription>") != -1) {
                beginTag = "<configDescription>";
                endTag = "</configDescription>";
                this.configDescription = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<contractType>") != -1) {
                beginTag = "<contractType>";
                endTag = "</contractType>";
                this.contractType = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // Kept as text. For example, "<daysRemaining> 42 </daysRemaining>" yields the string
            // "42", not a number.
            if (responseXML.indexOf("<daysRemaining>") != -1) {
                beginTag = "<daysRemaining>";
                endTag = "</daysRemaining>";
                this.daysRemaining = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<explodedViewURL>") != -1) {
                beginTag = "<explodedViewURL>";
                endTag = "</explodedViewURL>";
                this.explodedViewURL = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // The trimmed inner text is stored verbatim. A value such as "Y" or "N" is not turned
            // into a boolean here.
            if (responseXML.indexOf("<globalWarranty>") != -1) {
                beginTag = "<globalWarranty>";
                endTag = "</globalWarranty>";
                this.globalWarranty = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<imageURL>") != -1) {
                beginTag = "<imageURL>";
                endTag = "</imageURL>";
                this.imageURL = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<laborCovered>") != -1) {
                beginTag = "<laborCovered>";
                endTag = "</laborCovered>";
                this.laborCovered = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<limitedWarranty>") != -1) {
                beginTag = "<limitedWarranty>";
                endTag = "</limitedWarranty>";
                this.limitedWarranty = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<manualURL>") != -1) {
                beginTag = "<manualURL>";
                endTag = "</manualURL>";
                this.manualURL = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<partCovered>") != -1) {
                beginTag = "<partCovered>";
                endTag = "</partCovered>";
                this.partCovered = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<productDescription>") != -1) {
                beginTag = "<productDescription>";
                endTag = "</productDescription>";
                this.productDescription = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<purchaseCountry>") != -1) {
                beginTag = "<purchaseCountry>";
                endTag = "</purchaseCountry>";
                this.purchaseCountry = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // Worked trace: in "<serialNumber> ABC123 </serialNumber>", the start index is just
            // past the 14-character opening tag and the end index is the closing tag. The
            // substring " ABC123 " trims to "ABC123".
            if (responseXML.indexOf("<serialNumber>") != -1) {
                beginTag = "<serialNumber>";
                endTag = "</serialNumber>";
                this.serialNumber = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<warrantyStatus>") != -1) {
                beginTag = "<warrantyStatus>";
                endTag = "</warrantyStatus>";
                this.warrantyStatus = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<warrantyReferenceNo>") != -1) {
                beginTag = "<warrantyReferenceNo>";
                endTag = "</warrantyReferenceNo>";
                this.warrantyReferenceNo = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // The date elements are extracted after all other fields and immediately before the
            // region step. The rearrangement below therefore always sees their trimmed text.
            if (responseXML.indexOf("<contractCoverageEndDate>") != -1) {
                beginTag = "<contractCoverageEndDate>";
                endTag = "</contractCoverageEndDate>";
                this.contractCoverageEndDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<contractCoverageStartDate>") != -1) {
                beginTag = "<contractCoverageStartDate>";
                endTag = "</contractCoverageStartDate>";
                this.contractCoverageStartDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            // The leading '<' in the search string keeps this from matching inside
            // "<contractCoverageEndDate>". The two elements are found separately even though one
            // name ends with the other.
            if (responseXML.indexOf("<coverageEndDate>") != -1) {
                beginTag = "<coverageEndDate>";
                endTag = "</coverageEndDate>";
                this.coverageEndDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<coverageStartDate>") != -1) {
                beginTag = "<coverageStartDate>";
                endTag = "</coverageStartDate>";
                this.coverageStartDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<estimatedPurchaseDate>") != -1) {
                beginTag = "<estimatedPurchaseDate>";
                endTag = "</estimatedPurchaseDate>";
                this.estimatedPurchaseDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }
            if (responseXML.indexOf("<registrationDate>") != -1) {
                beginTag = "<registrationDate>";
                endTag = "</registrationDate>";
                this.registrationDate = responseXML.substring(responseXML.indexOf(beginTag) + beginTag.length(), responseXML.indexOf(endTag)).trim();
            }

            // The Spring context is consulted on every XML construction. If the helper or
            // connection is missing, the resulting exception is caught only after all text fields
            // are set, so the date rearrangement and the parts reset are skipped.
            GSXConnection gsxConnection = SpringBridge.beans().getGSXConnectionHelper().getGSXConnection();
            String region = gsxConnection.getRegion();
            // The comparison calls equals on the enum value, so a null region just fails the test.
            // Dates are then left exactly as received. Any other region also leaves them
            // unchanged.
            if (GSXConnectionHelper.GSXRegionOptions.APAC.toValue().equals(region) || GSXConnectionHelper.GSXRegionOptions.EMEA.toValue().equals(region)) {
                // Swap the first two date fields and join them with '/' for these regions
                if (StringUtils.isNotBlank(this.contractCoverageEndDate)) {
                    // Worked example: "AA/BB/CCCC" becomes "BB/AA/CCCC". Characters 3–4 come
                    // first, then 0–1, then everything from index 6. The characters at index 2 and
                    // 5 are discarded whatever they are and replaced by '/'. A value shorter than
                    // 6 characters makes substring throw, which skips the remaining dates.
                    String dt = this.contractCoverageEndDate;
                    this.contractCoverageEndDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }

                // Processed in a fixed order. If one date is too short, the dates already
                // rearranged keep their new form and the later ones keep the received form.
                if (StringUtils.isNotBlank(this.contractCoverageStartDate)) {
                    String dt = this.contractCoverageStartDate;
                    this.contractCoverageStartDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }

                // isNotBlank only skips null, empty or whitespace-only text. Any other value is
                // sliced by position, with no check that it looks like a date.
                if (StringUtils.isNotBlank(this.coverageEndDate)) {
                    String dt = this.coverageEndDate;
                    this.coverageEndDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }

                if (StringUtils.isNotBlank(this.coverageStartDate)) {
                    String dt = this.coverageStartDate;
                    this.coverageStartDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }

                // This rearrangement runs once, inside the constructor only. Values later passed
                // to setEstimatedPurchaseDate or any other setter are stored without it.
                if (StringUtils.isNotBlank(this.estimatedPurchaseDate)) {
                    String dt = this.estimatedPurchaseDate;
                    this.estimatedPurchaseDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }

                // The last date handled. Reaching the end of this block means all six dates were
                // either skipped as blank or rearranged.
                if (StringUtils.isNotBlank(this.registrationDate)) {
                    String dt = this.registrationDate;
                    this.registrationDate = dt.substring(3, 5) + "/" + dt.substring(0,2) + "/" + dt.substring(6);
                }
            }

            // Parts are always null after XML construction. If an exception skipped this line,
            // parts is still null, because nothing earlier in this constructor assigns it.
            this.parts = null;
        } catch (Exception e) {
            // Only the exception's string form is logged, with no stack trace. The constructor
            // still returns normally, so callers can see a failure only through fields left null.
            jamfLog.error("Error parsing responseXML: " + e);
        }
    }

    
    /**
     * @return the SLAGroupDesc
     */
    public String getSLAGroupDesc() {
        return SLAGroupDesc;
    }

    /**
     * @param SLAGroupDesc the SLAGroupDesc to set
     */
    public void setSLAGroupDesc(String SLAGroupDesc) {
        this.SLAGroupDesc = SLAGroupDesc;
    }

    /**
     * @return the configDescription
     */
    public String getConfigDescription() {
        return configDescription;
    }

    /**
     * @param configDescription the configDescription to set
     */
    public void setConfigDescription(String configDescription) {
        this.configDescription = configDescription;
    }

    /**
     * @return the contractCoverageEndDate
     */
    public String getContractCoverageEndDate() {
        return contractCoverageEndDate;
    }

    /**
     * @param contractCoverageEndDate the contractCoverageEndDate to set
     */
    public void setContractCoverageEndDate(String contractCoverageEndDate) {
        this.contractCoverageEndDate = contractCoverageEndDate;
    }

    /**
     * @return the contractCoverageStartDate
     */
    public String getContractCoverageStartDate() {
        return contractCoverageStartDate;
    }

    /**
     * @param contractCoverageStartDate the contractCoverageStartDate to set
     */
    public void setContractCoverageStartDate(String contractCoverageStartDate) {
        this.contractCoverageStartDate = contractCoverageStartDate;
    }

    /**
     * @return the contractType
     */
    public String getContractType() {
        return contractType;
    }

    /**
     * @param contractType the contractType to set
     */
    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    /**
     * @return the coverageEndDate
     */
    public String getCoverageEndDate() {
        return coverageEndDate;
    }

    /**
     * @param coverageEndDate the coverageEndDate to set
     */
    public void setCoverageEndDate(String coverageEndDate) {
        this.coverageEndDate = coverageEndDate;
    }

    /**
     * @return the coverageStartDate
     */
    public String getCoverageStartDate() {
        return coverageStartDate;
    }

    /**
     * @param coverageStartDate the coverageStartDate to set
     */
    public void setCoverageStartDate(String coverageStartDate) {
        this.coverageStartDate = coverageStartDate;
    }

    /**
     * @return the daysRemaining
     */
    public String getDaysRemaining() {
        return daysRemaining;
    }

    /**
     * @param daysRemaining the daysRemaining to set
     */
    public void setDaysRemaining(String daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    /**
     * @return the estimatedPurchaseDate
     */
    public String getEstimatedPurchaseDate() {
        return estimatedPurchaseDate;
    }

    /**
     * @param estimatedPurchaseDate the estimatedPurchaseDate to set
     */
    public void setEstimatedPurchaseDate(String estimatedPurchaseDate) {
        this.estimatedPurchaseDate = estimatedPurchaseDate;
    }

    /**
     * @return the explodedViewURL
     */
    public String getExplodedViewURL() {
        return explodedViewURL;
    }

    /**
     * @param explodedViewURL the explodedViewURL to set
     */
    public void setExplodedViewURL(String explodedViewURL) {
        this.explodedViewURL = explodedViewURL;
    }

    /**
     * @return the globalWarranty
     */
    public String getGlobalWarranty() {
        return globalWarranty;
    }

    /**
     * @param globalWarranty the globalWarranty to set
     */
    public void setGlobalWarranty(String globalWarranty) {
        this.globalWarranty = globalWarranty;
    }

    /**
     * @return the imageURL
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * @param imageURL the imageURL to set
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * @return the laborCovered
     */
    public String getLaborCovered() {
        return laborCovered;
    }

    /**
     * @param laborCovered the laborCovered to set
     */
    public void setLaborCovered(String laborCovered) {
        this.laborCovered = laborCovered;
    }

    /**
     * @return the limitedWarranty
     */
    public String getLimitedWarranty() {
        return limitedWarranty;
    }

    /**
     * @param limitedWarranty the limitedWarranty to set
     */
    public void setLimitedWarranty(String limitedWarranty) {
        this.limitedWarranty = limitedWarranty;
    }

    /**
     * @return the manualURL
     */
    public String getManualURL() {
        return manualURL;
    }

    /**
     * @param manualURL the manualURL to set
     */
    public void setManualURL(String manualURL) {
        this.manualURL = manualURL;
    }

    /**
     * @return the partCovered
     */
    public String getPartCovered() {
        return partCovered;
    }

    /**
     * @param partCovered the partCovered to set
     */
    public void setPartCovered(String partCovered) {
        this.partCovered = partCovered;
    }


    /**
     * @return the parts
     */
    public PartDetail[] getParts() {
        // Returns the stored array itself, not a copy. Changing its elements changes this
        // response.
        return parts;
    }

    /**
     * @param parts the parts to set
     */
    public void setParts(PartDetail[] parts) {
        // Stores the caller's array by reference. Later edits to that array are visible through
        // getParts.
        this.parts = parts;
    }


    /**
     * @return the productDescription
     */
    public String getProductDescription() {
        return productDescription;
    }

    /**
     * @param productDescription the productDescription to set
     */
    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    /**
     * @return the purchaseCountry
     */
    public String getPurchaseCountry() {
        return purchaseCountry;
    }

    /**
     * @param purchaseCountry the purchaseCountry to set
     */
    public void setPurchaseCountry(String purchaseCountry) {
        this.purchaseCountry = purchaseCountry;
    }

    /**
     * @return the registrationDate
     */
    public String getRegistrationDate() {
        return registrationDate;
    }

    /**
     * @param registrationDate the registrationDate to set
     */
    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the warrantyStatus
     */
    public String getWarrantyStatus() {
        return warrantyStatus;
    }

    /**
     * @param warrantyStatus the warrantyStatus to set
     */
    public void setWarrantyStatus(String warrantyStatus) {
        this.warrantyStatus = warrantyStatus;
    }

    /**
     * @return the warrantyReferenceNo
     */
    public String getWarrantyReferenceNo() {
        return warrantyReferenceNo;
    }

    /**
     * @param warrantyReferenceNo the warrantyReferenceNo to set
     */
    public void setWarrantyReferenceNo(String warrantyReferenceNo) {
        this.warrantyReferenceNo = warrantyReferenceNo;
    }

    
    /**
     * Builds a short description with only the serial number. The html flag is passed straight to
     * ObjectDescriptionWriter, which decides the output format.
     */
    public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		// Concatenating with "" turns a null serial number into the literal text "null" rather
		// than throwing.
		description.addAttribute("Serial number", ("" + getSerialNumber()), true);
		return description.toString();
	}
}
