/*
 * Returns a new connection per call, so producers never share one.
 */
package com.pelreren.jss.objects.vppservice.parallel;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;

public class VppServiceConnGenerator
{
	public VppServiceConnection newConn() { return new VppServiceConnection(); }
}
