package com.pelreren.jss.core.objects;

//This class simply defines what DARSA expects from a SelfService.
public interface ISelfService
{
    /**
     * Returned as a raw int; no enum constrains its range.
     */
    int getUserLoginLevel();
    
    String getUserLoginLevelTypeName();
    
    String getBrandingName();
    
    String getBrandingIconUrl();
    
    String getBrandingHeaderUrl();

    boolean isDisplayBrandingName();
}
