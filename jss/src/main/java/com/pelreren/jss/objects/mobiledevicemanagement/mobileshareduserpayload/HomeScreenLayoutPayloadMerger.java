/*
 * Merges home screen layouts into a root layout. It clears the root's pages, then appends every
 * page and dock item from each input layout in the collection's iteration order. Payloads that are
 * not layouts are skipped.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutItem;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutPage;

import java.util.Collection;

public class HomeScreenLayoutPayloadMerger implements MobileUserPayloadMerger {

    @Override
    public HomeScreenLayout mergePayloads(Payload rootPayload, Collection<Payload> payloads) {
        // Throws ClassCastException if the root is not a HomeScreenLayout.
        HomeScreenLayout rootHomeScreenLayout = (HomeScreenLayout) rootPayload;

        // Clearing first keeps the root's earlier pages out of the result, so only the input pages
        // remain.
        rootHomeScreenLayout.clearPages();

        for (Payload payload: payloads) {
            if (payload instanceof HomeScreenLayout) {
                addToRoot(rootHomeScreenLayout, (HomeScreenLayout) payload);
            }
        }

        // Never leave the layout without at least one page
        if (rootHomeScreenLayout.getPages().isEmpty()) {
            // Reached, for example, with an empty collection or with layouts that have no pages.
            rootHomeScreenLayout.addPage(0);
        }

        return rootHomeScreenLayout;
    }

    private void addToRoot(HomeScreenLayout rootHSL, HomeScreenLayout hsl) {
        // Append all pages without trying to fill-in existing spaces
        for (HomeScreenLayoutPage page : hsl.getPages()) {
            rootHSL.appendPage(page);
        }

        // Add the dock items as well
        for (HomeScreenLayoutItem dockItem : hsl.getDock().getItems()) {
            // The dock is never cleared, so the root's existing dock items stay and input items
            // follow them.
            rootHSL.getDock().add(dockItem);
        }
    }

}
