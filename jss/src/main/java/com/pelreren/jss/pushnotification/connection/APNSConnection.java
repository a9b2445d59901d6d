/*
 * Opens a TLS client connection to an Apple push gateway, authenticating with the PKCS12
 * certificate from a push keystore. The keystore comes from the given device when one is passed,
 * or from the MDM keystore when none is. The constructor does all setup in one pass: it loads the
 * keystore, rejects an expired certificate and picks the production or development host from the
 * certificate subject. It then builds the chain getKeyManagerFactory, getSSLContext,
 * createSocketFactory, getAPNSSocket and keeps the socket's output stream for write. Host and port
 * come from overridable getters called during construction, so a subclass can point the same setup
 * at another service. Each close also starts a separate feedback connection on the thread pool.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;
import com.pelreren.jss.objects.ApplePushNotificationCapable;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * The APNSConnection class is a wrapper around SSLSocket, basically. This
 * wrapper is useful for storing bookkeeping information about the socket.
 */
public class APNSConnection extends PriorityRunnable {
	
	/**
	 * Shared by every instance; each message carries hashCode() so log lines from concurrent
	 * connections can be told apart.
	 */
	private static final Logger jamfLog = Logger.getLogger(APNSConnection.class);
	
	protected SSLSocket apnsSocket;
	private String host;
	/**
	 * Only an initial value; the constructor always replaces it from the production or development
	 * port getter before connecting.
	 */
	private int port = 2195;
	private OutputStream apnsSocketOutputStream;
	private PushNotificationKeystore pushNotificationKeystore;
	/**
	 * Parsed once in the constructor from the raw keystore bytes and reused by
	 * getKeyManagerFactory.
	 */
	private KeyStore apnsKeyStore;
	/**
	 * Kept so close can open a feedback connection for the same device, or for the MDM keystore
	 * when null.
	 */
	private ApplePushNotificationCapable applePushCapable;
	
	
	public APNSConnection() throws APNSConnectionException, PushNotificationException {
		this(null);
	}
	
