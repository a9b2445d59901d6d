/*
 * Loads single sign-on settings from optional custom database tables into one shared static
 * AppleConnect object, then uses that object to check servlet requests by cookie. init() must run
 * before isEnabled() or login() can do anything, because both read the static field it sets, and a
 * failed or empty load leaves that field null, which turns the feature off. login() takes one of
 * three paths: it accepts a matching valid cookie and acts according to the login type, it shows
 * an error page for an invalid cookie, or it redirects to the external login when no cookie
 * matches.
 */
package com.pelreren.jss.objects.appleconnect;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AppleConnectHelper
{

    private static final Logger jamfLog = Logger.getLogger(AppleConnectHelper.class);
    
    /**
     * Shared configuration written by init(). Null means the feature is off, and every caller
     * reads this one public, non-final field.
     */
    public static AppleConnect APPLE_CONNECT = null;
    
    /**
     * Rebuilds the configuration from the database. Because the field is cleared first, a second
     * call reloads everything instead of merging into the previous settings.
     */
    public static void init()
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        // Cleared up front so that a missing table, an empty table or a thrown exception leaves
        // the feature disabled rather than keeping stale settings.
        APPLE_CONNECT = null;
        
        boolean haveTable = false;
        boolean haveCustomMappingsTable = false;
        
        try
        {
            // Lists table names first so that the two optional tables are queried only if they
            // exist. Querying an absent table would raise an error.
            String STATEMENT_SELECT = "SHOW TABLES";
            pstmt = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            rs = DataSource.executeQuery(pstmt);
            while (rs.next())
            {
                // Table names are matched exactly and case-sensitively against the first result
                // column.
                if( rs.getString(1).equals("CUSTOM_TABLE_APPLE_apple_connect")) {
                    jamfLog.info("Found Apple Connect table.");
                    haveTable = true;
                }
                else if( rs.getString(1).equals("CUSTOM_TABLE_APPLE_apple_connect_custom_mappings")) {
                	jamfLog.info("Found Apple Connect custom mappings table.");
                	haveCustomMappingsTable = true;
                }
            }
            
            // Closed here because pstmt and rs are reused for the next query.
            DataSource.closeResultSet(pstmt, rs);
            
            if(haveTable)
            {
                jamfLog.debug("Enabling AppleConnect");
                
                STATEMENT_SELECT = "SELECT * FROM CUSTOM_TABLE_APPLE_apple_connect";
                pstmt = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                rs = DataSource.executeQuery(pstmt);
    
                // Only the first row is read. If the table exists but is empty, APPLE_CONNECT
                // stays null and the feature stays off.
                if(rs.next()) {
                    APPLE_CONNECT = new AppleConnect(rs); 
                }
                
                DataSource.closeResultSet(pstmt, rs);

                // Mappings are applied only on top of a loaded base configuration. A mappings
                // table on its own is ignored.
                if( APPLE_CONNECT != null && haveCustomMappingsTable ) {
                	jamfLog.debug("Enabling AppleConnect custom mappings");
                	STATEMENT_SELECT = "SELECT * FROM CUSTOM_TABLE_APPLE_apple_connect_custom_mappings";
                    pstmt = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
                    rs = DataSource.executeQuery(pstmt);
        
                    // Only the first mappings row is used. Each value is copied straight from its
                    // named column into the matching setter.
                    if(rs.next()) {
                    	APPLE_CONNECT.setMapUsernameTo(rs.getString("map_username_to"));
                    	APPLE_CONNECT.setMapRealNameTo(rs.getString("map_realname_to"));
                    	APPLE_CONNECT.setMapRealNameAppendTo(rs.getString("map_realname_append_to"));
                    	APPLE_CONNECT.setMapEmailAddressTo(rs.getString("map_email_address_to"));
                    	APPLE_CONNECT.setMapUidTo(rs.getString("map_uid_to"));
                    	APPLE_CONNECT.setMapRoomTo(rs.getString("map_room_to"));
                    	APPLE_CONNECT.setMapPhoneNumberTo(rs.getString("map_phone_to"));
                    	APPLE_CONNECT.setMapPositionTo(rs.getString("map_postion_to"));
                    }
                    
                }
            }
            else
            	jamfLog.debug("No AppleConnect");
            
        }
        catch (Exception e)
        {
            // Any exception, including one raised during the mappings step after the object was
            // built, disables the whole feature.
            APPLE_CONNECT = null;
            jamfLog.error(e, e);
        }
        finally
        {
            // The mappings result set is never closed inside the try block, so this is the only
            // place it gets closed.
            DataSource.closeResultSet(pstmt, rs);
        }
    }
    
    /**
     * True only after init() has loaded a configuration row and no exception cleared it.
     */
    public static boolean isEnabled()
    {
        return (APPLE_CONNECT != null);
    }
    
    /**
     * Returns true when this method has already written the response through a page include or a
     * redirect, so the caller should stop. It returns false when the feature is off, when the
     * cookie is valid for a type that only stores the account in the session, or when the type has
     * no handling.
     */
    public static boolean login(HttpServletRequest request, HttpServletResponse response, AccountHelper.UserLoginType userLoginType) throws ServletException, IOException
    {
        boolean handled = false;
		jamfLog.debug("Logging into AppleConnect");
        if(isEnabled())
        {
            boolean hasCookie = false;
            
            // getCookies() returns null when the request carries no cookies, so the loop is
            // guarded.
            if(request.getCookies() != null)
            {
                // The loop does not stop at the first match, so if several cookies share the
                // configured name, each one is verified in turn.
                for(Cookie cookie: request.getCookies())
                {
                    if(cookie.getName().equals(APPLE_CONNECT.getCookieName()))
                    {
                        jamfLog.debug("Verifying "+APPLE_CONNECT.getCookieName()+"...");
                        hasCookie = true;
                        
                        // The empty account is handed to the validation call, and this same object
                        // is what later goes into the session.
                        Account user = new Account();
                        // The client's remote address is checked together with the cookie. The
                        // returned status code decides which branch runs.
                        int resultCode = APPLE_CONNECT.cookieIsValid(cookie, request.getRemoteAddr(), user);
                        
                        if(resultCode == AppleConnect.STATUS_VALID)
                        {
                            switch(userLoginType)
                            {
                                // Enrolling a Mac also grants the account the Computer create and
                                // update privileges before it is stored.
                                case OSXEnrollLogin:
                                    user.addPrivilege(new Privilege(new Computer().getPrivilegeCreate()));
                                    user.addPrivilege(new Privilege(new Computer().getPrivilegeUpdate()));
                                    // The session key is the enum constant's name, for example
                                    // "OSXEnrollLogin".
                                    request.getSession().setAttribute(userLoginType.toString(),user);
                                    break;
                                case iOSEnrollLogin:
                                    request.getSession().setAttribute(userLoginType.toString(),user);
                                    break;
                                // Renders the self-service page directly, so the response is
                                // marked as handled.
                                case OSXSelfService:
                                    request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/index.jsp").include(request, response);
                                    handled = true;
                                    break;
                                // Leaves handled unchanged, so the caller continues with its own
                                // processing.
                                case IOSSelfService:
                                    break;
                                case Enrollment:
                                    request.getSession().setAttribute(userLoginType.toString(), user);
                                    break;
                                // Resets handled to false, even if an earlier matching cookie had
                                // set it.
                                default:
                                    handled = false;
                                    break;
                            }
                        }
                        else
                        {
                            jamfLog.debug(APPLE_CONNECT.getCookieName()+" cookie was not valid.");
                            jamfLog.debug("AppleConnect Status code was:  "+resultCode);
                            // Exposes the status code and its description as request attributes so
                            // the error page can display them.
                            request.setAttribute("aclErrorCode", resultCode);
                            request.setAttribute("aclError", APPLE_CONNECT.getErrorDescription(resultCode));
                            jamfLog.debug("Displaying AppleConnect Error Page.");
                            // The cookie is deleted before the error page is shown. The next
                            // request then has no matching cookie and takes the redirect path
                            // instead of failing the same way again.
                            AppleConnect.deleteCookie(request, response, APPLE_CONNECT.getCookieName());
                            request.getRequestDispatcher("/WEB-INF/ipm/dsAuthFailed.jsp").include(request, response);
                            handled = true;
                        }
                    }
                }
            }
            
            // No matching cookie means the user is sent to the external login, with a return path
            // chosen by login type.
            if(!hasCookie)
            {
                try
                {
                    
                    jamfLog.debug("Forwarding to AppleConnect login...");
                    
                    // Any login type not listed below gets no redirect, and handled stays false.
                    switch(userLoginType)
                    {
                        case OSXEnrollLogin:
                        case iOSEnrollLogin:
                        case Enrollment:
                            // All three enrollment types share the same "/enroll/" return path.
                            response.sendRedirect(APPLE_CONNECT.getLoginURL("/enroll/"));
                            handled = true;
                            break;
                        case OSXSelfService:
                            response.sendRedirect(APPLE_CONNECT.getLoginURL("/selfservice2/index.html"));
                            handled = true;
                            break;
                        case IOSSelfService:
                            response.sendRedirect(APPLE_CONNECT.getLoginURL("/mdss/catalog.html"));
                            handled = true;
                            break;
                    }
                }
                catch(Exception e)
                {
                    //Exception. maybe handle this somewhere else
                }
            }
        }
        return handled;
    }
    
}
