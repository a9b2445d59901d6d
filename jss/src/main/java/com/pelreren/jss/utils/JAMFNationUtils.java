/*
 * Holds a single shared base URL for a community site.
 */
package com.pelreren.jss.utils;

public class JAMFNationUtils
{
    public static String URL = "https://community.example";
}
