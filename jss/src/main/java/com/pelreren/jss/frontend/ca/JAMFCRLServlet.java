/*
 * Serves the stored certificate revocation list over HTTP GET. It first asks CRLUtility to update
 * the list if needed, then reads the bytes from the certificate_authority_revocation_list table
 * and writes them unchanged to the response. Database and write failures are logged instead of
 * thrown, so a missing or unreadable list gives a response with no body.
 */
package com.pelreren.jss.frontend.ca;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.security.certificateauthority.CRLUtility;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class JAMFCRLServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static Logger jamfLog = Logger.getLogger( JAMFCRLServlet.class );

    public JAMFCRLServlet() {
        super();
    }

    public void doGet( HttpServletRequest request, HttpServletResponse response ) {
        CRLUtility.updateIfNeeded();

        byte[] bytes = getCRLBytes();
        ServletOutputStream sos = null;

        try {
            sos = response.getOutputStream();
            // Null when the table has no row or the query failed. In that case nothing is written,
            // though the stream is still opened and closed.
            if( bytes != null ) {
                sos.write( bytes );
            }
        }
        catch( IOException e ) {
            String simpleName = e.getClass().getSimpleName();
            // The exception is matched by simple class name. A client disconnect logs only its
            // cause's message, while any other I/O failure logs the full exception.
            if( simpleName.equals( "ClientAbortException" ) ) {
                jamfLog.error( "Client aborted the connection to receive the CRL bytes [" + e.getCause().getMessage() + "]." );
            }
            else {
                jamfLog.error( "CRL", e );
            }
        }
        finally {
            IOUtils.closeQuietly( sos );
        }
    }

    private static byte[] getCRLBytes() {
        String sql = "SELECT crl_blob FROM certificate_authority_revocation_list";
        byte[] crlBytes = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery( sql );
            rs = DataSource.executeQuery( ps );
            // Only the first row is read, and the query has no ordering.
            if( rs.next() ) {
                crlBytes = rs.getBytes( "crl_blob" );
            }
        }
        catch( Exception e ) {
            jamfLog.error( "CRL", e );
        }
        finally {
            // Runs on success and on failure, so the statement and result set are released even
            // when the read throws.
            DataSource.closeResultSet( ps, rs );
        }
        return crlBytes;
    }
}
