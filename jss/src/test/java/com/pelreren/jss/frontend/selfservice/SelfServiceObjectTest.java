package com.pelreren.jss.frontend.selfservice;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.policy.Policy;

import org.junit.Test;

/**
 * What Self Service shows of an item: whether it is in a category, its description rendered from
 * Markdown, and its notification.
 */
public class SelfServiceObjectTest
{
    @Test
    public void categoryDescriptionAndNotification() throws Exception
    {
        Policy policy = new Policy();
        policy.setID(7);
        policy.getCategoryIDs().add(5);
        assertTrue(policy.hasCategory());

        policy.setSelfServiceDescription("Get Firefox");
        policy.getSelfServiceDescriptionMarkdown();
        policy.setSelfServiceDescription("Get Chrome");
        assertTrue(policy.getSelfServiceDescriptionMarkdown(), policy.getSelfServiceDescriptionMarkdown().contains("Chrome"));

        assertSame(policy, policy.getNotification().getSelfServiceObject());
    }
}
