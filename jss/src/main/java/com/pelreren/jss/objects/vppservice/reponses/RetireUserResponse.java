package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Reply of the retireUser service; only its status is read.
 */
public class RetireUserResponse extends VppServiceResponse
{
}
