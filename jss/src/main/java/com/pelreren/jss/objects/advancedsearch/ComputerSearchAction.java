/*
 * Declares a computer search action that adds nothing to SearchAction.
 */
package com.pelreren.jss.objects.advancedsearch;

public class ComputerSearchAction extends SearchAction {

}
