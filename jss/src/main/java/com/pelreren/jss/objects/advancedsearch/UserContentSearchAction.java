/*
 * Export target for user content; its constructor still runs SearchAction.init.
 */
package com.pelreren.jss.objects.advancedsearch;

public class UserContentSearchAction extends SearchAction {

    public UserContentSearchAction() {
        ;
    }
}
