package com.pelreren.jss.objects.computer.packagereceipt;

/**
 * A package receipt found on a computer: the package's name and who made it ("Apple", "jamf" or
 * another type the agent reports). An id of -1 marks a receipt not stored yet.
 */
public class PackageReceipt {

    private Integer id = -1;
    /**
     * computerId is a primitive int that starts at -1 until set and can never be null. The Integer
     * id above can be set to null by a caller.
     */
    private int computerId = -1;
    private String packageReceiptName = "";
    private String type = "";

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getComputerId() {
        return computerId;
    }

    public void setComputerId(int computerId) {
        this.computerId = computerId;
    }

    public String getPackageReceiptName() {
        return packageReceiptName;
    }

    public void setPackageReceiptName(String packageReceiptName) {
        this.packageReceiptName = packageReceiptName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
