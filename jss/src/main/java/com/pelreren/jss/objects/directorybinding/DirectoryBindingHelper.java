/*
 * Maps directory binding objects to and from their persisted entities and runs create, read,
 * update and delete for them as a CRUDHelper. A write first turns the binding into a base
 * DirectoryBindingEntity through a transformer. It then builds a subtype entity with one of the
 * make helpers, which copy the shared fields with fillOutStandardEntity, and saves it through that
 * subtype's repository. Every read goes through the base repository and transformBinding, which
 * picks the entity-to-object transformer from the stored type code. Deleting first clears
 * link-table rows with direct SQL, refreshing policies or configurations when links were removed,
 * and only then deletes the binding itself.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.dal.entity.ADmitMacEntity;
import com.pelreren.jss.dal.entity.ActiveDirectoryEntity;
import com.pelreren.jss.dal.entity.CentrifyEntity;
import com.pelreren.jss.dal.entity.DirectoryBindingEntity;
import com.pelreren.jss.dal.entity.LikewiseEntity;
import com.pelreren.jss.dal.entity.OpenDirectoryEntity;
import com.pelreren.jss.dal.repository.DirectoryBindingRepository;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.directorybinding.transformers.ADmitMacEntityToADmitMacTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.ActiveDirectoryEntityToActiveDirectoryTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.CentrifyEntityToCentrifyTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.DirectoryBindingEntityToDirectoryBindingTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.DirectoryBindingToDirectoryBindingEntityTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.LikewiseEntityToLikewiseTransformer;
import com.pelreren.jss.objects.directorybinding.transformers.OpenDirectoryEntityToOpenDirectoryTransformer;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryBindingHelper extends CRUDHelper<DirectoryBinding> {
    private static Logger jamfLog = Logger.getLogger(DirectoryBindingHelper.class);

    /**
     * Only this base repository is used for lookups, listing, deletion and the frequency metric;
     * the five typed repositories below are used only to save their own entity subclass.
     */
    @Autowired
    private DirectoryBindingRepository<DirectoryBindingEntity> directoryBindingRepository;
    @Autowired
    private DirectoryBindingRepository<ActiveDirectoryEntity> activeDirectoryRepository;
    @Autowired
    private DirectoryBindingRepository<OpenDirectoryEntity> openDirectoryRepository;
    @Autowired
    private DirectoryBindingRepository<ADmitMacEntity> ADmitMacRepository;
    @Autowired
    private DirectoryBindingRepository<CentrifyEntity> centrifyRepository;
    @Autowired
    private DirectoryBindingRepository<LikewiseEntity> likewiseRepository;

    /**
     * The entity-to-object transformers are chosen by type code in transformBinding, while the
     * single object-to-entity transformer builds the base entity that both create and update start
     * from.
     */
    @Autowired
    private DirectoryBindingEntityToDirectoryBindingTransformer directoryBindingEntityToDirectoryBindingTransformer;
    @Autowired
    private DirectoryBindingToDirectoryBindingEntityTransformer directoryBindingToDirectoryBindingEntityTransformer;
    @Autowired
    private ActiveDirectoryEntityToActiveDirectoryTransformer activeDirectoryEntityToActiveDirectoryTransformer;
    @Autowired
    private OpenDirectoryEntityToOpenDirectoryTransformer openDirectoryEntityToOpenDirectoryTransformer;
    @Autowired
    private ADmitMacEntityToADmitMacTransformer ADmitMacEntityToADmitMacTransformer;
    @Autowired
    private CentrifyEntityToCentrifyTransformer centrifyEntityToCentrifyTransformer;
    @Autowired
    private LikewiseEntityToLikewiseTransformer likewiseEntityToLikewiseTransformer;

    public DirectoryBindingHelper() {
        super(new DirectoryBinding());
    }

    /**
     * Dispatches on the type code from getType(), not on the runtime class as update does, so each
     * cast needs db to be the class matching its code. The id is read from the saved entity object
     * and written back onto db so the caller sees it. It always returns true; failures surface
     * only as exceptions.
     */
    @Override
    protected boolean create(DirectoryBinding db) {
        Integer id;
        DirectoryBindingEntity entity = directoryBindingToDirectoryBindingEntityTransformer.apply(db);

        // Type codes: 1 Active Directory, 2 Open Directory, 3 ADmitMac, 4 Centrify, 5 Likewise
        switch (db.getType()) {
            case DirectoryBinding.TYPE_BUILT_IN_AD: {
                ActiveDirectory ad = (ActiveDirectory) db;
                ActiveDirectoryEntity activeDirectoryEntity = makeActiveDirectoryEntity(entity, ad);
                activeDirectoryRepository.save(activeDirectoryEntity);
                id = activeDirectoryEntity.getId();
                db.setID(id);
                break;
            }
            case DirectoryBinding.TYPE_BUILT_IN_OD: {
                OpenDirectory od = (OpenDirectory) db;
                OpenDirectoryEntity openDirectoryEntity = makeOpenDirectoryEntity(entity, od);
                openDirectoryRepository.save(openDirectoryEntity);
                id = openDirectoryEntity.getId();
                db.setID(id);
                break;
            }
            case DirectoryBinding.TYPE_ADMIT_MAC: {
                ADmitMac am = (ADmitMac) db;
                ADmitMacEntity admitMacEntity = makeADmitMacEntity(entity, am);
                ADmitMacRepository.save(admitMacEntity);
                id = admitMacEntity.getId();
                db.setID(id);
                break;
            }
            case DirectoryBinding.TYPE_CENTRIFY: {
                Centrify c = (Centrify) db;
                CentrifyEntity centrifyEntity = makeCentrifyEntity(entity, c);
                centrifyRepository.save(centrifyEntity);
                id = centrifyEntity.getId();
                db.setID(id);
                break;
            }
            // The TYPE_LIKEWISE branch needs no cast because makeLikewiseEntity takes only the
            // shared fields from the base entity.
            case DirectoryBinding.TYPE_LIKEWISE: {
                LikewiseEntity likewiseEntity = makeLikewiseEntity(entity);
                likewiseRepository.save(likewiseEntity);
                id = likewiseEntity.getId();
                db.setID(id);
                break;
            }
            // Any code not matching the five constants stores only the base entity through the
            // base repository.
            default:
                directoryBindingRepository.save(entity);
                id = entity.getId();
                db.setID(id);
        }
        return true;
    }

    /**
     * A missing row hands transformBinding a null entity, which it treats as type 0 and sends to
     * the default transformer.
     */
    @Override
    protected DirectoryBinding read(int id) {
        return transformBinding(directoryBindingRepository.findOne(id));
    }

    /**
     * Chooses the subtype by instanceof rather than by type code. The id comes from the base
     * entity built by the transformer and is set on the new subtype entity explicitly, because the
     * make helpers copy only shared fields and never the id. Always returns true.
     */
    @Override
    protected boolean update(DirectoryBinding db) {
        DirectoryBindingEntity entity = directoryBindingToDirectoryBindingEntityTransformer.apply(db);
        Integer id = entity.getId();

        if (db instanceof ActiveDirectory) {
            ActiveDirectory casted = (ActiveDirectory) db;
            ActiveDirectoryEntity castedEntity = makeActiveDirectoryEntity(entity, casted);
            castedEntity.setId(id);
            activeDirectoryRepository.save(castedEntity);

        } else if (db instanceof OpenDirectory) {
            OpenDirectory casted = (OpenDirectory) db;
            OpenDirectoryEntity castedEntity = makeOpenDirectoryEntity(entity, casted);
            castedEntity.setId(id);
            openDirectoryRepository.save(castedEntity);

        } else if (db instanceof ADmitMac) {
            ADmitMac casted = (ADmitMac) db;
            ADmitMacEntity castedEntity = makeADmitMacEntity(entity, casted);
            castedEntity.setId(id);
            ADmitMacRepository.save(castedEntity);

        } else if (db instanceof Centrify) {
            Centrify casted = (Centrify) db;
            CentrifyEntity castedEntity = makeCentrifyEntity(entity, casted);
            castedEntity.setId(id);
            centrifyRepository.save(castedEntity);

        } else if (db instanceof Likewise) {
            LikewiseEntity castedEntity = makeLikewiseEntity(entity);
            castedEntity.setId(id);
            likewiseRepository.save(castedEntity);
        } else {
            directoryBindingRepository.save(entity);
        }
        return true;
    }

    /**
     * Removes rows that refer to the binding from four link tables, one statement each, before
     * deleting the binding row itself. Any failure logs, returns false and stops at once: link
     * rows already deleted stay deleted, and the binding row is kept. When objectId is zero or
     * negative the link tables are skipped and only the repository delete runs.
     */
    @Override
    protected boolean delete(DirectoryBinding object) {
        int objectId = object.getID();
        PreparedStatement ps = null;

        if (objectId > 0) {
            int results;
            try {
                String STATEMENT_DELETE = "DELETE FROM policy_directory_bindings WHERE directory_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, objectId);
                results = DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                // Closing in finally releases the statement whether execute succeeded or threw; a
                // return in the catch still runs this first.
                DataSource.closeStatement(ps);
            }

            // If there were any policies with this binding, refresh policies
            if (results > 0) {
                new PolicyHelper().refresh();
            }

            // Resetting ps means that if the next prepare throws, finally closes null rather than
            // the statement already closed above.
            ps = null;
            try {
                String STATEMENT_DELETE = "DELETE FROM configuration_memberships WHERE directory_binding_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, objectId);
                results = DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            // Configurations are refreshed only when at least one membership row was removed; for
            // example, results of 2 trigger one refresh and 0 triggers none.
            if (results > 0) {
                new ConfigurationHelper().refresh();
            }

            ps = null;
            try {
                String STATEMENT_DELETE = "DELETE FROM autorun_additions WHERE directory_binding_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, objectId);
                // The row count is not read here, so removing autorun rows triggers no refresh.
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }

            ps = null;
            try {
                String STATEMENT_DELETE = "DELETE FROM autorun_exceptions WHERE directory_binding_id=?";
                ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
                ps.setInt(1, objectId);
                DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error(e, e);
                return false;
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // Reached on every path that did not return false, including ids of zero or less.
        directoryBindingRepository.delete(objectId);
        return true;
    }

    /**
     * Loads every stored binding through the base repository, each converted by its own type code,
     * in the order findAll yields them.
     */
    public List<DirectoryBinding> getDirectoryBindings() {
        List<DirectoryBinding> result = new ArrayList<>();
        for (DirectoryBindingEntity entity : directoryBindingRepository.findAll()) {
            result.add(transformBinding(entity));
        }
        return result;
    }

    /**
     * Looks up each id one at a time, so the result keeps the order and duplicates of ids. A -1
     * entry yields a null element, and a null Integer throws NullPointerException at intValue.
     */
    public List<DirectoryBinding> getDirectoryBindingsByID(Collection<Integer> ids) {
        List<DirectoryBinding> result = new ArrayList<>();
        for (Integer id : ids) {
            result.add(getDirectoryBindingByID(id.intValue()));
        }
        return result;
    }

    /**
     * -1 is the sentinel for no binding and returns null without a query; any other id, even one
     * with no row, goes to the repository and transformBinding.
     */
    public DirectoryBinding getDirectoryBindingByID(int id) {
        if (id == -1) {
            return null;
        }
        DirectoryBindingEntity entity = directoryBindingRepository.findOne(id);
        return transformBinding(entity);
    }

    /**
     * Text that is not an integer, such as "abc" or null, leaves id at -1 and so returns null,
     * while "12" looks up id 12.
     */
    public DirectoryBinding getDirectoryBindingByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // failed to parse int. Invalid binding id
        }
        return getDirectoryBindingByID(id);
    }

    public DirectoryBinding getDirectoryBindingByName(String name) {
        // The stored type code picks the transformer, as in getDirectoryBindingByID, so the
        // subtype fields of a named binding are mapped.
        return transformBinding(directoryBindingRepository.findTop1ByName(name));
    }

    /**
     * Turns each aggregate row into a FreqWrapper labelled with the simple class name
     * DirectoryBinding. Column 0 becomes the subtype label and column 1 the count, parsed from its
     * string form so that any numeric type works: a row of ["x", 3L] gives
     * FreqWrapper("DirectoryBinding", "x", 3). A count beyond int range throws
     * NumberFormatException.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        String mainType = DirectoryBinding.class.getSimpleName();
        List<FreqWrapper> freqWrappers = new ArrayList<>();
        List<Object[]> frequency = directoryBindingRepository.findFrequencyDistributionMetrics();
        for (Object[] objects : frequency) {
            String subType = objects[0].toString();
            int count = Integer.parseInt(objects[1].toString());
            FreqWrapper freqWrapper = new FreqWrapper(mainType, subType, count);
            freqWrappers.add(freqWrapper);
        }
        return freqWrappers;
    }

    /**
     * A null entity keeps type 0 and is passed as null to the default transformer. The casts need
     * the repository to return the entity subclass matching the stored code; otherwise a
     * ClassCastException is thrown.
     */
    private DirectoryBinding transformBinding(DirectoryBindingEntity entity) {
        int type = 0;
        if (entity != null) {
            type = entity.getType();
        }
        switch (type) {
            case DirectoryBinding.TYPE_BUILT_IN_AD:
                return activeDirectoryEntityToActiveDirectoryTransformer.apply((ActiveDirectoryEntity) entity);
            case DirectoryBinding.TYPE_BUILT_IN_OD:
                return openDirectoryEntityToOpenDirectoryTransformer.apply((OpenDirectoryEntity) entity);
            case DirectoryBinding.TYPE_ADMIT_MAC:
                return ADmitMacEntityToADmitMacTransformer.apply((ADmitMacEntity) entity);
            case DirectoryBinding.TYPE_CENTRIFY:
                return centrifyEntityToCentrifyTransformer.apply((CentrifyEntity) entity);
            case DirectoryBinding.TYPE_LIKEWISE:
                return likewiseEntityToLikewiseTransformer.apply((LikewiseEntity) entity);
            default:
                return directoryBindingEntityToDirectoryBindingTransformer.apply(entity);
        }
    }

    /**
     * Builds a fresh subtype entity: it sets the type code, copies the shared fields from the base
     * entity, then copies the subtype settings from the binding object. The id is not copied, so
     * callers that need it, like update, set it themselves.
     */
    private ActiveDirectoryEntity makeActiveDirectoryEntity(DirectoryBindingEntity entity, ActiveDirectory ad) {
        ActiveDirectoryEntity activeDirectoryEntity = new ActiveDirectoryEntity();
        activeDirectoryEntity.setType(DirectoryBinding.TYPE_BUILT_IN_AD);
        fillOutStandardEntity(entity, activeDirectoryEntity);
        activeDirectoryEntity.setForest(ad.getForest());
        activeDirectoryEntity.setCacheLastUser(ad.isCacheLastUser());
        activeDirectoryEntity.setRequireConfirmation(ad.isRequireConfirmation());
        activeDirectoryEntity.setLocalHome(ad.isLocalHome());
        activeDirectoryEntity.setUseUncPath(ad.isUseUNCPath());
        activeDirectoryEntity.setMountStyle(ad.getMountStyle());
        activeDirectoryEntity.setDefaultShell(ad.getDefaultShell());
        activeDirectoryEntity.setUid(ad.getMapUIDtoAttribute());
        activeDirectoryEntity.setUserGid(ad.getMapUserGIDtoAttribute());
        activeDirectoryEntity.setGid(ad.getMapGroupGIDtoAttribute());
        activeDirectoryEntity.setMultipleDomains(ad.isMultipleDomains());
        activeDirectoryEntity.setPreferredDomain(ad.getPreferredDomainServer());
        activeDirectoryEntity.setAdminGroups(ad.getAdminGroups());
        return activeDirectoryEntity;
    }

    private OpenDirectoryEntity makeOpenDirectoryEntity(DirectoryBindingEntity entity, OpenDirectory od) {
        OpenDirectoryEntity openDirectoryEntity = new OpenDirectoryEntity();
        openDirectoryEntity.setType(DirectoryBinding.TYPE_BUILT_IN_OD);
        fillOutStandardEntity(entity, openDirectoryEntity);
        openDirectoryEntity.setEncryptUsingSsl(od.isEncryptUsingSSL());
        openDirectoryEntity.setPerformSecureBind(od.isPerformSecureBind());
        openDirectoryEntity.setUseForAuthentication(od.isUseForAuthentication());
        openDirectoryEntity.setUseForContacts(od.isUseForContacts());
        return openDirectoryEntity;
    }

    private ADmitMacEntity makeADmitMacEntity(DirectoryBindingEntity entity, ADmitMac am) {
        ADmitMacEntity admitMacEntity = new ADmitMacEntity();
        admitMacEntity.setType(DirectoryBinding.TYPE_ADMIT_MAC);
        fillOutStandardEntity(entity, admitMacEntity);
        admitMacEntity.setRequireConfirmation(am.isRequireConfirmation());
        // localHome on this entity takes the home directory type value, whereas the
        // ActiveDirectory entity takes isLocalHome.
        admitMacEntity.setLocalHome(am.getHomeDirectoryType());
        admitMacEntity.setMountStyle(am.getMountStyle());
        admitMacEntity.setDefaultShell(am.getDefaultShell());
        admitMacEntity.setMountNetworkHome(am.isMountNetworkHome());
        admitMacEntity.setPlaceHomeFolders(am.getPlaceHomeFolders());
        admitMacEntity.setUid(am.getMapUIDtoAttribute());
        admitMacEntity.setUserGid(am.getMapUserGIDtoAttribute());
        admitMacEntity.setGid(am.getMapGroupGIDtoAttribute());
        admitMacEntity.setAdminGroups(am.getAdminGroup());
        admitMacEntity.setHomeDirectory(am.getMapHomeDirectoryToAttribute());
        admitMacEntity.setCachedCredentials(am.getCachedCredentials());
        admitMacEntity.setAddUserToLocal(am.isAddUserToLocal());
        admitMacEntity.setUsersOu(am.getUsersOU());
        admitMacEntity.setGroupsOu(am.getGroupsOU());
        admitMacEntity.setPrintersOu(am.getPrintersOU());
        admitMacEntity.setSharedFoldersOu(am.getSharedFoldersOU());
        return admitMacEntity;
    }

    private CentrifyEntity makeCentrifyEntity(DirectoryBindingEntity entity, Centrify c) {
        CentrifyEntity centrifyEntity = new CentrifyEntity();
        centrifyEntity.setType(DirectoryBinding.TYPE_CENTRIFY);
        fillOutStandardEntity(entity, centrifyEntity);
        centrifyEntity.setWorkstationMode(c.isWorkstationMode());
        centrifyEntity.setOverwriteExisting(c.isOverwrite());
        centrifyEntity.setUpdatePam(c.isUpdatePAM());
        centrifyEntity.setZone(c.getZone());
        centrifyEntity.setPreferredDomainServer(c.getPreferredDomainServer());
        return centrifyEntity;
    }

    /**
     * Carries only the type code and the shared fields, since there are no subtype settings to
     * copy.
     */
    private LikewiseEntity makeLikewiseEntity(DirectoryBindingEntity entity) {
        LikewiseEntity likewiseEntity = new LikewiseEntity();
        likewiseEntity.setType(DirectoryBinding.TYPE_LIKEWISE);
        fillOutStandardEntity(entity, likewiseEntity);
        return likewiseEntity;
    }

    /**
     * Copies name, computer OU, domain, priority, username and password from entity onto
     * otherEntity. Type and id are left untouched, which is why each make helper sets the type and
     * update sets the id.
     */
    private void fillOutStandardEntity(DirectoryBindingEntity entity, DirectoryBindingEntity otherEntity) {
        otherEntity.setName(entity.getName());
        otherEntity.setComputerOu(entity.getComputerOu());
        otherEntity.setDomain(entity.getDomain());
        otherEntity.setPriority(entity.getPriority());
        otherEntity.setUsername(entity.getUsername());
        otherEntity.setPassword(entity.getPassword());
    }
}
