/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.pelreren.jss.objects.selfservice;

public class NotificationHelper {

}
