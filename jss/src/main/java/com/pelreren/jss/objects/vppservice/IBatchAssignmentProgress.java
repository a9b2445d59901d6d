/*
 * Callback interface that receives the serials assigned in each completed batch.
 */
package com.pelreren.jss.objects.vppservice;

import java.util.List;

public interface IBatchAssignmentProgress
{
	void batchAssigned(List<String> assignedSerials);
}
