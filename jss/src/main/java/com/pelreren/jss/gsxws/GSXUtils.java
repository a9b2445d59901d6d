package com.pelreren.jss.gsxws;

import com.pelreren.jss.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class GSXUtils
{
    
    /**
     * SimpleDateFormat is not thread safe, so these shared static instances are used while
     * holding a lock on the instance.
     */
    static final DateFormat dateFormat = new SimpleDateFormat( "MM/dd/yy" );
    static final DateFormat displayDateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * Returns null when the input is null or doesn't match MM/dd/yy; every parse error is dropped.
     */
    public static Date appleGSXDateFormat( String appleDate )
    {
        Date returnDate = null;
        try
        {
            synchronized ( dateFormat )
            {
                returnDate = dateFormat.parse( appleDate );
            }
        } catch ( Exception e ){};
        return returnDate;
    }

    //returns a date string we can display safely in JSS
    public static String appleGSXDisplayDateString( Date d )
    {
        if( d == null )
        {
            return "";
        }
        else
        {
            synchronized ( displayDateFormat )
            {
                return displayDateFormat.format( d );
            }
        }
    }

     //returns a date string we can display in JSS using the given JSS formatter
    public static String appleGSXDisplayDateString( Date d, DateUtils.DateFormatterWrapper jssFormat )
    {
        if( d == null )
        {
            return "";
        }
        else
        {
            return jssFormat.formatDate( d );
        }
    }

    /*
     * Returns true if the string is not blank and is not "null"  Apple returns the literal string null
     */
    public static boolean isNotBlankOrNull( String s )
    {
        return StringUtils.isNotBlank(s) && !"null".equals(s);
    }
    
    /*
     * Returns true if the string is null, blank or is "null"  Apple returns the literal string null
     */
    public static boolean isBlankOrNull( String s )
    {
        return !StringUtils.isNotBlank(s) || "null".equals(s);
    }
    
    /*
    * Returns an empty string if the string is blank or "null" else return the string.  Apple returns the literal string null
    */
    public static String getBlankOrNull( String s )
    {
        return (isNotBlankOrNull( s ) ? s : "");
    }
    
    
    //Apple GSX service may return a string rather than an empty object - checks for that (i.e. "1970-01-01")
    public static String jamfDateString( String d )
    {    
        return ("1970-01-01".equals( d ) ? "" : d);
    }
    /**
     * Equal dates return d2. If both are null, null is returned.
     */
    public static Date getLatestDate( Date d1, Date d2 )
    {
        //returns the later date if both are not null, otherwise whichever is not null
        Date returnDate;
        if ( d1 != null && d2 != null )
        {
            if ( d1.after( d2 ) )
            {
                returnDate = d1;
            } else
            {
                returnDate = d2;
            }
        }
        else
        {
            if ( d1 != null )
            {
                returnDate = d1;
            } else
            {
                returnDate = d2;
            }
        }
        return returnDate;
    }
    
}
