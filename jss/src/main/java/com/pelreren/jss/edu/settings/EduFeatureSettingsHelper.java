/*
 * Loads, caches and stores the one education feature settings row, keyed by setting_id 0, and
 * reacts when it changes. refresh reads the row under a class-wide lock and compares it with the
 * cached copy. When the profile flag flips, it starts enabling or disabling the feature on the
 * thread pool. When the photo settings differ, it tells the profile monitor to update its photo
 * server. getSettings serves the cached copy, so refresh must have run once before anyone reads
 * it.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.clustering.ClusteringHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EduFeatureSettingsHelper extends CRUDHelper<EduFeatureSettings>
{
	private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsHelper.class);
	private static final int SQL_ID = 0;
	private static final String INSERT_SQL       = "INSERT INTO education_feature_settings (setting_id, enable_education_profile, enable_asm, education_org_uuid, enable_photos_server, photos_server_url, student_photo_server_trust_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
	private static final String DELETE_SQL       = "DELETE FROM education_feature_settings WHERE setting_id = ?";
	private static final String SELECT_SQL  = "SELECT enable_education_profile, enable_asm, education_org_uuid, enable_photos_server, photos_server_url, student_photo_server_trust_id FROM education_feature_settings WHERE setting_id = ?";

	private static EduFeatureSettingsHelper instance = new EduFeatureSettingsHelper();

	public static EduFeatureSettingsHelper getInstance()
	{
		return instance;
	}

	/**
	 * Null until the first refresh; each refresh then replaces it with a freshly read object, and
	 * this static field is shared by every instance.
	 */
	private static EduFeatureSettings settings = null;

	public EduFeatureSettingsHelper()
	{
		super(new EduFeatureSettings());
	}

	public EduFeatureSettings getSettings()
	{
		if (settings == null)
		{
			throw new IllegalStateException("EduFeatureSettings not initialized.");
		}

		return settings;
	}

	@Override
	protected boolean create(EduFeatureSettings object)
	{
		return false;
	}

	@Override
	protected EduFeatureSettings read(int id)
	{
		// The id argument is not used; the query always reads the row with setting_id SQL_ID. When
		// there is no row, the function returns a default EduFeatureSettings rather than null.
		EduFeatureSettings eduFeatureSettings =  DataSource.runSelect(SELECT_SQL, jamfLog, new RsFunction<EduFeatureSettings>()
		{
			@Override
			public EduFeatureSettings apply(ResultSet rs) throws SQLException
			{
				if (rs != null && rs.next())
				{
					return new EduFeatureSettings(rs);
				}
				return new EduFeatureSettings();
			}
		}, SQL_ID);

		// A trust id of -1 means no certificate is linked. Any other id is loaded as a
		// Certificate; if that fails, the error is only logged and the id stays set without a
		// certificate object.
		if (eduFeatureSettings.getStudentPhotoServerTrustId() != -1)
		{
			try
			{
				eduFeatureSettings.setStudentPhotoServerTrust(new CertificateHelper().getCertificate(eduFeatureSettings.getStudentPhotoServerTrustId()));
			}
			catch (SQLException e)
			{
				jamfLog.error("Error loading server trust for edu settings", e);
			}
		}
		return eduFeatureSettings;
	}

	@Override
	protected boolean update(EduFeatureSettings object)
	{
		boolean success = false;

		// If a trust certificate object is present, it is saved first, so the insert writes its
		// current id. If there is no object but an id is left over, that certificate row is
		// deleted and the id is reset to -1 before the row is written.
		if (object.getStudentPhotoServerTrust() != null)
		{
			object.getStudentPhotoServerTrust().save(null);
			object.setStudentPhotoServerTrustId(object.getStudentPhotoServerTrust().getID());
		}
		else if (object.getStudentPhotoServerTrustId() != -1)
		{
			Certificate cert = new Certificate();
			cert.setID(object.getStudentPhotoServerTrustId());
			new CertificateHelper().delete(cert, null);
			object.setStudentPhotoServerTrustId(-1);
		}

		// Only one settings record is kept in the table, so replace it.
		if (DataSource.runQuery(DELETE_SQL, jamfLog, SQL_ID))
		{
			// The insert runs only when the delete reports success, so the method returns true
			// only if both steps succeed.
			success = DataSource.runQuery(INSERT_SQL, jamfLog, SQL_ID,
					object.isEnableEducationProfile(),
					object.isEnableAppleSchoolManager(),
					object.getOrganizationUUID(),
					object.isEnablePhotosServer(),
					object.getPhotosServerURL(),
					object.getStudentPhotoServerTrustId());
		}

		return success;
	}

	@Override
	protected boolean delete(EduFeatureSettings object)
	{
		return false;
	}

	@Override
	public void refresh()
	{
		// The lock is on the class because settings is static. On the first call lastSettings is
		// null, so no trigger fires, but update still runs and writes the row back, with a
		// generated UUID if none was stored.
		synchronized (EduFeatureSettingsHelper.class)
		{
			EduFeatureSettings lastSettings = settings;
			EduFeatureSettings curSettings = read(0);

			if (lastSettings != null)
			{
				// Only a change in the flag starts work: false to true submits enableEduFeature
				// and true to false submits disableEduFeature, both run later on the thread pool.
				if (curSettings.isEnableEducationProfile() != lastSettings.isEnableEducationProfile())
				{
					if (curSettings.isEnableEducationProfile())
					{
						triggerEnableEdu();
					}
					else
					{
						triggerDisableEdu();
					}
				}

				if (imageSettingsChanged(curSettings, lastSettings))
				{
					EducationProfileMonitorImpl.getInstance().updatePhotoServer();
				}
			}
			settings = curSettings;

			// The settings are persisted on the first load or whenever the organization UUID is
			// blank, so a generated UUID is stored once and stays the same on later refreshes.
			if (lastSettings == null || StringUtils.isBlank(settings.getOrganizationUUID()))
			{
				if (StringUtils.isBlank(settings.getOrganizationUUID()))
				{
					settings.setOrganizationUUID(UUID.randomUUID().toString());
				}

				update(settings);
			}

			super.refresh();
		}
	}

	private boolean imageSettingsChanged(EduFeatureSettings curSettings, EduFeatureSettings lastSettings)
	{
		// A difference in any one of the photos-server flag, the URL or the trust id counts as a
		// change; StringUtils.equals treats two nulls as equal.
		return curSettings.isEnablePhotosServer() != lastSettings.isEnablePhotosServer() ||
				!StringUtils.equals(curSettings.getPhotosServerURL(), lastSettings.getPhotosServerURL()) ||
				curSettings.getStudentPhotoServerTrustId() != lastSettings.getStudentPhotoServerTrustId();
	}

	private void triggerDisableEdu()
	{
		ThreadPool.submit(new PriorityRunnable()
		{
			@Override
			public void run()
			{
				EducationProfileMonitorImpl.getInstance().disableEduFeature();
			}
		});
	}

	private void triggerEnableEdu()
	{
		ThreadPool.submit(new PriorityRunnable()
		{
			@Override
			public void run()
			{
				// Without clustering, the processor runs and the cluster monitor does not. On the
				// clustered master node both run. On any other clustered node neither runs.
				boolean runProcessor = !ClusteringHelper.isClusteringEnabled() || ClusteringHelper.isMasterClusterNode();
				boolean runClusterMonitor = ClusteringHelper.isClusteringEnabled() && ClusteringHelper.isMasterClusterNode();
				EducationProfileMonitorImpl.getInstance().enableEduFeature(runProcessor, runClusterMonitor);
			}
		});
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		return buildFrequencyDistributionList("SELECT COUNT(*) as cnt,'' as metricType FROM education_feature_settings");
	}
}
