/*
 * Declares an interface with no methods or constants.
 */
package com.pelreren.jss.objects.computermanagementframework;

public interface ComputerManagementFrameworkIncrementer {
}
