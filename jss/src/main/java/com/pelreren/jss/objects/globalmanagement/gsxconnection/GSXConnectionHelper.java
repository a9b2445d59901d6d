/*
 * Reads and writes the GSX connection settings as a single record through a Spring-managed
 * repository, turning entities into GSXConnection objects with a transformer. create and delete
 * throw, so update is the only way to store settings. The region enum gives the string that a
 * connection stores as its region.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.dal.entity.GSXConnectionEntity;
import com.pelreren.jss.dal.repository.GSXConnectionRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.PasswordService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the one GSX connection record, with ID 0. It only supports read and update.
 */
@Component
public class GSXConnectionHelper extends CRUDHelper<GSXConnection> {

	private static final Logger jamfLog = Logger.getLogger(GSXConnectionHelper.class);

	/**
	 * The GSX regions; the value is what the connection stores as its region.
	 */
	public enum GSXRegionOptions {
		AMERICAS("Americas"),
		APAC("APAC"),
		EMEA("EMEA"),
		/**
		 * The stored value differs from the constant name, so use toValue rather than name().
		 */
		LATIN_AMERICA("LatinAmerica");

		private final String value;

		GSXRegionOptions(String value) {
			this.value = value;
		}

		public String toValue() {
			return value;
		}
	}

	@Autowired
	private GSXConnectionRepository gsxConnectionRepository;

	@Autowired
	private GSXConnectionEntityToGSXConnectionTransformer gsxConnectionEntityToGSXConnectionTransformer;

	public GSXConnectionHelper() {
		super(new GSXConnection());
	}

	@Override
	protected boolean create(GSXConnection object) {
		// Throws so that callers go through update, which always targets record 0.
		throw new UnsupportedOperationException("The create() method is not supported. Use update() instead.");
	}

	/**
	 * The stored connection, or a default one (GSX disabled) when none is stored.
	 */
	@Override
	protected GSXConnection read(int id) {
		// Always loads record 0, whatever id is passed.
		GSXConnectionEntity entity = gsxConnectionRepository.findOne(0);
		return entity != null ? gsxConnectionEntityToGSXConnectionTransformer.apply(entity) : new GSXConnection();
	}

	/**
	 * Writes record 0 over the stored one; the password is stored encrypted only.
	 */
	@Override
	protected boolean update(GSXConnection connection) {
		// A new entity is filled in full and saved under ID 0, replacing the stored record; a
		// field not set here is not carried over from the old one.
		GSXConnectionEntity entity = new GSXConnectionEntity();
		entity.setId(0);
		entity.setEnabled(connection.isEnableGSX());
		entity.setAccountNumber(connection.getServiceAccountNo());
		entity.setShipToNo(connection.getShipToNo());
		entity.setUsername(connection.getUserName());
		// The plain password column is blanked on every save, leaving only the encrypted copy.
		entity.setPassword("");
		entity.setEncryptedPassword(PasswordService.encrypt(connection.getPassword()));
		entity.setLanguage(connection.getLanguageCode());
		entity.setTimeZone(connection.getTimeZone());
		entity.setRegion(connection.getRegion());
		entity.setUri(connection.getUri());
		// The auth type is stored by its enum constant name.
		entity.setAuthType(connection.getAuthType().name());
		gsxConnectionRepository.save(entity);
		jamfLog.info("GSX connection saved for service account " + connection.getServiceAccountNo());
		return true;
	}

	@Override
	protected boolean delete(GSXConnection object) {
		throw new UnsupportedOperationException("The delete() method is not supported.");
	}

	public GSXConnection getGSXConnection() {
		return read(0);
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Counts connections grouped by their enabled flag.
		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt, enabled AS metricType FROM gsx_connection GROUP BY enabled");
	}
}
