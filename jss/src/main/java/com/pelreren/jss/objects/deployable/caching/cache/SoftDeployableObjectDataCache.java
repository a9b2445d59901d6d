/*
 * Stores each fetched value through a soft reference, so the collector may reclaim it under memory
 * pressure; all fetch and expiry logic stays in the base cache.
 */
package com.pelreren.jss.objects.deployable.caching.cache;

import com.pelreren.jss.objects.deployable.caching.DeployableObjectDataCache;
import com.pelreren.jss.utils.ObjectUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class SoftDeployableObjectDataCache<T> extends DeployableObjectDataCache<T> {
	public SoftDeployableObjectDataCache(ObjectUtils.ResultCallback<T> callback) {
		super(callback);
	}

	@Override
	public Reference<T> newReference(T referent) {
		return new SoftReference<T>(referent);
	}
}
