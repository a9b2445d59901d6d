/*
 * Sort directions, ascending or descending, with no other values or behaviour.
 */
package com.pelreren.jss.core.objects.search;

public enum Direction {
	ASC, DESC
}
