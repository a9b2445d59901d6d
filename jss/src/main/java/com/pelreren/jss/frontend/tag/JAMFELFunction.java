/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelreren.jss.frontend.tag;

public abstract class JAMFELFunction
{
}
