/*
 * Models the server's single pair of base URLs, one HTTPS and one HTTP, as a CRUD object. Reads
 * and updates go to JSSServerURLHelper, which is fetched lazily from the Spring context on first
 * use. Create and delete do nothing and report false, and the ID is fixed at 0, so only one record
 * is ever addressed. Equality and hashing use just the two URL strings.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computermanagementframework.ComputerManagementFrameworkIncrementer;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * JSSServerURL object
 */
public class JSSServerURL extends CRUDObject implements ComputerManagementFrameworkIncrementer
{

    private JSSServerURLHelper jssServerURLHelper;

    private String https = "";
    private String http = "";

    /**
     * Two instances are equal when their classes match and both http and https match; no other
     * field takes part.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        JSSServerURL other = ( JSSServerURL ) obj;
        return new EqualsBuilder()
                .append( http, other.http )
                .append( https, other.https )
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal objects produce equal hash codes.
        return new HashCodeBuilder()
                .append( http )
                .append( https )
                .toHashCode();
    }

    @Override
    protected void init()
    {
        // Create and delete privileges are left empty because this record is only ever read and
        // updated.
        privilegeCreate = "";
        privilegeRead = "Read JSS URL";
        privilegeUpdate = "Update JSS URL";
        privilegeDelete = "";
        humanReadableName = "JSS URL";
        humanReadableNamePlural = "JSS URL";
    }

    public JSSServerURL()
    {
        init();
    }

    @Override
    public int getID()
    {
        // Always 0, the key under which the helper reads the one stored record.
        return 0;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_JSS_SERVER_URL;
    }

    @Override
    public String getName()
    {
        return null;
    }

    public void setID( int id )
    {
    }

    public void setName( String name )
    {
    }

    public boolean create( Account user )
    {
        return false;
    }

    public CRUDObject read( Account user )
    {
        // getID() is 0 here, and the helper reads key 0 whatever ID it is given.
        return getJSSServerURLHelper().read( getID(), user );
    }

    public boolean update( Account user )
    {
        return getJSSServerURLHelper().update( this, user );
    }

    public boolean delete( Account user )
    {
        return false;
    }

    public String getHttps()
    {
        return https;
    }

    public void setHttps( String https )
    {
        this.https = https;
    }

    public String getHttp()
    {
        return http;
    }

    public void setHttp( String http )
    {
        this.http = http;
    }

    /**
     * @return the jssServerURLHelper
     */
    private JSSServerURLHelper getJSSServerURLHelper()
    {
        // Looked up on first use rather than injected, because instances are built with new, for
        // example by the entity transformer and the HTML response.
        if ( jssServerURLHelper == null )
            jssServerURLHelper = SpringBridge.beans().getJSSServerURLHelper();
        return jssServerURLHelper;
    }

    public String getObjectDescription( boolean html )
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );
        
        description.addAttribute( "HTTPS URL", https, false );
        description.addAttribute( "HTTP URL", http, true );
        
        return description.toString();
    }
}
