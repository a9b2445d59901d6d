/*
 * Builds one binary APNs check-in packet per MDM endpoint when the notification is constructed,
 * and keeps it for sending. If the endpoint lacks a UDID or APN token, both are looked up again by
 * record ID before the build. Any failure leaves the bytes null, which makes isValid false. Only
 * APNS-type connections accept it, and the stored bytes are written as they are or concatenated by
 * batchPushes. Equality and hashing go by the endpoint's APN token, while contentEquals treats any
 * two check-ins as matching.
 */
package com.pelreren.jss.pushnotification.notifications;

import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileUserPushToken;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.PushNotificationConnection;
import com.pelreren.jss.pushnotification.connection.APNSConnectionException;
import com.pelreren.jss.pushnotification.connections.ApplePushNotificationServiceConnection;
import com.pelreren.jss.pushnotification.endpoints.AppleMDMPushCapableEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class AppleMDMCheckInNotification extends PushNotification<AppleMDMPushCapableEndpoint, ApplePushNotificationServiceConnection> {

	private final static  Logger jamfLog = Logger.getLogger(AppleMDMCheckInNotification.class);


	/**
	 * Null when the build failed; otherwise the full packet returned by getIndividualPushBytes.
	 */
	private byte[] pushBytes;

	public AppleMDMCheckInNotification(AppleMDMPushCapableEndpoint endPoint) {
		super(endPoint);
		// Built once here, so later changes to the endpoint do not alter the stored packet.
		initPushBytes();
	}

	@Override
	public ApplePushNotificationServiceConnection createNewPushConnection() {
		return new ApplePushNotificationServiceConnection();
	}

	@Override
	public boolean isApplicableForConnection(PushNotificationConnection connection) {
		// Rejects null and any connection whose type is not APNS.
		return connection != null && connection.getTypeIdentifier() == PushNotificationConnection.ConnectionType.APNS;
	}


	@Override
	public boolean isValid() {
		return pushBytes != null && pushBytes.length > 0;
	}

	private void initPushBytes(){
		try {
			pushBytes = toAdvancedMDMCheckinBytes(getEndPoint());
		} catch (Exception e) {
			pushBytes = null;
			jamfLog.warn("Unable to create push notification for device: " + getEndPoint() + ". " + e.getLocalizedMessage() );
		}
	}

	/**
	 * Turns a hex token into bytes two digits at a time, after removing spaces and upper-casing.
	 * For example, "ab cd" becomes "ABCD", which yields 0xAB and 0xCD, a 2-byte array.
	 */
	private static byte[] getTokenBytes(String token){
		String normalizedToken = token.replace(" ", ""); //  remove spaces

		normalizedToken = normalizedToken.toUpperCase(); //  Normalize the string

		byte[] outputArray = new byte[normalizedToken.length()/2];

		for (int i = 0; i<normalizedToken.length(); i+=2) {
			String substring;
			if(i+2>normalizedToken.length()){
				substring = normalizedToken.substring(i,i+1);
			}else{
				substring = normalizedToken.substring(i,i+2);
			}
			outputArray[i/2] = (byte)Integer.parseInt(substring,16);
		}
		return outputArray;

	}

	/**
	 * Big-endian two-byte length prefix taken from the low 16 bits of the value. For example, 300
	 * gives 0x01 0x2C, and anything above 65535 loses its high bits.
	 */
	private static byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)( (value >>> 8) & 0xff),
				(byte)( value & 0xff) }; 
	}


	/**
	 * Fills a blank token or UDID from a lookup by record ID for computers, mobile devices and
	 * user push tokens; user push tokens use their computer's ID. The looked-up pair holds the
	 * token on the left and the UDID on the right and is fetched at most once per call. A blank
	 * looked-up value returns early and leaves the field blank, so the caller's recheck throws.
	 * The endpoint is changed in place and then returned.
	 */
	private static AppleMDMPushCapableEndpoint refreshEndpoint(AppleMDMPushCapableEndpoint device) {
		boolean blankToken = StringUtils.isBlank(device.getAPNToken());
		boolean blankUDID = StringUtils.isBlank(device.getUDID());
		Pair<String,String> pair = null;
		int id = -1;

		if( device instanceof ComputerShell ){
			final ComputerShell cs = (ComputerShell)device;
            id = cs.getID();

			if( blankToken ){
				pair = ComputerHelper.lookupAPNTokenAndUDIDFromID(id);
				if(pair != null && !StringUtils.isBlank(pair.getLeft())) ((ComputerShell)device).setApnToken(pair.getLeft());
				else return device;
			}

			if( blankUDID ){
				if( pair == null ) pair = ComputerHelper.lookupAPNTokenAndUDIDFromID(id);

				if(pair != null && !StringUtils.isBlank(pair.getRight())) ((ComputerShell)device).setUdid(pair.getRight());
				else return device;
			}

		}else if( device instanceof MobileDeviceShell){
			final MobileDeviceShell mds = (MobileDeviceShell)device;
            id = mds.getID();

			if( blankToken ){
				pair = MobileDeviceHelper.lookupAPNTokenAndUDIDFromID(id);
				if(pair != null && !StringUtils.isBlank(pair.getLeft())) ((MobileDeviceShell)device).setApnToken(pair.getLeft());
				else return device;
			}

			if( blankUDID ){
				if( pair == null ) pair = MobileDeviceHelper.lookupAPNTokenAndUDIDFromID(id);

				if(pair != null && !StringUtils.isBlank(pair.getRight())) ((MobileDeviceShell)device).setUdid(pair.getRight());
				else return device;
			}

		}else if( device instanceof UserPushToken){
			final UserPushToken upt = (UserPushToken)device;
			final ComputerShell cs = upt.getComputer();
            id = cs.getID();

			if( blankToken ){

				pair = ComputerHelper.lookupAPNTokenAndUDIDFromID(id);
				if(pair != null && !StringUtils.isBlank(pair.getLeft())) {
					cs.setApnToken(pair.getLeft());
					upt.setComputer(cs);
				}else return device;
			}
			if( blankUDID ){
				if( pair == null ) pair = ComputerHelper.lookupAPNTokenAndUDIDFromID(id);

				if(pair != null && !StringUtils.isBlank(pair.getRight())){
					cs.setUdid(pair.getRight());
					upt.setComputer(cs);
				}else return device;
			}

		}else if( device instanceof MobileUserPushToken){
			// nothing to refresh
		}else{
			// Unknown endpoint types come back unchanged, so the recheck in the caller throws if
			// their fields are still blank.
			jamfLog.error("Unable to refresh object: " + device.getClass().getName() + " with toString: " + device.toString()); 
		}

		return device;
	}

	/**
	 * Writes the APNs enhanced binary format in this order: command byte 1, a 4-byte identifier, a
	 * 4-byte expiry, a 2-byte token length with the token, and a 2-byte payload length with a JSON
	 * payload.
	 */
	private byte[] toAdvancedMDMCheckinBytes(AppleMDMPushCapableEndpoint device) throws Exception {

		jamfLog.debug("Checking bytes for MDM message!");

		// A blank UDID or token triggers one refresh; if either is still blank afterwards, the
		// build fails with APNSConnectionException.
		if( getEndPoint() == null || StringUtils.isBlank(device.getUDID()) || StringUtils.isBlank(device.getAPNToken()) ){ // If any are missing we look up the UDID and Token again
			device = refreshEndpoint(device);

			if( getEndPoint() == null || StringUtils.isBlank(device.getUDID()) || StringUtils.isBlank(device.getAPNToken()) ){
				throw (new APNSConnectionException("A required field (UDID, APN Token) was empty."));
			}else{
				jamfLog.debug("Refresh of object: " + device.toString() + " seemed to have fixed the issue.");
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//Add the command byte 1 to the payload
		baos.write(1);

		// The identifier hashes the UDID together with the current millisecond time, so repeated
		// pushes to one device usually get different identifiers.
		String identifier = device.getUDID() + ":" + System.currentTimeMillis();

		baos.write(ByteBuffer.allocate(4).putInt(identifier.hashCode()).array());

		// Expiry is one day (86,400,000 ms) ahead, converted to epoch seconds and stored as a
		// 4-byte int.
		Long expirationDate = (System.currentTimeMillis() + 86400000)/1000;

		baos.write(ByteBuffer.allocate(4).putInt(expirationDate.intValue()).array());


		String apnToken = device.getAPNToken();
		byte[] token = getTokenBytes(apnToken);

		if(token != null && token.length > 0){

			baos.write(intToByteArray(token.length));
			baos.write(token);

			// The payload carries the endpoint's push magic under the mdm key and the send time in
			// epoch seconds.
			String payload = "{\"mdm\":\"" + device.getPushMagic() + "\",\"time\":\"" + System.currentTimeMillis()/1000 + "\"}";

			byte[] payloadBytes = payload.getBytes(Charset.forName("UTF-8"));

			// The length prefix counts UTF-8 bytes, not characters.
			baos.write(intToByteArray(payloadBytes.length));
			baos.write(payloadBytes);
			baos.flush();
			baos.close();

			return baos.toByteArray();
		}else{
			throw (new APNSConnectionException("A required field (APN Token) was empty."));
		}

	}

	@Override
	public boolean equals(Object o){
		// Two check-ins are equal when their endpoints' APN tokens match, with a missing endpoint
		// or token counting as null. hashCode uses the same token and gives 0 for null, so the two
		// methods stay consistent.
		if(o instanceof AppleMDMCheckInNotification == false) return false;

		final AppleMDMCheckInNotification p = (AppleMDMCheckInNotification)o;
		final String thisAPNToken = (getEndPoint() == null) ? null : getEndPoint().getAPNToken();
		final String thatAPNToken =(p.getEndPoint() == null) ? null : p.getEndPoint().getAPNToken();

		return StringUtils.equals(thisAPNToken, thatAPNToken);
	}

	@Override
	public int hashCode(){
		if(getEndPoint() == null || getEndPoint().getAPNToken() == null) return 0;
		else return  getEndPoint().getAPNToken().hashCode();
	}

	@Override
	public boolean contentEquals(PushNotification<?, ?> p) {
		// Any two check-ins match whatever their endpoints, so grouping by contentEquals puts
		// every check-in into one group, whose batch is built below.
		return (p instanceof AppleMDMCheckInNotification == true);
	}

	@Override
	public byte[] getIndividualPushBytes() {
		return pushBytes;
	}

	@Override
	public byte[] batchPushes(Collection<PushNotification<?, ?>> pushes) {
		// Concatenates each push's individual bytes in iteration order; a write that throws
		// IOException is logged and that push is left out.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for(PushNotification<?,?> push :pushes){
			try {
				baos.write(push.getIndividualPushBytes());
			} catch (IOException e) {
				jamfLog.warn("Unable to batch push notification: " + push);
			} 
		}


		return baos.toByteArray();
	}
}
