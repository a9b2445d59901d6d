/*
 * Keeps a computer's stored running services in step with its latest report and reads stored
 * services back, converting between domain objects and entities with the two injected transformers
 * and passing entities to the repository. updateRunningServices reads the stored list through
 * getRunningServices and works out what was added and removed. It then removes stale rows through
 * deleteByRunningServices before inserting new ones through batchSave. The delete and save paths
 * hand the repository lazy Guava views, while the read paths copy their results into ArrayLists.
 */
package com.pelreren.jss.objects.computer.runningservice;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.RunningServiceEntity;
import com.pelreren.jss.dal.repository.RunningServiceRepository;
import com.pelreren.jss.objects.computer.Computer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunningServiceHelper {
    @Autowired
    private RunningServiceEntityToRunningServiceTransformer entityToObjectTransformer;
    @Autowired
    private RunningServiceToRunningServiceEntityTransformer objectToEntityTransformer;
    @Autowired
    private RunningServiceRepository runningServiceRepository;

    private static Logger jamfLog = Logger.getLogger(RunningServiceHelper.class);


    public void deleteByComputerId(Integer id) {
        runningServiceRepository.deleteByComputerId(id);
    }

    /**
     * The transformed collection is a lazy view, so each service is converted only as the
     * repository iterates it.
     */
    public void deleteByRunningServices(List<RunningService> runningServices) {
        
        Iterable<RunningServiceEntity> entities
            = Collections2.transform(runningServices, objectToEntityTransformer);
        runningServiceRepository.delete(entities);
    }
    public void batchSave(@Nonnull Collection<RunningService> services) {
        Collection<RunningServiceEntity> entities = Collections2.transform(services, objectToEntityTransformer);
        runningServiceRepository.batchSave(entities);
    }
    
    
    
    public void updateRunningServices(Computer computer) {
        int computerID = computer.getID();

        // The HashSet collapses services that repeat in the report, as RunningService equality
        // defines them, so none is inserted twice.
        Set<RunningService> distinctRunningServices = new HashSet<>(computer.getRunningServices());
        // get all running services for that computer id
        List<RunningService> existingDBRunningServices = getRunningServices(computerID);

        // Both differences use equals. With a report of A, A, B and stored B, C, the set is A, B,
        // the insert list becomes A, the delete list becomes C, and B is left alone.
        List<RunningService> runningServicesToInsert = new ArrayList<>(distinctRunningServices);
        // for the running services to insert, remove any existing running services from the DB
        runningServicesToInsert.removeAll(existingDBRunningServices);

        List<RunningService> runningServicesToDelete = new ArrayList<>(existingDBRunningServices);

        // for the running services to delete, remove any that are still among the computer's running services
        runningServicesToDelete.removeAll(distinctRunningServices);

        // The guard skips building the message string when trace logging is off.
        if(jamfLog.isTraceEnabled()){
            jamfLog.trace("Deleting running services with computerId: " + computerID);
        }
        
        // Stale rows are removed before the new ones are inserted.
        deleteByRunningServices(runningServicesToDelete);

        if(jamfLog.isTraceEnabled()){
            jamfLog.trace("Inserting " + runningServicesToInsert.size() + " running services with computerId: " + computerID);
        }
        
        
        batchSave(runningServicesToInsert);

        
    }
    
    
    
    /**
     * Copying the transformed view into an ArrayList converts every entity once and gives the
     * caller a list independent of the repository result.
     */
    public List<RunningService> getRunningServices(Integer id) {
        List<RunningServiceEntity> entityList = runningServiceRepository.findAllByComputerIdOrderByServiceName(id);
        Collection<RunningService> objects = Collections2.transform(entityList, entityToObjectTransformer);
        return new ArrayList<>(objects);
    }
    
    public List<RunningService> getDistinctRunningServicesByServiceNameNotLike(String serviceName) {
        List<RunningServiceEntity> entityList = runningServiceRepository.findDistinctByServiceNameNotLike(serviceName);
        Collection<RunningService> objects = Collections2.transform(entityList, entityToObjectTransformer);
        return new ArrayList<>(objects);
    }
    
    
}
