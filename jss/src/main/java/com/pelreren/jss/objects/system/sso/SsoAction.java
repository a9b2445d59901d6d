/*
 * Single-step SSO response that the filter runs instead of continuing the chain.
 */
package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.ServletException;

public interface SsoAction
{
    void execute() throws IOException, ServletException;
}
