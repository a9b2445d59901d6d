/*
 * Stores and looks up SCEP challenges in the scep_challenges table and validates a presented
 * challenge password. Creating inserts an empty row to get the generated ID and then fills it
 * through update, which encrypts the password; lookup by password encrypts the plain text and
 * compares it with that stored value. validateSCEPChallenge builds on these reads and deletes, and
 * getDynamicChallengeClasses loads challenge creator classes named in an XML file. Database
 * failures are logged and reported as false or null rather than thrown.
 */
package com.pelreren.jss.objects.scep;

import com.pelreren.api.SCEPProfileChallengeCreator;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.IOUtils;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SCEPChallengeHelper extends CRUDHelper<SCEPChallenge> {

	private static Logger jamfLog = Logger.getLogger(SCEPChallengeHelper.class);

	public SCEPChallengeHelper() {
		super(new SCEPChallenge());
	}

	@Override
	protected boolean create(SCEPChallenge object) {
		PreparedStatement ps = null;
		try {
			String SQL_STRING = "INSERT INTO scep_challenges"
					+ " ()"
					+ " VALUES ()";
			// The row is inserted empty only to obtain its ID; update then writes every column,
			// and the result of update is what create returns.
			ps = DataSource.prepareStatementForAutoID(SQL_STRING);
			object.setID(DataSource.executeInsertAndReturnAutoID(ps));
			return update(object);
		} catch (Exception e) {
			jamfLog.error("Unable to create SCEP Challenge", e);
		}
		finally {
			DataSource.closeStatement(ps);
		}
		return false;
	}

	@Override
	protected SCEPChallenge read(int id) {
		SCEPChallenge output = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * from scep_challenges WHERE scep_challenge_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				output = new SCEPChallenge(rs);
			}
		} catch (Exception e) {
			DataSource.closeStatement(ps);
			jamfLog.error("Unable to read SCEP Challenge with id " + id, e);

		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return output;
	}

	protected SCEPChallenge read(String challenge) {
		SCEPChallenge output = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String SQL_STRING = "SELECT * from scep_challenges WHERE challenge_password = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			// A match needs encrypting the same text to give the stored value; only the first
			// matching row is used.
			ps.setString(1, PasswordService.encrypt(challenge));
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				output = new SCEPChallenge(rs);
			}
		} catch (Exception e) {
			DataSource.closeStatement(ps);
			jamfLog.error("Unable to read SCEP Challenge", e);

		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return output;
	}

	@Override
	protected boolean update(SCEPChallenge object) {
		PreparedStatement ps = null;
		try {
			String SQL_STRING = "UPDATE scep_challenges SET"
					+ " expiration_date_epoch = ?,"
					+ " multiple_uses_allowed = ?,"
					+ " challenge_password = ?"
					+ " WHERE scep_challenge_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setLong(1, object.getExpirationDateEpoch());
			ps.setInt(2, object.isMultipleUsesAllowed() ? 1 : 0);
			ps.setString(3, PasswordService.encrypt(object.getChallengePassword()));
			ps.setInt(4, object.getID());
			DataSource.execute(ps);
			return true;
		} catch (Exception e) {
			jamfLog.error("Unable to update SCEP Challenge", e);

		} finally {
			DataSource.closeStatement(ps);
		}
		return false;
	}

	@Override
	protected boolean delete(SCEPChallenge object) {
		PreparedStatement ps = null;
		try {
			String SQL_STRING = "DELETE FROM scep_challenges WHERE scep_challenge_id = ?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, object.getID());
			DataSource.execute(ps);
			return true;
		} catch (Exception e) {
			jamfLog.error("Unable to delete SCEP Challenge", e);

		} finally {
			DataSource.closeStatement(ps);
		}
		return false;
	}

	public static SCEPChallenge validateSCEPChallenge(String challengePassword, boolean use) throws SCEPChallengeNotFoundException, SCEPChallengeExpiredException {
		SCEPChallengeHelper helper = new SCEPChallengeHelper();
		SCEPChallenge challenge = helper.read(challengePassword);

		// Checks run in order: a missing challenge, then an expired one, which is left in the
		// table; a valid single-use challenge is deleted only when use is true, so a check with
		// use false leaves it usable, and the deleted challenge is still returned.
		if (challenge == null) {
			throw new SCEPChallengeNotFoundException();
		} else if (challenge.isExpired()) {
			throw new SCEPChallengeExpiredException();
		} else if (use && !challenge.isMultipleUsesAllowed()) {
			helper.delete(challenge);
		}

		return challenge;
	}

	public static boolean createChallenge(SCEPChallenge challenge) {
		return new SCEPChallengeHelper().create(challenge);
	}

	public static List<? extends SCEPProfileChallengeCreator> getDynamicChallengeClasses() {
		List<SCEPProfileChallengeCreator> scepChallengeClasses = new ArrayList<SCEPProfileChallengeCreator>();

		BufferedReader in = null;
		try {
			String pathToFile = ServerUtils.getPathOfFile("WEB-INF/xml/scepChallengeClasses.xml");
			in = new BufferedReader(new FileReader(pathToFile));
			// Lines are joined without separators, so a class name split across lines is read as
			// one run of text.
			String contents = "", lin;
			while ((lin = in.readLine()) != null) {
				contents += lin;
			}

			String dontStartWith = "<class>";
			String dontFinishWith = "</class>";
			// Splitting on the opening tag leaves each name at the start of a piece; for
			// "<list><class>a.B</class></list>" the pieces are "<list>" and "a.B</class></list>",
			// and only the second has a closing tag, at index 3, giving the name a.B.
			String[] exclusions = contents.split(dontStartWith);
			for (String exclusion : exclusions) {

				int end = exclusion.indexOf(dontFinishWith);
				// end > 0 skips pieces with no closing tag and pieces whose name would be empty.
				if (end > 0) {
					try {
						Class<?> clazz = Class.forName(exclusion.substring(0, end));
						if (SCEPProfileChallengeCreator.class.isAssignableFrom(clazz)) {
							// Classes not implementing the interface are skipped; an unknown name
							// is logged here, but a class that cannot be instantiated ends the
							// loop in the outer catch, returning only the classes added before it.
							scepChallengeClasses.add((SCEPProfileChallengeCreator) clazz.newInstance());
						}
					} catch (ClassNotFoundException e) {
						jamfLog.error(e, e);
					}
				}
			}

		} catch (Exception e) {
			jamfLog.error("Error Reading scepChallengeClasses.xml");
		} finally {
			IOUtils.close(in);
		}
		return scepChallengeClasses;
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return null;
	}
}
