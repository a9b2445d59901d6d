/*
 * Serves sites over the API: looks one up by name or numeric ID, writes the list or a single site
 * as XML pairs holding only id and name, and turns incoming XML into pairs for create and update.
 * Create and update fill a Site from the parsed pairs, then check for a blank name and for a name
 * already taken, reporting problems through the returned status.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.user.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteResource extends APIResource<Site> {

	public SiteResource() {
		super( new Site(), new SiteHelper() );
	}

	@Override
	protected Site getObject( Map<String, Object> uriVariables ) {
		Site o = null;
		String name = (String) uriVariables.get( "name" );
		String id = (String) uriVariables.get( "id" );
		
		// A non-blank name wins over the id; the id is used only when it is all digits, so "-1" or
		// "abc" return null.
		if( StringUtils.isNotBlank( name ) ) {
			try {
				name = URLDecoder.decode( name, "UTF-8" ).trim();
			}
			catch( UnsupportedEncodingException uee ) {}
			o = SiteHelper.getSiteByName( name );
		}
		else if( StringUtils.isNotBlank( id ) && StringUtils.isNumeric( id ) ) {
			o = SiteHelper.getSiteByID( id );
		}
		return o;
	}

	@Override
	protected List<XMLObjectPair> mapObjectsToXMLList( Map<String, Object> uriVariables  ) {
		List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
		
		try {
			List<Site> results = SiteHelper.getSites();
			
			/* special case for Site Access: always only themselves */
			if( Account.SITE_ACCESS == user.getAccessLevel() ) {
				results = new ArrayList<Site>();
				results.add( SiteHelper.getSiteByID( user.getCurrentSiteID() ) );
			}
			
			// The first pair holds the list itself, naming its root element, the same pattern
			// mapObjectToXML uses for "site".
			objectListXML.add( new XMLObjectPair( "sites", objectListXML ));
			objectListXML.add( new XMLObjectPair( "size", results.size() ));
			
			for( Site o : results ) {
				List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
				objectListXML.add( new XMLObjectPair( "site", objectXML ) );
			
				objectXML.add( new XMLObjectPair( "id", o.getID() ) );
				objectXML.add( new XMLObjectPair( "name", o.getName() ) );
			}
		}
		catch (Exception e) {
			// Any failure is only logged; the pairs built so far are still returned.
			jamfLog.debug( "Exception in sites mapXMLObjectsToList"+e, e );
		}

		return objectListXML;
		
	}

	@Override
	protected List<XMLObjectPair> mapObjectToXML( Map<String, Object> uriVariables ) {
		Site o = crudObject;
		List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
		objectXML.add( new XMLObjectPair( "site", objectXML ) );
	
		/* only id and name are written */
		objectXML.add( new XMLObjectPair( "id", o.getID() ) );
		objectXML.add( new XMLObjectPair( "name", o.getName() ) );
		
		return objectXML;
	}
	
	@Override
	protected List<XMLObjectPair> mapXMLToObject( Element root ) {
		List<XMLObjectPair> elements = this.parse_site( root.getChildNodes() );
		return elements;
	}

	protected List<XMLObjectPair> parse_site( NodeList nl ) {
		List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
		
		Node n;
		String nodeName;
		
		// Text nodes between elements are skipped and an element with two or more children is
		// dropped, so only flat fields survive, e.g. <name> Main </name> gives (name, Main).
		for( int i = 0; i < nl.getLength(); i++ ) {
			n = nl.item( i );
			NodeList x1 = n.getChildNodes();
			nodeName = n.getNodeName();
			if( !"#text".equals( nodeName ) ) {
				// empty elements become empty values, single-child elements their trimmed text
				if( x1.getLength() == 0 ) {
					arguments.add( new XMLObjectPair( nodeName, "" ) );

				} else if( x1.getLength() == 1 ) {
					arguments.add( new XMLObjectPair( nodeName, n.getFirstChild().getTextContent().trim() ) );

				}
			}
		}
		return arguments;
	}
	
	@Override
	protected CRUDStatus<Site> createObject( List<XMLObjectPair> elements ) {
		Site site = new Site();
		CRUDStatus<Site> status = new CRUDStatus<Site>(true, site);
		// set_site returns a blank string on success or an error message otherwise.
		String worked = site.set_site( super.getObjectDefinition( elements ) );
		if( StringUtils.isBlank( worked ) ) {
			status = this.checkRequiredFields( status );
			
			// This runs after the required-field check, so a duplicate message replaces a
			// missing-name message.
			Site check = SiteHelper.getSiteByName( site.getName() );
			if( check != null ) {
				status.setSuccessful( false );
				status.setMessage( "Duplicate name" );
			}		
		}
		else {
			status.setSuccessful( false );
			status.setMessage( worked );
		}
		
		return status;
	}
	
	@Override
	protected CRUDStatus<Site> updateObject( Site crudObject, List<XMLObjectPair> elements )  {
		// Works on a copy so the stored crudObject is left untouched when validation fails.
		Site site = crudObject.getCopy();
		CRUDStatus<Site> status = new CRUDStatus<Site>(true, site);
			
		String worked = site.set_site( super.getObjectDefinition( elements ) );
		if( StringUtils.isBlank( worked ) ) {
			status = this.checkRequiredFields( status );
			
			Site check = SiteHelper.getSiteByName( site.getName() );
			// A match with the same ID is the site keeping its own name and is not a duplicate.
			if( check != null && check.getID() != site.getID() ) {
				status.setSuccessful( false );
				status.setMessage( "Duplicate name" );
			}
		}
		else {
			status.setSuccessful( false );
			status.setMessage( worked );
		}
		
		return status;
	}
	
	private CRUDStatus<Site> checkRequiredFields( CRUDStatus<Site> status ) {
		Site site = status.getCrudObject();
		
		if( StringUtils.isBlank( site.getName() ) ) {
			status.setSuccessful( false );
			status.setMessage( "Site name is required" );
		}
		
		return status;
	}
}
