/*
 * Maps accounts, sites and account groups from the objects packages into core objects, and maps
 * sites back again, turning each Privilege into its privilege string. The abstract methods declare
 * the mapping rules. The two concrete helpers, toString and toStringMap, do the privilege
 * conversion, and the implementing subclass reuses them for privilege lists and for the per-site
 * privilege map.
 */
package com.pelreren.jss.service.mappers;

import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.AccountGroup;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.site.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public abstract class CoreJssMapper {
    /**
     * Mappers.getMapper resolves CoreJssMapperImpl in this package.
     */
    public static CoreJssMapper INSTANCE = Mappers.getMapper(CoreJssMapper.class);

    @Mappings({
            // The source property multiSiteAdmin feeds the target property isMultiSiteAdmin, which
            // is set through setIsMultiSiteAdmin.
            @Mapping(source = "ID", target = "ID"),
            @Mapping(source = "multiSiteAdmin", target = "isMultiSiteAdmin")
    })
    public abstract Account toAccount(com.pelreren.jss.objects.user.Account account);

    @Mappings({
            @Mapping(source = "ID", target = "ID")
    })
    public abstract Site toSiteCrudObject(com.pelreren.jss.core.objects.Site s);

    @Mappings({
            @Mapping(source = "ID", target = "ID")
    })
    public abstract com.pelreren.jss.core.objects.Site toSite(Site s);

    @Mappings({
            @Mapping(source = "ID", target = "ID")
    })
    abstract AccountGroup toAccountGroup(com.pelreren.jss.objects.user.AccountGroup accountGroup);

    public abstract List<AccountGroup> toAccountGroup(List<com.pelreren.jss.objects.user.AccountGroup> accountGroups);

    /**
     * Throws NullPointerException if the privilege is null.
     */
    String toString(Privilege privilege) {
        return privilege.getPrivilege();
    }

    /**
     * Builds a new HashMap with a fresh list for each site ID key. For example, {1: [p1, p2]}
     * becomes {1: [s1, s2]}, where s1 and s2 are the getPrivilege values. A null map, a null list
     * under a key, or a null Privilege element throws NullPointerException.
     */
    Map<Integer, List<String>> toStringMap(Map<Integer, List<Privilege>> privileges) {
        Map<Integer, List<String>> out = new HashMap<>();
        for (Integer i : privileges.keySet()) {
            List<String> list = new ArrayList<>();
            List<Privilege> privs = privileges.get(i);

            for (Privilege p : privs) {
                list.add(p.getPrivilege());
            }
            out.put(i, list);
        }
        return out;
    }
}
