/*
 * Carries one scope-calculation cache that dashboard widgets share while computing their data.
 * Each new context starts with its own new cache.
 */
package com.pelreren.jss.frontend.dashboard;

import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeCalculationCache;

public class DashboardContext {
    private final DeployableObjectScopeCalculationCache cache;

    public DashboardContext() {
        this.cache = new DeployableObjectScopeCalculationCache();
    }

    public DeployableObjectScopeCalculationCache getCache() {
        return cache;
    }
}
