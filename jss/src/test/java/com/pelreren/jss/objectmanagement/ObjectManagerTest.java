package com.pelreren.jss.objectmanagement;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.objects.site.Site;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The object cache that the helpers' bulk lookups go through.
 */
public class ObjectManagerTest
{
    private static final CRUDObjectSelector<Site> ALL = new CRUDObjectSelector<Site>()
    {
        @Override
        public boolean matches(Site object)
        {
            return true;
        }
    };

    private static Site site(String name)
    {
        Site site = new Site();
        site.setID(1);
        site.setName(name);
        return site;
    }

    private static CRUDObjectsRequest<Site> returning(final Site site)
    {
        return new CRUDObjectsRequest<Site>()
        {
            @Override
            public List<Site> requestObjects(List<Site> currentObjects)
            {
                return Arrays.asList(site);
            }
        };
    }

    /** A bulk lookup that reads an object again stores the new copy in place of the cached one. */
    @Test
    public void bulkLookupReplacesTheCachedCopy()
    {
        ObjectManager<Site> cache = new ObjectManager<>(10, null);
        cache.getItems(ALL, returning(site("Old")));
        cache.getItems(ALL, returning(site("New")));
        assertEquals("New", cache.getItem(ALL, null).getName());
        assertEquals(1, cache.getCurrentSize());
    }
}
