/*
 * Has no fields; ignoreUnknown lets any JSON object bind to it with all its properties dropped.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Variables
{
}
