/*
 * Manages LPS server settings, stored as one row per JSAM whose id is the JSAM id, and the LPS
 * connection settings rows attached to each row. The CRUDHelper hooks convert between domain
 * objects and entities through the two transformers and set a version: 1 on create and one higher
 * on each update. The public methods add and remove connection rows while keeping the parent
 * entity's collection in step. Other methods resolve a connection id back to its JSAM and hostname
 * through the connection repository and JsamHelper.
 */
package com.pelreren.jss.objects.lpsserversettings;

import com.google.common.base.Preconditions;
import com.pelreren.jss.dal.entity.LpsConnectionSettingsEntity;
import com.pelreren.jss.dal.entity.LpsServerSettingsEntity;
import com.pelreren.jss.dal.repository.LpsConnectionSettingsRepository;
import com.pelreren.jss.dal.repository.LpsServerSettingsRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LpsServerSettingsHelper
        extends CRUDHelper<LpsServerSettings>
{
    // fields --------------------------------------------------------------------------------------------------------

    private Logger log = Logger.getLogger(LpsServerSettingsHelper.class);

    // annotations - dependencies ------------------------------------------------------------------------------------

    @Autowired
    private LpsServerSettingsRepository lpsServerSettingsRepository;

    @Autowired
    private LpsConnectionSettingsRepository lpsConnectionSettingsRepository;

    @Autowired
    private LpsServerSettingsEntityToLpsServerSettingsTransformer fromEntityTransformer;

    @Autowired
    private LpsServerSettingsToLpsServerSettingsEntityTransformer toEntityTransformer;

    @Autowired
    private LpsConnectionSettingsEntityToLpsConnectionSettingsTransformer fromConnectionEntityTransformer;

    @Autowired
    private JsamHelper jsamHelper;

    // constructors --------------------------------------------------------------------------------------------------

    private LpsServerSettingsHelper()
    {
        // The base class is handed a fresh LpsServerSettings instance. The constructor is private,
        // so other code cannot build this helper with new, and it is obtained as a Spring
        // component.
        super(new LpsServerSettings());
    }

    // CRUDHelper-implemented methods --------------------------------------------------------------------------------

    @Override
    protected boolean create(LpsServerSettings lpsServerSettings)
    {
        // New settings start at version 1, whatever version the object already carried.
        lpsServerSettings.setVersion(1);
        LpsServerSettingsEntity lpsServerSettingsEntity = toEntityTransformer.apply(lpsServerSettings);
        lpsServerSettingsRepository.save(lpsServerSettingsEntity);
        return true;
    }

    @Override
    protected LpsServerSettings read(int id)
    {
        // The settings row shares its id with the JSAM, so the id passed here is a JSAM id. The
        // repository result goes straight to the transformer, including when no row matches.
        LpsServerSettingsEntity lpsServerSettingsEntity = lpsServerSettingsRepository.findOne(id);
        return fromEntityTransformer.apply(lpsServerSettingsEntity);
    }

    @Override
    protected boolean update(LpsServerSettings lpsServerSettings)
    {
        // The caller's object is changed in place before conversion, so a version of 3 becomes 4
        // both in the saved entity and in the object the caller still holds.
        lpsServerSettings.setVersion(lpsServerSettings.getVersion() + 1);
        LpsServerSettingsEntity lpsServerSettingsEntity = toEntityTransformer.apply(lpsServerSettings);
        lpsServerSettingsRepository.save(lpsServerSettingsEntity);
        return true;
    }

    @Override
    protected boolean delete(LpsServerSettings lpsServerSettings)
    {
        // Deletes by id only; any other state on the passed object is ignored.
        lpsServerSettingsRepository.delete(lpsServerSettings.getID());
        return true;
    }

    @Override
    public boolean save(LpsServerSettings object, Account user)
    {
        // The generic save path throws UnsupportedOperationException, so creation and update must
        // go through the versioning hooks above.
        String message = "save() not supported, use create() or update()";
        throw new UnsupportedOperationException(message);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }

    // public interface ----------------------------------------------------------------------------------------------

    public LpsServerSettings findForJsam(Jsam jsam)
    {
        // Looks up by the JSAM's own id, since settings rows are keyed by it.
        return read(jsam.getID());
    }

    public Integer addLpsConnectionSettings(Integer jsamId,
                                            String lpsBindAddress,
                                            Integer lpsBindPort,
                                            String ldapServerAddress,
                                            Integer ldapServerPort,
                                            Boolean ldaps)
    {
        // Every argument is checked before any repository access. A null argument throws
        // NullPointerException and a blank address throws IllegalArgumentException, in both cases
        // without writing anything.
        Preconditions.checkNotNull(jsamId, "JSAM id should not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(lpsBindAddress), "LPS bind address should not be blank");
        Preconditions.checkNotNull(lpsBindPort, "LPS bind port should not be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(ldapServerAddress), "LDAP server address should not be blank");
        Preconditions.checkNotNull(ldapServerPort, "LDAP server port should not be null");
        Preconditions.checkNotNull(ldaps, "LDAPS indicator should not be null");

        // Reuses the JSAM's settings row if one exists. Otherwise a bare row is created at version
        // 1 and saved first, so the connection row below has a persisted parent to reference.
        LpsServerSettingsEntity lpsServerSettingsEntity = lpsServerSettingsRepository.findOne(jsamId);
        if (lpsServerSettingsEntity == null)
        {
            lpsServerSettingsEntity = new LpsServerSettingsEntity(jsamId);
            lpsServerSettingsEntity.setVersion(1);
            lpsServerSettingsRepository.save(lpsServerSettingsEntity);
        }
        LpsConnectionSettingsEntity lpsConnectionSettingsEntity = new LpsConnectionSettingsEntity(lpsServerSettingsEntity,
                                                                                                  lpsBindAddress,
                                                                                                  lpsBindPort,
                                                                                                  ldapServerAddress,
                                                                                                  ldapServerPort,
                                                                                                  ldaps);

        // The child is added to the parent's collection and saved, then the parent is saved again,
        // keeping both sides of the relation in step.
        lpsServerSettingsEntity.addLpsConnectionSettingsEntity(lpsConnectionSettingsEntity);
        lpsConnectionSettingsRepository.save(lpsConnectionSettingsEntity);
        lpsServerSettingsRepository.save(lpsServerSettingsEntity);

        // Returns the id read from the child entity after it has been saved.
        return lpsConnectionSettingsEntity.getId();
    }

    public void removeLpsConnectionSettings(Integer lpsConnectionSettingsId)
    {
        Preconditions.checkNotNull(lpsConnectionSettingsId, "LPS connection settings id should not be null");

        // An unknown id is only logged as a warning, so removing a row that is already gone does
        // not throw.
        LpsConnectionSettingsEntity lpsConnectionSettingsEntity = lpsConnectionSettingsRepository.findOne(lpsConnectionSettingsId);
        if (lpsConnectionSettingsEntity == null)
        {
            String message = String.format("No LPS connection settings found for id [%s]", lpsConnectionSettingsId);
            log.warn(message);
            return;
        }

        LpsServerSettingsEntity lpsServerSettingsEntity = lpsConnectionSettingsEntity.getLpsServerSettingsEntity();
        // The child is detached from the parent's collection and the parent saved before the child
        // is deleted, so the parent does not keep listing the deleted row.
        lpsServerSettingsEntity.removeLpsConnectionSettingsEntity(lpsConnectionSettingsEntity);
        lpsServerSettingsRepository.save(lpsServerSettingsEntity);
        lpsConnectionSettingsRepository.delete(lpsConnectionSettingsEntity);
    }

    public Map<Jsam, List<LpsConnectionSettings>> getAllLpsConnectionSettings()
    {
        // Every JSAM returned by JsamHelper gets an entry, even one with no settings row; in that
        // case its list stays empty.
        Map<Jsam, List<LpsConnectionSettings>> result = new HashMap<>();
        for (Jsam jsam : jsamHelper.getJsamServers())
        {
            List<LpsConnectionSettings> connectionSettings = new ArrayList<>();
            // The list goes into the map before it is filled, so the entry exists even if it ends
            // up empty.
            result.put(jsam, connectionSettings);

            LpsServerSettings lpsServerSettings = findForJsam(jsam);
            if (lpsServerSettings !=  null)
                connectionSettings.addAll(lpsServerSettings.getConnectionSettings());
        }

        return result;
    }

    public Integer lookupJsamIdForLpsConnectionSettingsId(Integer lpsConnectionSettingsId)
    {
        // Callers below treat a null result as no matching JSAM and log a warning.
        return lpsConnectionSettingsRepository.lookupJsamIdForLpsConnectionSettings(lpsConnectionSettingsId);
    }

    public LpsConnectionSettings findLpsConnectionSettings(Integer lpsConnectionSettingsId)
    {
        LpsConnectionSettingsEntity lpsConnectionSettingsEntity = lpsConnectionSettingsRepository.findOne(lpsConnectionSettingsId);
        // The repository result is passed to the transformer as is, even when no row matches the
        // id.
        return fromConnectionEntityTransformer.apply(lpsConnectionSettingsEntity);
    }

    public boolean lpsConnectionsExistForJsam(Integer jsamId)
    {
        return lpsConnectionSettingsRepository.lpsConnectionsExistForJsam(jsamId);
    }

    public LpsConnectionSettings findLpsConnectionSettingsForJsam(Integer jsamId)
    {
        LpsConnectionSettings result = null;

        // Only the first connection in the list is returned. For a JSAM with no settings row, or
        // with an empty list, the result is null.
        LpsServerSettings lpsServerSettings = read(jsamId);
        if ((lpsServerSettings != null) && (!lpsServerSettings.getConnectionSettings().isEmpty()))
        {
            result = lpsServerSettings.getConnectionSettings().get(0);
        }

        return result;
    }

    public Jsam getJsamFromLpsId(int lpsConnectionId)
    {
        // The unassigned sentinel id is rejected up front with IllegalArgumentException instead of
        // being looked up.
        Preconditions.checkArgument(lpsConnectionId != LDAPServer.LPS_UNASSIGNED_ID, "LPS Connection id is unassigned");

        // Resolution takes two steps: connection id to JSAM id, then JSAM id to Jsam. Each failing
        // step logs its own warning, and the method then returns null.
        Integer jsamId = lookupJsamIdForLpsConnectionSettingsId(lpsConnectionId);

        if (jsamId != null)
        {
            Jsam jsam = jsamHelper.getJsamById(jsamId);
            if (jsam != null)
                return jsam;

            log.warn("Unable to find Jsam associated with Jsam id [" + jsamId + "]");
        }
        else
        {
            log.warn("Unable to find Jsam id associated with LPS Connection Settings id [" + lpsConnectionId + "]");
        }

        return null;
    }

    public String getJsamHostnameFromLpsId(int lpsConnectionId)
    {
        Preconditions.checkArgument(lpsConnectionId != LDAPServer.LPS_UNASSIGNED_ID, "LPS Connection id is unassigned");

        Integer jsamId = lookupJsamIdForLpsConnectionSettingsId(lpsConnectionId);

        if (jsamId != null)
        {
            Jsam jsam = jsamHelper.getJsamById(jsamId);
            // Handling of a missing JSAM or a null hostname is left to getHostnameFromJsam, which
            // logs a warning and returns null.
            return getHostnameFromJsam(jsam, jsamId);
        }
        else
        {
            log.warn("Unable to find Jsam id associated with LPS Connection Settings id [" + lpsConnectionId + "]");
        }

        return null;
    }

    // protected methods ---------------------------------------------------------------------------------------------

    protected String getHostnameFromJsam(Jsam jsam, int jsamId)
    {
        // The id is passed separately because the Jsam may be null and the warning still needs to
        // name it.
        if (jsam != null)
        {
            if (jsam.getHostname() != null)
                return jsam.getHostname();

            log.warn("Jsam hostname is null for Jsam id [" + jsamId + "]");
        }
        else
        {
            log.warn("Unable to find Jsam associated with Jsam id [" + jsamId + "]");
        }

        return null;
    }
}
