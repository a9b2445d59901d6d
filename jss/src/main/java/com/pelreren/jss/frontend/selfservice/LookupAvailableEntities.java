package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.utils.HTMLEncoding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class LookupAvailableEntities {
    private static Logger jamfLog = Logger.getLogger(LookupAvailableEntities.class);

    /**
     * Will return the entities that are in scope for the request, grouped by category.
     *
     * @param ssr the self service request holding the target
     * @return the self service entities that can be accessed, by category.
     */
    public static Map<Category, List<? extends SelfServiceObject>> lookupCategoryEntities(SelfServiceRequest ssr) {
        jamfLog.debug("Getting Categories...");
        List<Category> categories = new ArrayList<Category>(CategoryHelper.getCategories());

        jamfLog.debug("Getting Entities for this computer/user...");
        // Names are HTML-encoded on copies before grouping, so the cached objects keep their raw
        // names.
        List<? extends SelfServiceObject> entities = encodeEntities(lookupInScopeEntities(ssr));

        Map<Category, List<? extends SelfServiceObject>> entitiesByCategory = new HashMap<Category, List<? extends SelfServiceObject>>();

        for (Category cat : categories) {
            jamfLog.debug("Adding entities to Category :" + cat.getName());
            List<SelfServiceObject> entitiesForCategory = new ArrayList<SelfServiceObject>();

            for (SelfServiceObject o : entities) {
                if (o.isAssociatedWithCategory(cat)) {
                    entitiesForCategory.add(o);
                }
            }

            // Categories with no matching entities are left out of the map.
            if (!entitiesForCategory.isEmpty()) {
                jamfLog.debug("---Adding Category " + cat.getName() + "---");
                entitiesByCategory.put(cat, entitiesForCategory);
            }
        }

        // add fake category featured category
        List<SelfServiceObject> featuredOnMainPage = new ArrayList<SelfServiceObject>();
        for (SelfServiceObject o : entities) {
            if (o.isFeatureOnMainPage()) {
                featuredOnMainPage.add(o);
            }
        }
        if (!featuredOnMainPage.isEmpty()) {
            // Featured items are listed again under a separate category key, so one item can show
            // up twice.
            entitiesByCategory.put(Category.FEATURED_CATEGORY, featuredOnMainPage);
        }

        return entitiesByCategory;
    }

    public static List<? extends SelfServiceObject> encodeEntities(List<? extends SelfServiceObject> entities) {
        // get encoded version of each entity to avoid HTML impact
        List<SelfServiceObject> encodedEntities = new ArrayList<SelfServiceObject>();
        for (SelfServiceObject sso : entities) {
            SelfServiceObject newSSO = (SelfServiceObject) sso.getCopy();
            newSSO.setName(HTMLEncoding.encodeForWebView(newSSO.getName()));
            encodedEntities.add(newSSO);
        }
        return encodedEntities;
    }

    /**
     * Will return the entities that are in scope for the request. <br/>
     * <br/>
     * <b>NOTE:</b> This will return all entities for the target and not just for one category. <br/>
     *
     * @param ssr the self service request holding the target with which to lookup entities.
     * @return the self service entities that can be accessed by the target.
     */
    public static List<? extends SelfServiceObject> lookupInScopeEntities(SelfServiceRequest ssr) {
        List<SelfServiceObject> entities = new ArrayList<SelfServiceObject>();
        try {

            //get all Policies that can be lumped into a category
            List<Policy> policies = PolicyHelper.filterPolicies(
                    PolicyHelper.getSelfServicePolicies(),
                    ssr.getTarget().getComputer(),
                    "",
                    ssr.getTarget().getUser().getUsername(),
                    ssr.getDay(),
                    ssr.getClientHour(),
                    ssr.getClientMinute(),
                    ssr.getNetworkType(),
                    true);

            List<EBook> books = EBookHelper.getSelfServiceEBooks();
            List<OSXConfigurationProfile> profiles = OSXConfigurationProfileHelper.getSelfServiceProfiles();
            List<MacApp> apps = MacAppHelper.getMacAppsByDepoymentMethod(SelfServiceObject.DeploymentOptions.SELFSERVICE);

            SoftwareTitleHelper.getInstance().getBaseSoftwareTitles();

            //get normal Deployable Objects
            entities.addAll(books);
            entities.addAll(apps);

            // Configuration profiles are included only for MDM-capable computers.
            if (ssr.getTarget().getComputer().isMDMCapable())
                entities.addAll(profiles);


            entities = DeployableObject.getInScope(ssr.getTarget(), entities, true);

            //append policies to self service list
            entities.addAll(policies);
        } catch (NamingException e) {
            jamfLog.error("Unable to lookup Self Service objects. Message: " + e.getMessage());

            // On lookup failure an empty list is returned, never null, and partial results are
            // dropped.
            entities = new ArrayList<SelfServiceObject>();
        }

        return entities;
    }

}//end public class LookupAvailableEntities
