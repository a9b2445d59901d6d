/*
 * Holds one certificate issued by the certificate authority, loaded from a database row, and
 * derives a display status from its revoked flag and expiry date. Create and delete return false
 * without doing anything; read and update delegate to IssuedCertificateHelper, where an update
 * with the revoked flag set triggers revocation. Both constructors call init(), which makes
 * privileges inherit from PKI.
 */
package com.pelreren.jss.objects.pki;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class IssuedCertificate extends CRUDObject {
	/**
	 * Stays -1 until set or loaded from a row.
	 */
	private int id = -1;
	private String name = "";

	private String serialNumber = "";
	private String subjectName = "";
	private boolean revoked = false;

	private GregorianCalendar dateIssued = new GregorianCalendar();
	private GregorianCalendar dateRevoked = new GregorianCalendar();
	private GregorianCalendar notValidAfter = new GregorianCalendar();
	
	@Override
	protected void init() {
		this.setInheritPrivilegesFromObject(new PKI());
		this.humanReadableName = "Issued Certificate";
		this.humanReadableNamePlural = "Issued Certificates";

	}
	
	public IssuedCertificate() {
		init();
	}

	/**
	 * Reads the current row: name and serialNumber both take serial_number, revoked is true only
	 * when is_revoked equals 1, and the three epoch columns become calendars through
	 * DateUtils.getGCFromEpoch.
	 */
	public IssuedCertificate(ResultSet rs) throws SQLException {
		init();
        this.id = rs.getInt("certificate_id");
        this.name = rs.getString("serial_number");
        this.serialNumber = rs.getString("serial_number");
		this.subjectName = rs.getString("subject_name");
		this.revoked = rs.getInt("is_revoked") == 1;
		this.dateIssued = DateUtils.getGCFromEpoch(rs.getLong("issued_date_epoch"));
		this.dateRevoked = DateUtils.getGCFromEpoch(rs.getLong("revoked_date_epoch"));
		this.notValidAfter = DateUtils.getGCFromEpoch(rs.getLong("not_after_date_epoch"));
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}
	
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectName() {
		return this.subjectName;
	}
	
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	
	public boolean isRevoked() {
		return this.revoked;
	}
	
	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}
	
	/**
	 * Revocation takes precedence over expiry, so a revoked certificate that is also past
	 * notValidAfter still reports "Revoked". Otherwise "Expired" when notValidAfter is before the
	 * moment of the call, else "Issued".
	 */
	public String getStatus() {
		if (this.revoked)
			return "Revoked";
		else {
			if (this.notValidAfter.before(new GregorianCalendar()))
				return "Expired";
		}
		return "Issued";
	}

	public GregorianCalendar getDateIssued() {
		return this.dateIssued;
	}
	
	public void setDateIssued(GregorianCalendar dateIssued) {
		this.dateIssued = dateIssued;
	}
	
	public GregorianCalendar getDateRevoked() {
		return this.dateRevoked;
	}
	
	public void setDateRevoked(GregorianCalendar dateRevoked) {
		this.dateRevoked = dateRevoked;
	}
	
	public GregorianCalendar getNotValidAfter() {
		return this.notValidAfter;
	}
	
	public void setNotValidAfter(GregorianCalendar notValidAfter) {
		this.notValidAfter = notValidAfter;
	}

	/**
	 * Certificates are not created through this object; the call reports failure.
	 */
	@Override
	public boolean create(Account user) {
		return false;
	}

	@Override
	public CRUDObject read(Account user) {
		return new IssuedCertificateHelper().read(this.id, user);
	}

	/**
	 * The helper's update acts only on the revoked flag, so other changed fields are not saved.
	 */
	@Override
	public boolean update(Account user) {
		return new IssuedCertificateHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return false;
	}

	@Override
    public int getObjectID() {
    	return ObjectConstants.TYPE_ISSUED_CERTIFICATE;
    }
    
	/**
	 * The revocation date is written only for revoked certificates; for others dateRevoked holds
	 * whatever the row or constructor set.
	 */
	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
		desc.addAttribute("ID", this.id);
		desc.addAttribute("Serial Number", this.serialNumber, true);
		desc.addAttribute("Subject Name", this.subjectName, false);
		desc.addAttribute("Date Issued", this.dateIssued);
		desc.addAttribute("Expires",this.notValidAfter);
		desc.addAttribute("Revoked", this.revoked);
		if (this.revoked)
			desc.addAttribute("Date Revoked", this.dateRevoked);
		return desc.toString();
	}

}
