/*
 * Contract for an action whose effect can be undone: revert reverses what execute did.
 */
package com.pelreren.jss.objects.system.sso.command;

public interface ReversibleCommand
{
    void execute();
    void revert();
}
