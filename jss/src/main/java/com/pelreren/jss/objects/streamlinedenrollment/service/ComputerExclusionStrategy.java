/*
 * Keeps computer prestage profiles to the keys computers use: when Gson writes a ProfileBean with
 * this strategy, four mobile-only fields are dropped, and no class is skipped as a whole.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.ProfileBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Leaves the profile keys that only iOS devices understand out of a profile defined for
 * computers.
 */
public class ComputerExclusionStrategy implements ExclusionStrategy
{
	private static final Set<String> MOBILE_DEVICE_ONLY_FIELDS = new HashSet<String>(Arrays.asList(
			"allow_pairing", "is_supervised", "is_multi_user", "supervising_host_certs"));

	@Override
	public boolean shouldSkipField(FieldAttributes f)
	{
		// A field is skipped only if ProfileBean declares it and its Java name is in the set, so a
		// same-named field on another bean is still written.
		return f.getDeclaringClass() == ProfileBean.class && MOBILE_DEVICE_ONLY_FIELDS.contains(f.getName());
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz)
	{
		return false;
	}
}
