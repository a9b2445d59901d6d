package com.pelreren.jss.core.objects;

//This class has only defines what DARSA expects from an account.
public interface IAccount
{
    //Sets the object's current site ID.
    void setCurrentSiteID( int id, boolean updateMainSite );
    
    //Gets the object's current site ID.
    int getCurrentSiteID();
}
