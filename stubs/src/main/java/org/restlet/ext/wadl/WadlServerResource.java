/*
 * Stand-in for org.restlet.ext.wadl.WadlServerResource, which no registry serves for Restlet 2.5.
 * It adds nothing to org.restlet.resource.ServerResource: the project's resources only use the
 * members of ServerResource. The WADL self-description is not offered.
 */
package org.restlet.ext.wadl;

import org.restlet.resource.ServerResource;

/**
 * Unlike Restlet's class, this stub offers no WADL description of the resource.
 */
public class WadlServerResource extends ServerResource {
}
