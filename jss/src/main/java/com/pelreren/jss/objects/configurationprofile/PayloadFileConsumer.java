/*
 * Routes an uploaded file to the handler for the configuration profile payload it belongs to,
 * chosen by the payload's type string and the profile's device type. Each constant is an anonymous
 * subclass whose constructor registers it in a shared static map keyed by payload type, and
 * consume looks the handler up there and calls its doConsume. Handlers check the file name, copy
 * the file's content or a value derived from it into the payload, and report back through the
 * upload stats object: either an error message, or the name and argument of a page script to run
 * when the upload finishes.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.Custom;
import com.pelreren.jss.mdm.ipcu.payloads.Font;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.mdm.ipcu.payloads.WebClip;
import com.pelreren.jss.mdm.ipcu.payloads.loginwindow.Scripts;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class PayloadFileConsumer<T extends Payload> {

	private static final Logger jamfLog = Logger.getLogger(PayloadFileConsumer.class);
	/**
	 * Shared registry filled by the constructor. It must stay declared above the consumer
	 * constants, because static fields initialize in text order and each constant's constructor
	 * writes into this map.
	 */
	private static final Map<String, PayloadFileConsumer> PayloadConsumerMap = new HashMap<String, PayloadFileConsumer>();

	/**
	 * Only file names ending in one of the profile's supported icon extensions are accepted; the
	 * whole file is stored on the payload as raw bytes.
	 */
	public static final PayloadFileConsumer WebClipConsumer = new PayloadFileConsumer<WebClip>("com.apple.webClip.managed", DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(WebClip payload, ConfigurationProfile profile,
								 int index, String fileIdentifier, FileItem fileItem,
								 FileUploadListener.FileUploadStats fileUploadInformation,
								 Map<String, String> parameters) {

			if (StringUtils.endsWithAny(fileItem.getName(), profile.getSupportedIconExtensions())) {
				payload.setIcon(fileItem.get());
			} else {
				fileUploadInformation.setErrorMessage("File format not supported");
			}
		}
	};

	/**
	 * Accepts .cer, .der, .p12 and .pfx files, matched case-sensitively, so "key.P12" is rejected.
	 * The uploaded item, its content and its file name are stored on the payload.
	 */
	public static final PayloadFileConsumer CredentialsConsumerRoot = new PayloadFileConsumer<Credentials>(Credentials.PayloadRootType, DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(Credentials payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			if (fileItem.getName().endsWith(".cer") || fileItem.getName().endsWith(".der")
					|| fileItem.getName().endsWith(".p12") || fileItem.getName().endsWith(".pfx")) {
				payload.setUploadedFile(fileItem);
				try {
					// A read failure is reported on the upload, and processing stops.
					payload.setPayloadContent(payload.getUploadedFile().getInputStream());
					if (fileItem != null) {
						payload.setPayloadCertificateFileName(fileItem.getName());
					}

				} catch (Exception e) {
					jamfLog.error(e, e);
					fileUploadInformation.setErrorMessage("The certificate file could not be read");
					return;
				}

				String certificateSubject = payload.getCertificateSubject();
				if (certificateSubject.equals("Personal Information Exchange (PKCS12)") || certificateSubject.equals("")) {
					fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
				} else {
					fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
				}
			} else {
				fileUploadInformation.setErrorMessage("The file must use .cer, .der, .p12, or .pfx format");
			}
		}
	};

	/**
	 * Registered under the alternate credentials payload type so that payload gets exactly the
	 * same handling as the root type.
	 */
	public static final PayloadFileConsumer CredentialsConsumerPKCS1 = new PayloadFileConsumer<Credentials>(Credentials.PayloadAlternateType, DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(Credentials payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			CredentialsConsumerRoot.doConsume(payload, profile, index, fileIdentifier, fileItem, fileUploadInformation, parameters);
		}
	};

	/**
	 * Same delegation for the third credentials payload type; all three types share one code path.
	 */
	public static final PayloadFileConsumer CredentialsConsumerPKCS12 = new PayloadFileConsumer<Credentials>(Credentials.PayloadType, DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(Credentials payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			CredentialsConsumerRoot.doConsume(payload, profile, index, fileIdentifier, fileItem, fileUploadInformation, parameters);
		}
	};

	/**
	 * Derives a certificate fingerprint from the uploaded file and hands its hex form to the page,
	 * rather than keeping the file itself.
	 */
	public static final PayloadFileConsumer SCEPConsumer = new PayloadFileConsumer<SCEP>("com.apple.security.scep", DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(SCEP payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			try {
				payload.fillFingerprintWithCertificate(fileItem.getInputStream());
				// The script name is built from the payload's index, so it names the page function
				// for this SCEP payload.
				fileUploadInformation.setRunJavaScriptWhenDone("setFingerprint" + index);
				fileUploadInformation.setJavascriptParameter(payload.fingerprintToHex());
			} catch (IOException e) {
				jamfLog.error(e, e);
				fileUploadInformation.setErrorMessage("Could not read certificate");
			}
		}
	};

	/**
	 * The field identifier is matched case-insensitively to pick the login or the logout slot.
	 * Both slots are then re-read, so an earlier upload in the other slot is processed again.
	 */
	public static final PayloadFileConsumer ScriptsConsumer = new PayloadFileConsumer<Scripts>("com.apple.mcxloginscripts", DeviceType.COMPUTER) {
		@Override
		protected void doConsume(Scripts payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {

			if (fileIdentifier.toLowerCase().contains("FIELD_LOGIN_WINDOW_SCRIPTS_LOGIN".toLowerCase())) {
				payload.setUploadedLoginScript(fileItem);
				payload.resetLoginscriptData();
			} else if (fileIdentifier.toLowerCase().contains("FIELD_LOGIN_WINDOW_SCRIPTS_LOGOUT".toLowerCase())) {
				payload.setUploadedLogoutScript(fileItem);
				payload.resetLogoutscriptData();
			}

			// When both scripts are present, the logout block runs second and overwrites this
			// script name and parameter. For index 3 both blocks target "setName3", so the page
			// receives only the logout file name.
			if (payload.getUploadedLoginScript() != null) {
				try {
					payload.setLoginscriptData(payload.getUploadedLoginScript().getInputStream());
					payload.setLoginscriptFilename(payload.getUploadedLoginScript().getName());
					fileUploadInformation.setRunJavaScriptWhenDone("setName" + index);
					fileUploadInformation.setJavascriptParameter(payload.getUploadedLoginScript().getName());
				} catch (IOException e) {
					jamfLog.error(e, e);
					fileUploadInformation.setErrorMessage("Could not read login script");
				}
			}
			if (payload.getUploadedLogoutScript() != null) {
				try {
					payload.setLogoutscriptData(payload.getUploadedLogoutScript().getInputStream());
					payload.setLogoutscriptFilename(payload.getUploadedLogoutScript().getName());
					fileUploadInformation.setRunJavaScriptWhenDone("setName" + index);
					fileUploadInformation.setJavascriptParameter(payload.getUploadedLogoutScript().getName());
				} catch (IOException e) {
					jamfLog.error(e, e);
					fileUploadInformation.setErrorMessage("Could not read logout script");
				}
			}
		}
	};

	/**
	 * Only .ttf and .otf names are accepted, compared case-sensitively; the font is stored as the
	 * file's raw bytes.
	 */
	public static final PayloadFileConsumer FontConsumer = new PayloadFileConsumer<Font>("com.apple.font", DeviceType.COMPUTER, DeviceType.IOS) {

		@Override
		protected void doConsume(Font payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			if (fileItem.getName().endsWith(".ttf") || fileItem.getName().endsWith(".otf")) {
				payload.setFont(fileItem.get());
			} else {
				fileUploadInformation.setErrorMessage("File format not supported");
			}
		}
	};

	/**
	 * Accepts .plist uploads, parses them into the payload, and sends the page a JSON object built
	 * from the derived domain name and the parsed content.
	 */
	public static final PayloadFileConsumer CustomConsumer = new PayloadFileConsumer<Custom>("com.apple.ManagedClient.preferences", DeviceType.COMPUTER) {
		@Override
		protected void doConsume(Custom payload, ConfigurationProfile profile, int index, String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
			if (fileItem.getName().endsWith(".plist")) {
				payload.setUploadedFile(fileItem);
				jamfLog.debug("file to upload in OSX CP: " + payload.getUploadedFile().getName());
				try {
					payload.setData(payload.getUploadedFile().getInputStream());
					fileUploadInformation.setRunJavaScriptWhenDone("showContent" + index);
					JSONObject jsObj = new JSONObject();
					// JSONObject.append wraps each value in a JSON array, so the page receives,
					// for example, {"domain":["com.apple.dock"],"custom":[...]} rather than plain
					// strings.
					jsObj.append("domain", PayloadFileConsumer.getDomainName(payload.getUploadedFile().getName()));
					jsObj.append("custom", payload.getPayloadContent().toString());
					fileUploadInformation.setJavascriptParameter(jsObj.toString());
				} catch (Exception e) {
					fileUploadInformation.setErrorMessage("Problem uploading " + fileItem.getName() + ". Plist files must be in XML format. Try '/usr/bin/plutil -convert xml1 /path/to/file.plist'");
				}
			} else {
				fileUploadInformation.setErrorMessage("The file must use .plist format");
			}
		}
	};

	/**
	 * Key this consumer is registered under in the shared map.
	 */
	private final String payloadType;
	/**
	 * Profile device types this consumer handles; consume skips it for any other type.
	 */
	private final DeviceType[] deviceTypes;

	/**
	 * Strips the last extension from a file name: "com.apple.dock.plist" gives "com.apple.dock",
	 * "prefs" has no dot and is returned whole, ".plist" gives an empty string, and a blank or
	 * null name gives "".
	 */
	private static String getDomainName(String name) {
		int index;
		if (StringUtils.isNotBlank(name)) {
			if ((index = name.lastIndexOf('.')) == -1) {
				index = name.length();
			}
			name = name.substring(0, index);
		} else {
			name = "";
		}

		return name;
	}

	/**
	 * Registers the new instance under its payload type. A second consumer with the same type
	 * would replace the first in the map. Because the constructor is private, only the constants
	 * declared here can exist.
	 */
	private PayloadFileConsumer(String payloadType, DeviceType ... deviceTypes) {
		this.payloadType = payloadType;
		this.deviceTypes = deviceTypes;
		PayloadConsumerMap.put(payloadType, this);
	}

	protected abstract void doConsume(T payload, ConfigurationProfile profile,
			int index, String fileIdentifier, FileItem fileItem,
			FileUploadListener.FileUploadStats fileUploadInformation,
			Map<String, String> parameters);

	/**
	 * Entry point for an upload. If no consumer is registered for the payload's type, or the
	 * profile's device type is not among that consumer's types, the call does nothing and sets no
	 * error on the upload stats.
	 */
	public static void consume(Payload payload, ConfigurationProfile profile,
			int index, String fileIdentifier, FileItem fileItem,
			FileUploadListener.FileUploadStats fileUploadInformation,
			Map<String, String> parameters) {
		PayloadFileConsumer consumer;
		if ((consumer = PayloadConsumerMap.get(payload.getPayloadType())) != null &&
				ArrayUtils.contains(consumer.deviceTypes, profile.getDeviceType())) {
			consumer.doConsume(payload, profile, index, fileIdentifier, fileItem, fileUploadInformation, parameters);
		}
	}
}
