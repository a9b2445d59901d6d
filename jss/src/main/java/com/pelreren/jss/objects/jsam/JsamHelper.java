/*
 * Persists infrastructure managers through JsamRepository, converting between Jsam and JsamEntity
 * with the two injected transformers. Writes turn the Jsam into an entity and save it; reads fetch
 * entities and convert them back, giving null for a missing single entity.
 */
package com.pelreren.jss.objects.jsam;

import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.JsamEntity;
import com.pelreren.jss.dal.repository.JsamRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsamHelper extends CRUDHelper<Jsam> {
    private static Logger jamfLog = Logger.getLogger(JsamHelper.class);

    @Autowired
	private JsamRepository jsamRepository;

    @Autowired
    private JsamEntityToJsamTransformer jsamEntityToJsamTransformer;

    @Autowired
    private JsamToJsamEntityTransformer jsamToJsamEntityTransformer;

    /**
     * The private constructor passes a prototype Jsam to the CRUD base; Spring can still build the
     * component through reflection.
     */
    private JsamHelper() {
        super(new Jsam());
    }

    @Override
    protected boolean create(Jsam jsam) {
        JsamEntity jsamEntity = jsamToJsamEntityTransformer.apply(jsam);
        jsamRepository.save(jsamEntity);
        // The generated ID is read back from the same entity instance handed to save and copied
        // onto the Jsam.
        jsam.setID(jsamEntity.getId());
        return true;
    }

    @Override
    protected Jsam read(int id) {
        JsamEntity jsamEntity = jsamRepository.findById(id);
        return jsamEntityToJsamTransformer.apply(jsamEntity);
    }

    @Override
    protected boolean update(Jsam jsam) {
        JsamEntity jsamEntity = jsamToJsamEntityTransformer.apply(jsam);
        jsamRepository.save(jsamEntity);
        return true;
    }

    @Override
    protected boolean delete(Jsam jsam) {
        jsamRepository.delete(Integer.valueOf(jsam.getID()));
        return true;
    }

    public Jsam getJsamByUUID(String uuid) {
    	JsamEntity jsamEntity = jsamRepository.findOneByUuid(uuid);
    	return jsamEntityToJsamTransformer.apply(jsamEntity);
    }

	public List<Jsam> getJsamByName(String name) {
		List<JsamEntity> jsamEntities = jsamRepository.findByName(name);
		// Lists.transform returns a lazy view, so each get converts the entity again and yields a
		// new Jsam; changes to a fetched element are not kept.
		return Lists.transform(jsamEntities, jsamEntityToJsamTransformer);
	}

	public List<Jsam> getJsamServers() {
		List<JsamEntity> jsamEntities = jsamRepository.findAll();
		return Lists.transform(jsamEntities, jsamEntityToJsamTransformer);
	}

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

	public Jsam getJsamById(int id) {
		return read(id);
	}

	public boolean nameExists(Jsam jsam) {
		List<Jsam> existing = getJsamByName(jsam.getName());
		// Example: renaming manager 5 to a name held only by manager 7 finds one match with ID 7
		// and reports a duplicate; keeping its own name finds ID 5 and does not. Two or more
		// matches always count as a duplicate.
		if (existing.size() > 1) {
			return true;
		}
		return !existing.isEmpty() && existing.get(0).getID() != jsam.getID();
	}
}
