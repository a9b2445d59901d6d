/*
 * Declares no members, so implementing it adds only the type.
 */
package com.pelreren.jss.objects;

public interface Application
{
}
