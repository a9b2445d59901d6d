/*
 * Exposes the check-in settings through the API as a single resource with no ids. Reads return the
 * helper's cached object and turn its fields into XML name/value pairs. Writes turn the child
 * elements of the request root into name/value pairs and apply them to a copy of the object
 * through set_computer_checkin. Success, or the message that method returns, is reported in a
 * CRUDStatus.
 */
package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.OneToOneAPIResource;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientCheckInResource extends OneToOneAPIResource<ClientCheckIn> {

    public ClientCheckInResource() {
        super( new ClientCheckIn(), new ClientCheckInHelper() );
    }

    @Override
    protected ClientCheckIn getObject( Map<String, Object> uriVariables ) {
        // Returns the cached object, which is null until the helper's refresh has run.
        return ClientCheckInHelper.getClientCheckIn();
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML( Map<String, Object> uriVariables ){

        // Reads from the inherited crudObject field, not from getObject.
        ClientCheckIn o = crudObject;

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The first pair holds the list itself as its value under computer_check_in. The other
        // pairs use the same names that set_computer_checkin accepts, and the flush and local
        // configuration profile flags have no pair here.
        objectXML.add( new XMLObjectPair( "computer_check_in", objectXML ) );
        objectXML.add( new XMLObjectPair( "check_in_frequency", o.getCheckInFrequency() ) );
        objectXML.add( new XMLObjectPair( "create_startup_script", o.isCreateStartupScript() ) );
        objectXML.add( new XMLObjectPair( "log_startup_event", o.isStartupLog() ) );
        objectXML.add( new XMLObjectPair( "check_for_policies_at_startup", o.isStartupPolicies() ) );
        objectXML.add( new XMLObjectPair( "apply_computer_level_managed_preferences", o.isStartupMCX() ) );
        objectXML.add( new XMLObjectPair( "ensure_ssh_is_enabled", o.isStartupSSH() ) );
        objectXML.add( new XMLObjectPair( "create_login_logout_hooks", o.isCreateHooks() ) );
        objectXML.add( new XMLObjectPair( "log_username", o.isHookLog() ) );
        objectXML.add( new XMLObjectPair( "check_for_policies_at_login_logout", o.isHookPolicies() ) );
        objectXML.add( new XMLObjectPair( "apply_user_level_managed_preferences", o.isHookMCX() ) );
        objectXML.add( new XMLObjectPair( "hide_restore_partition", o.isHookHideRestore() ) );
        objectXML.add( new XMLObjectPair( "perform_login_actions_in_background", o.isBackgroundHooks() ) );
        objectXML.add( new XMLObjectPair( "display_status_to_user", o.isHookDisplayStatus() ) );

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject( Element root ) {
        List<XMLObjectPair> elements = this.parse_computer_checkin( root.getChildNodes() );
        return elements;
    }

    protected List<XMLObjectPair> parse_computer_checkin( NodeList nl ) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();

            // Whitespace between elements arrives as #text nodes, which are skipped.
            if( !"#text".equals( nodeName ) ) {
                // An empty element such as <log_username/> becomes an empty value, which
                // set_computer_checkin turns into false. One child gives its trimmed text, so
                // <check_in_frequency> 30 </check_in_frequency> becomes "30". An element with two
                // or more children is dropped.
                if( x.getLength() == 0 ) {
                    arguments.add( new XMLObjectPair( nodeName, "" ) );
                } else if( x.getLength() == 1 ) {
                    arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<ClientCheckIn> updateObject( CRUDObject crudObject, List<XMLObjectPair> elements ){

        // Works on a copy so the object passed in keeps its values if a field fails partway
        // through the list.
        ClientCheckIn o = ((ClientCheckIn) crudObject).getCopy();
        CRUDStatus<ClientCheckIn> status = new CRUDStatus<ClientCheckIn>( true, o );

        String worked = o.set_computer_checkin( this.getObjectDefinition( elements ) );
        // A blank result from set_computer_checkin means the fields were applied; any message
        // marks the status failed and becomes its message.
        if( !StringUtils.isNotBlank( worked ) ) {
            status = this.checkRequiredFields( status );

            ClientCheckIn check = ClientCheckInHelper.getClientCheckIn();
            if( check != null && check.getID() != o.getID() ) {
                status.setSuccessful( false );
                status.setMessage( "Duplicate name" );
            }
        } else {
            status.setSuccessful( false );
            status.setMessage( worked );
        }

        return status;
    }

    private CRUDStatus<ClientCheckIn> checkRequiredFields( CRUDStatus<ClientCheckIn> status ){
        return status;
    }
}
