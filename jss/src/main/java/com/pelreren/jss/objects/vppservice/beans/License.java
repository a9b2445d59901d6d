/*
 * Holds one license record as a mutable bean of ten wrapper-typed fields, each read and written
 * through a plain getter and setter that neither checks nor converts the value.
 */
package com.pelreren.jss.objects.vppservice.beans;

public class License
{
    /**
     * Every field starts as null, so each getter returns null until its setter runs; callers that
     * unbox these Long, Integer or Boolean values must check for null first.
     */
    private Long licenseId = null;
    private Long adamId = null;
    private Integer productTypeId = null;
    private String pricingParam = null;
    private String productTypeName = null;
    /**
     * Boolean rather than boolean gives three states: true, false, or unset (null); the getter
     * keeps the "is" prefix inside its name, so JavaBeans introspection sees a property named
     * isIrrevocable.
     */
    private Boolean isIrrevocable = null;
    private Long userId = null;
    private String clientUserIdStr = null;
    private String itsIdHash = null;
    private String serialNumber = null;

    public Long getLicenseId()
    {
        return licenseId;
    }

    public void setLicenseId( Long licenseId )
    {
        this.licenseId = licenseId;
    }

    public Long getAdamId()
    {
        return adamId;
    }

    public void setAdamId( Long adamId )
    {
        this.adamId = adamId;
    }

    public Integer getProductTypeId()
    {
        return productTypeId;
    }

    public void setProductTypeId( Integer productTypeId )
    {
        this.productTypeId = productTypeId;
    }

    public String getPricingParam()
    {
        return pricingParam;
    }

    public void setPricingParam( String pricingParam )
    {
        this.pricingParam = pricingParam;
    }

    public String getProductTypeName()
    {
        return productTypeName;
    }

    public void setProductTypeName( String productTypeName )
    {
        this.productTypeName = productTypeName;
    }

    public Boolean getIsIrrevocable()
    {
        return isIrrevocable;
    }

    public void setIsIrrevocable( Boolean isIrrevocable )
    {
        this.isIrrevocable = isIrrevocable;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId( Long userId )
    {
        this.userId = userId;
    }

    public String getClientUserIdStr()
    {
        return clientUserIdStr;
    }

    public void setClientUserIdStr( String clientUserIdStr )
    {
        this.clientUserIdStr = clientUserIdStr;
    }

    public String getItsIdHash()
    {
        return itsIdHash;
    }

    public void setItsIdHash( String itsIdHash )
    {
        this.itsIdHash = itsIdHash;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber( String serialNumber )
    {
        this.serialNumber = serialNumber;
    }
}
