/*
 * Stores and loads BYO profile configurations through a repository, mapping between the object and
 * the entity with the two transformers. The public methods take and return plain Configuration
 * values and database IDs. -1 stands for "no configuration", both as an argument and as a return
 * value. Deleting only sets the deleted flag and saves through update, so rows stay in the
 * repository and are still returned by findAll.
 */
package com.pelreren.jss.objects.byoprofileconfiguration;

import com.pelreren.jss.dal.entity.BYOProfileConfigurationEntity;
import com.pelreren.jss.dal.repository.BYOProfileConfigurationRepository;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BYOProfileConfigurationHelper extends CRUDHelper<BYOProfileConfiguration>{

    private static final Logger jamfLog = Logger.getLogger(Configuration.class);

    @Autowired
    private BYOProfileConfigurationRepository byoProfileConfigurationRepository;
    @Autowired
    private BYOProfileConfigurationEntityToBYOProfileConfigurationTransformer entityToCRUDObjectTransformer;
    @Autowired
    private BYOProfileConfigurationToBYOProfileConfigurationEntityTransformer crudObjectToEntityTransformer;

    public BYOProfileConfigurationHelper() {
        this(new BYOProfileConfiguration());
    }

    public BYOProfileConfigurationHelper(BYOProfileConfiguration byoProfileConfiguration) {
        super(byoProfileConfiguration);
    }

    @Override
    protected boolean create(BYOProfileConfiguration byoProfileConfiguration) {
        BYOProfileConfigurationEntity byoProfileConfigurationEntity =
                crudObjectToEntityTransformer.apply(byoProfileConfiguration);
        byoProfileConfigurationRepository.save(byoProfileConfigurationEntity);
        // The ID assigned on save is copied back onto the object; createConfiguration returns it.
        byoProfileConfiguration.setID(byoProfileConfigurationEntity.getId());
        return true;
    }

    @Override
    protected BYOProfileConfiguration read(int id) {
        // -1 means nothing is stored, so the repository is not queried.
        if (id == -1) {
            return null;
        }
        return entityToCRUDObjectTransformer.apply(byoProfileConfigurationRepository.findOne(id));
    }

    @Override
    protected boolean update(BYOProfileConfiguration byoProfileConfiguration) {
        BYOProfileConfigurationEntity byoProfileConfigurationEntity =
                crudObjectToEntityTransformer.apply(byoProfileConfiguration);
        byoProfileConfigurationRepository.save(byoProfileConfigurationEntity);
        return true;
    }

    /**
     * Soft delete: the row is kept with deleted set to true.
     */
    @Override
    protected boolean delete(BYOProfileConfiguration byoProfileConfiguration) {
        byoProfileConfiguration.setDeleted(true);
        update(byoProfileConfiguration);
        return true;
    }

    /**
     * Collects the payload UUIDs of every row, including soft-deleted ones. Each UUID appears once
     * in the set.
     */
    public Set<String> getAllByoProfileConfigUuids(){
        Set<String> uuids = new HashSet<>();
        List<BYOProfileConfigurationEntity>  byoProfileConfigurationEntities = byoProfileConfigurationRepository.findAll();
        for (BYOProfileConfigurationEntity entity : byoProfileConfigurationEntities){
            String uuid = entity.getPayloadUUID();
            if (!uuids.contains(uuid)){
                uuids.add(uuid);
            }
        }
        return uuids;
    }

    /**
     * Returns the IDs of all rows whose UUID is in the given set, including soft-deleted rows. A
     * UUID shared by several rows yields all of their IDs.
     */
    public Set<Integer> getByoConfigurationIds(Set<String> uuids){
        Set<Integer> ids = new HashSet<>();
        List<BYOProfileConfigurationEntity>  byoProfileConfigurationEntities = byoProfileConfigurationRepository.findAll();
        for (BYOProfileConfigurationEntity entity : byoProfileConfigurationEntities){
            String uuid = entity.getPayloadUUID();
            if (uuids.contains(uuid)){
                ids.add(entity.getId());
            }
        }
        return ids;
    }

    
    /**
     * public function for creating, updating, or deleting a BYO profile configuration.
     * @param byoProfileConfigurationId database id of the configuration, -1 if it does not exist yet
     * @return database id of the configuration, -1 if there is none
     */
    public int createOrUpdateConfiguration(int byoProfileConfigurationId, Configuration config)
    {
        // A null config returns -1 and changes nothing, even when a configuration exists.
        if (config == null)
        {
            return -1;
        }
        // Empty payload content clears the configuration. For example, (7, empty) soft-deletes row
        // 7 and returns -1, so the caller should store -1 as the new reference.
        if (config.getPayloadContent().isEmpty())
        {
            if (byoProfileConfigurationId != -1)
            {
                deleteConfiguration(byoProfileConfigurationId);
            }
            return -1;
        }
        if (byoProfileConfigurationId == -1)
        {
            return createConfiguration(config);
        }
        updateConfiguration(byoProfileConfigurationId, config);
        return byoProfileConfigurationId;
    }
    
    /**
     * creates a BYO profile configuration at database and return the id
     * @return database id of the configuration
     */
    public int createConfiguration(Configuration config)
    {
        try
        {
            // The constructor can throw ConfigurationProfileException; in that case the error is
            // logged and -1 is returned.
            BYOProfileConfiguration byoProfileConfiguration = new BYOProfileConfiguration(config);
            byoProfileConfiguration.setDeleted(false);
            create(byoProfileConfiguration);
            return byoProfileConfiguration.getID();
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error(e, e);
            return -1;
        }
    }
    
    /**
     * read BYO profile configuration by id and return
     */
    public Configuration readConfiguration(int byoProfileConfigurationId)
    {
        // Returns null for -1, for an ID with no row, or for empty stored data. Otherwise the
        // bytes are parsed as XML into an iOS Configuration. Parse and I/O errors are logged
        // rather than thrown.
        if (byoProfileConfigurationId == -1)
        {
            return null;
        }
        Configuration config = null;
        try
        {
            BYOProfileConfiguration byoProfileConfiguration = read(byoProfileConfigurationId);
            if (byoProfileConfiguration != null)
            {
                byte[] data = byoProfileConfiguration.getData();
                if (data == null || data.length == 0)
                {
                    return null;
                }
                config = new Configuration(DeviceType.IOS);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                config.initWithXML(bais);
            }
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error(e, e);
        }
        catch (IOException e)
        {
            jamfLog.error(e, e);
        }
        return config;
    }
    
    /**
     * update BYO profile configuration by id
     */
    public boolean updateConfiguration(int byoProfileConfigurationId, Configuration config)
    {
        try
        {
            // Builds a new object from config with the given ID instead of reading the stored row.
            // Setting deleted to false means updating a soft-deleted row restores it.
            BYOProfileConfiguration byoProfileConfiguration = new BYOProfileConfiguration(config);
            byoProfileConfiguration.setID(byoProfileConfigurationId);
            byoProfileConfiguration.setDeleted(false);
            update(byoProfileConfiguration);
            return true;
        }
        catch (ConfigurationProfileException e)
        {
            jamfLog.error(e, e);
            return false;
        }
    }
    
    /**
     * delete BYO profile configuration by id
     */
    public boolean deleteConfiguration(int byoProfileConfigurationId)
    {
        // Reads first, so an ID with no row does nothing; the method still returns true in that
        // case.
        BYOProfileConfiguration byoProfileConfiguration = read(byoProfileConfigurationId);
        if (byoProfileConfiguration != null)
        {
            byoProfileConfiguration.setID(byoProfileConfigurationId);
            delete(byoProfileConfiguration);
        }
        return true;
    }

    
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        return null;
    }
}