	/**
	 * Three cases: a device with a keystore uses that keystore, a null device uses the MDM
	 * keystore, and a device without one fails. pushNotificationKeystore must be assigned before
	 * getAPNSKeystoreFromBytes, because that method reads the password through this field. Every
	 * failure, including the exceptions thrown here, lands in the outer catch and is rethrown as a
	 * new APNSConnectionException that keeps only the message.
	 */
	APNSConnection(ApplePushNotificationCapable pc) throws APNSConnectionException, PushNotificationException {
		try {
			applePushCapable = pc;
			apnsSocket = null;
			if(pc != null && pc.getPushNotificationKeystore() != null) {
				pushNotificationKeystore = pc.getPushNotificationKeystore();
				apnsKeyStore = getAPNSKeystoreFromBytes(pushNotificationKeystore.getKeystoreAsRawBytes());
			} else if(pc == null) {
				pushNotificationKeystore = PushNotificationKeystoreHelper.getMdmKeystore();
				apnsKeyStore = getAPNSKeystoreFromBytes(pushNotificationKeystore.getKeystoreAsRawBytes());
			} else if(pc.getPushNotificationKeystore() == null){
				throw new APNSConnectionException("Unable to find APNs keystore for device " + pc.getPushToken());
			} 
			// Checked before any network work, so an expired certificate fails without opening a
			// socket.
			if(pushNotificationKeystore.getExpirationDate().before(new Date())) {
				throw new APNSConnectionException("APNs Certificate is expired.");
			}
			boolean isProduction = getIsProduction(pushNotificationKeystore);
			// These getters are virtual, so in a subclass its overrides decide the endpoint even
			// while this superclass constructor is still running.
			if(isProduction) {
				host = getProductionURL();
				port = getProductionPort();
			} else {
				host = getDevelopmentURL();
				port = getDevelopmentPort();
			}
			jamfLog.debug("Attempting to Create APNS Socket Connection to \"" + host + ":" + port + "\" (" + hashCode() + ")");
			apnsSocket = getAPNSSocket();
			// getAPNSSocket reports failure by returning null rather than throwing, so null
			// becomes the exception here.
			if(apnsSocket == null) {
				jamfLog.error("Unable to connect to APN server (" + hashCode() + ")");
				throw new APNSConnectionException("Unable to connect to APN server \"" + host + ":" + port + "\"");
			}
			jamfLog.debug("APNS Socket Created (" + hashCode() + ")");
			apnsSocketOutputStream = apnsSocket.getOutputStream();
		} catch(Exception e) {
			jamfLog.error("Exception in APNSConnection: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
			throw new APNSConnectionException(e.getLocalizedMessage());
		}
	}
	
	String getKeystorePassword() {
		return pushNotificationKeystore.getKeystorePassword();
	}
	
	/**
	 * The match is a case-sensitive substring test on the subject's string form. For example, a
	 * subject containing "Apple Development IOS Push Services" gives false, and any other subject
	 * gives true.
	 */
	boolean getIsProduction(PushNotificationKeystore keystore) {
		// A certificate whose subject mentions "Development" is treated as a development certificate
		try {
			return String.valueOf(keystore.getPushCertificate().getSubjectX500Principal()).indexOf("Development") == -1;
		} catch(Exception e) {
			// Certificate could not be read, assuming production.
			return true;
		}
	}
	
	/**
	 * Synchronized so writes from several threads are not interleaved on the socket. Each call
	 * flushes immediately, so every payload goes out as soon as it is written.
	 */
	public synchronized void write(byte[] data) throws IOException {
		boolean debugEnabled = jamfLog.isDebugEnabled();
		if(debugEnabled){
			jamfLog.debug("Writing data \"" + new String(data) + "\" to \"" + host + ":" + port + "\" (" + hashCode() + ")");
		}
		apnsSocketOutputStream.write(data);
		apnsSocketOutputStream.flush();
		if(debugEnabled){
			jamfLog.debug("Data \"" + new String(data) + "\" written to \"" + host + ":" + port + "\" (" + hashCode() + ")");
		}
	}
	
	/**
	 * Fields are nulled after closing, so a second call skips both steps and isAlive reports false
	 * afterwards. checkFeedback still runs on every call.
	 */
	public synchronized void close() throws IOException, PushNotificationException {
		jamfLog.debug("Attempting to close APNS Socket Connection... (" + hashCode() + ")");
		if(apnsSocketOutputStream != null) {
			jamfLog.debug("Attempting to close APNS Socket Output Stream... (" + hashCode() + ")");
			apnsSocketOutputStream.close();
			apnsSocketOutputStream = null;
			jamfLog.debug("Closed APNS Socket Output Stream (" + hashCode() + ")");
		}
		if(apnsSocket != null && ! apnsSocket.isClosed()) {
			jamfLog.debug("Attempting to close APNS Socket... (" + hashCode() + ")");
			apnsSocket.close();
			apnsSocket = null;
			jamfLog.debug("Closed APNS Socket (" + hashCode() + ")");
		}
		jamfLog.debug("Closed APNS Socket Connection (" + hashCode() + ")");
		checkFeedback();
	}
	
	/**
	 * Constructing the feedback connection opens its socket here, on the caller's thread; only the
	 * read and processing happen on the pool. Connection failures are logged and not passed on to
	 * close's caller.
	 */
	protected void checkFeedback() throws PushNotificationException {
		// Query the feedback service on a separate connection in the thread pool
		try {
			APNSFeedbackConnection feedbackConnection = new APNSFeedbackConnection(applePushCapable);
			ThreadPool.submit(feedbackConnection);
		} catch(APNSConnectionException e) {
			jamfLog.error("Error getting feedback: ", e);
			jamfLog.debug("Exception", e);
		}
	}
	
	/**
	 * Any socket still open is closed first, so the new one replaces it. The 5000 ms read timeout
	 * bounds each blocking read. Any exception while connecting is logged and turned into a null
	 * return.
	 */
	synchronized SSLSocket getAPNSSocket() {
		try {
			if(apnsSocket != null && ! apnsSocket.isClosed()) {
				jamfLog.warn("An APNS Socket was created while a existing one is still open. Closing the previous socket. (" + hashCode() + ")");
				try {
					apnsSocket.close();
					apnsSocket = null;
				} catch(IOException e) {
					jamfLog.error("Exception in getAPNSSocket (closing socket): " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
					jamfLog.debug("Exception", e);
				}
			}
			SSLSocketFactory apnSocketFactory = createSocketFactory();
			SSLSocket socket = (SSLSocket) apnSocketFactory.createSocket(host,port);
			socket.setSoTimeout(5000);
			return socket;
		} catch(Exception e) {
			jamfLog.error("Exception (" + e.getClass() + " : " + e.getLocalizedMessage() + ") in getAPNSSocket (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		}
		return null;
	}
	
	/**
	 * Checked SSL setup errors are logged and give null.
	 */
	SSLSocketFactory createSocketFactory() {
		try{
			return getSSLContext().getSocketFactory();
		} catch(NoSuchAlgorithmException e) {
			jamfLog.error("Exception in createSocketFactory: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(KeyManagementException e) {
			jamfLog.error("Exception in createSocketFactory: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		}
		jamfLog.warn("createSocketFactory was unable to return successfully (" + hashCode() + ")");
		return null;
	}
	
	/**
	 * Passing null trust managers and a null random source makes the JSSE defaults apply. Only the
	 * key managers come from the APNs keystore, which supplies the client certificate.
	 */
	SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		KeyManagerFactory apnsKeyManagerFactory = getKeyManagerFactory();
		if(apnsKeyManagerFactory == null) {
			jamfLog.warn("createSocketFactory was unable to return successfully (" + hashCode() + ")");
			return null;
		}
		SSLContext sslc = SSLContext.getInstance("TLS");
		sslc.init(apnsKeyManagerFactory.getKeyManagers(), null, null);
		return sslc;
	}
	
	/**
	 * The algorithm is taken from the JVM security property, falling back to "SunX509" when unset.
	 * The factory is unlocked with the same password that opened the keystore. It returns null
	 * when the keystore is missing or on any listed exception.
	 */
	KeyManagerFactory getKeyManagerFactory() {
		String sslAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if(sslAlgorithm == null) {
			sslAlgorithm = "SunX509";
		}
		jamfLog.debug("getKeyManagerFactory will use the following SSL Algorithm: " + sslAlgorithm + " (" + hashCode() + ")");
		try {
			KeyManagerFactory apnsKeyManagerFactory = KeyManagerFactory.getInstance(sslAlgorithm);
			KeyStore ks = getAPNSKeystore();
			if(ks == null) {
				jamfLog.warn("getKeyManagerFactory was unable to return successfully (" + hashCode() + ")");
				return null;
			}
			apnsKeyManagerFactory.init(ks, getKeystorePassword().toCharArray());
			return apnsKeyManagerFactory;
		} catch(NoSuchAlgorithmException e) {
			jamfLog.error("Exception in getKeyManagerFactory: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(UnrecoverableKeyException e) {
			jamfLog.error("Exception in getKeyManagerFactory: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(KeyStoreException e) {
			jamfLog.error("Exception in getKeyManagerFactory: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		}
		jamfLog.warn("getKeyManagerFactory was unable to return successfully (" + hashCode() + ")");
		return null;
	}
	
	KeyStore getAPNSKeystore() {
		return apnsKeyStore;
	}
	
	/**
	 * Reads the bytes as PKCS12, with the password from the current pushNotificationKeystore. It
	 * returns null on failure, so the constructor goes on and the error shows up later when the
	 * key manager factory is built.
	 */
	KeyStore getAPNSKeystoreFromBytes(byte[] keystoreBytes) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ByteArrayInputStream bais = new ByteArrayInputStream(keystoreBytes);
			ks.load(bais, getKeystorePassword().toCharArray());
			return ks;
		} catch(FileNotFoundException e) {
			jamfLog.error("Exception in getAPNSKeystore: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(KeyStoreException e) {
			jamfLog.error("Exception in getAPNSKeystore: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(NoSuchAlgorithmException e) {
			jamfLog.error("Exception in getAPNSKeystore: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(CertificateException e) {
			jamfLog.error("Exception in getAPNSKeystore: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		} catch(IOException e) {
			jamfLog.error("Exception in getAPNSKeystore: " + e.getLocalizedMessage() + " (" + hashCode() + ")",e);
			jamfLog.debug("Exception", e);
		}
		jamfLog.warn("getAPNSKeystore was unable to return successfully (" + hashCode() + ")");
		return null;
	}
	
	public String getProductionURL() {
		return PushNotificationServerURL.instance().getApnsURL();
	}
	
	public int getProductionPort() {
		return PushNotificationServerURL.instance().getApnsURLPort();
	}
	
	public String getDevelopmentURL() {
		return PushNotificationServerURL.instance().getApnsDevelopmentURL();
	}
	
	public int getDevelopmentPort() {
		return PushNotificationServerURL.instance().getApnsDevelopmentURLPort();
	}
	
	/**
	 * A static, null-tolerant check for pooled or cached connections. It only looks at local
	 * state, so a peer that has silently dropped the link can still count as alive.
	 */
	public static boolean isAlive(APNSConnection con) {
		if(con == null || con.apnsSocketOutputStream == null || con.apnsSocket == null || con.apnsSocket.isOutputShutdown()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only later password lookups through getKeystorePassword see the new value; the keystore
	 * already parsed into apnsKeyStore and the open socket stay as they are.
	 */
	public void setPushNotificationKeystore(PushNotificationKeystore pushNotificationKeystore) {
		this.pushNotificationKeystore = pushNotificationKeystore;
	}
	
	/**
	 * Reads single bytes from the connection's socket and prints each one for as long as that
	 * socket is non-null and open. A read error, including a timeout, ends the loop.
	 */
	private class APNSConnectionReadMonitor implements Runnable {

		private APNSConnection connection;
		
		public APNSConnectionReadMonitor(APNSConnection conn) {
			connection = conn;
		}
		
		@Override
		public void run() {
			try {
				while(connection.apnsSocket != null && !connection.apnsSocket.isClosed()) {
					System.out.println("APNS Read: " + connection.apnsSocket.getInputStream().read());
				}
			} catch(IOException e) {
				jamfLog.debug("Reading Error Response: ", e);
				jamfLog.debug("Exception", e);
			}
		}
		
	}

	/**
	 * The base connection does no work when run; APNSFeedbackConnection overrides this with its
	 * read-and-save step.
	 */
	@Override
	public void run() { }
	
}
