/*
 * Declares patch reporting operations: reading one patch summary and its versions, and running
 * paged searches of active patches and their history within a site. It also covers managing which
 * patches appear on an account's dashboard, checking whether patching is enabled, and recording
 * acceptance of its disclaimer.
 */
package com.pelreren.jss.core.service;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.PagedList;
import com.pelreren.jss.core.objects.patch.ActivePatchHistory;
import com.pelreren.jss.core.objects.patch.ActivePatchSummary;
import com.pelreren.jss.core.objects.patch.PatchVersion;
import com.pelreren.jss.core.objects.patch.SearchActivePatchHistoryParams;
import com.pelreren.jss.core.objects.patch.SearchActivePatchesParams;

import java.util.List;

public interface PatchService {
	ActivePatchSummary getPatch(Account account, final int patchId, final int siteId);
	List<PatchVersion> getPatchVersions(final int patchId, final int siteId);

    PagedList<ActivePatchSummary> searchActivePatches(SearchActivePatchesParams searchParams, final int siteId);

	PagedList<ActivePatchHistory> searchActivePatchHistory(SearchActivePatchHistoryParams searchParams, final int siteId);
	
	List<Integer> getDashboardItems(Account apiAdmin);
	void updatePatchReportDashboardStatus(final int patchId, ActivePatchSummary reportInfo, Account apiAdmin);
	
	boolean isPatchEnabled();
	void acceptDisclaimer(Account apiAdmin);
}
