/*
 * Models a proxy settings payload whose values live in a nested dictionary named Proxies and are
 * mirrored in typed fields used by the form. A form post enters through
 * readObjectChangesFromRequest. It writes the typed fields through the setters, counts a blank
 * host on any enabled proxy (or a blank auto config URL) as an error, and copies the fields into
 * the dictionary only when the error count is zero. Parsed data enters through the DefaultData
 * constructor or through setProxies(Node), and only the latter also refills the typed fields from
 * the dictionary. appendXML writes the parent payload data and then the dictionary, so the
 * dictionary is the state that reaches the output, and the typed fields reach it only through
 * setProxiesPlistFields.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Proxies extends Payload {

	/* public fields relating to the actual config profile */
	public static final String PayloadType = "com.apple.SystemConfiguration";

	/* This is a dict inside the payload */
	private DefaultData Proxies;

	/*
	 * The following fields are used to identify fields in the request that
	 * provide information about the object
	 */
	public final static String SIDE_TAB_PROXIES = "Proxies";
	/**
	 * Request parameter names are these prefixes plus an underscore and the payload index, for
	 * example FIELD_HTTP_PROXY_HOST_2 for index 2. For the ENABLE names only the presence of the
	 * parameter is checked; its value is never read.
	 */
	public final static String FIELD_ENABLE_HTTP_PROXY = "FIELD_ENABLE_HTTP_PROXY";
	public final static String FIELD_HTTP_PROXY_HOST = "FIELD_HTTP_PROXY_HOST";
	public final static String FIELD_HTTP_PROXY_PORT = "FIELD_HTTP_PROXY_PORT";
	public final static String FIELD_ENABLE_HTTPS_PROXY = "FIELD_ENABLE_HTTPS_PROXY";
	public final static String FIELD_HTTPS_PROXY_HOST = "FIELD_HTTPS_PROXY_HOST";
	public final static String FIELD_HTTPS_PROXY_PORT = "FIELD_HTTPS_PROXY_PORT";
	public final static String FIELD_ENABLE_FTP_PROXY = "FIELD_ENABLE_FTP_PROXY";
	public final static String FIELD_FTP_PROXY_HOST = "FIELD_FTP_PROXY_HOST";
	public final static String FIELD_FTP_PROXY_PORT = "FIELD_FTP_PROXY_PORT";
	public final static String FIELD_ENABLE_SOCKS_PROXY = "FIELD_ENABLE_SOCKS_PROXY";
	public final static String FIELD_SOCKS_PROXY_HOST = "FIELD_SOCKS_PROXY_HOST";
	public final static String FIELD_SOCKS_PROXY_PORT = "FIELD_SOCKS_PROXY_PORT";
	public final static String FIELD_ENABLE_RTSP_PROXY = "FIELD_ENABLE_RTSP_PROXY";
	public final static String FIELD_RTSP_PROXY_HOST = "FIELD_RTSP_PROXY_HOST";
	public final static String FIELD_RTSP_PROXY_PORT = "FIELD_RTSP_PROXY_PORT";
	public final static String FIELD_ENABLE_GOPHER_PROXY = "FIELD_ENABLE_GOPHER_PROXY";
	public final static String FIELD_GOPHER_PROXY_HOST = "FIELD_GOPHER_PROXY_HOST";
	public final static String FIELD_GOPHER_PROXY_PORT = "FIELD_GOPHER_PROXY_PORT";

	/**
	 * FTP passive is a lone flag with no host or port parameter beside it.
	 */
	public final static String FIELD_ENABLE_FTP_PASSIVE = "FIELD_ENABLE_FTP_PASSIVE";

	/**
	 * When this flag is posted, the URL parameter must be non-blank or an error is recorded
	 * against the URL field.
	 */
	public final static String FIELD_ENABLE_AUTO_PROXY_CONFIG = "FIELD_ENABLE_AUTO_PROXY_CONFIG";
	public final static String FIELD_AUTO_PROXY_CONFIG_URL = "FIELD_AUTO_PROXY_CONFIG_URL";

	public final static String FIELD_EXCEPTIONS = "FIELD_EXCEPTIONS";

	/* public fields relating to the plist and the actual config profile */
	public static final String PLIST_FIELD_ENABLE_HTTP_PROXY = "HTTPEnable";
	/**
	 * Keys inside the nested Proxies dictionary; the copy in setProxies(DefaultData) and both sync
	 * methods look values up by these exact strings.
	 */
	public static final String PLIST_FIELD_HTTP_PROXY_HOST = "HTTPProxy";
	public static final String PLIST_FIELD_HTTP_PROXY_PORT = "HTTPPort";
	public static final String PLIST_FIELD_ENABLE_HTTPS_PROXY = "HTTPSEnable";
	public static final String PLIST_FIELD_HTTPS_PROXY_HOST = "HTTPSProxy";
	public static final String PLIST_FIELD_HTTPS_PROXY_PORT = "HTTPSPort";
	public static final String PLIST_FIELD_ENABLE_FTP_PROXY = "FTPEnable";
	public static final String PLIST_FIELD_FTP_PROXY_HOST = "FTPProxy";
	public static final String PLIST_FIELD_FTP_PROXY_PORT = "FTPPort";
	public static final String PLIST_FIELD_ENABLE_SOCKS_PROXY = "SOCKSEnable";
	public static final String PLIST_FIELD_SOCKS_PROXY_HOST = "SOCKSProxy";
	public static final String PLIST_FIELD_SOCKS_PROXY_PORT = "SOCKSPort";
	public static final String PLIST_FIELD_ENABLE_RTSP_PROXY = "RTSPEnable";
	public static final String PLIST_FIELD_RTSP_PROXY_HOST = "RTSPProxy";
	public static final String PLIST_FIELD_RTSP_PROXY_PORT = "RTSPPort";
	public static final String PLIST_FIELD_ENABLE_GOPHER_PROXY = "GopherEnable";
	public static final String PLIST_FIELD_GOPHER_PROXY_HOST = "GopherProxy";
	public static final String PLIST_FIELD_GOPHER_PROXY_PORT = "GopherPort";

	public static final String PLIST_FIELD_ENABLE_FTP_PASSIVE = "FTPPassive";

	public static final String PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG = "ProxyAutoConfigEnable";
	public static final String PLIST_FIELD_AUTO_PROXY_CONFIG_URL = "ProxyAutoConfigURLString";

	/**
	 * Exceptions holds a list of strings kept only in the dictionary, with no typed mirror field
	 * among the private fields below.
	 */
	public static final String PLIST_FIELD_EXCEPTIONS = "Exceptions";

	/* Private Fields specific to the plist */
	private long httpEnable = 0;
	/**
	 * Typed copies of the dictionary values. The request reader sets enable and passive flags to 1
	 * or 0, ports of 0 or less are never written out by putProxyPort, and an empty string stands
	 * for an unset host or URL.
	 */
	private String httpProxy = "";
	private long httpPort = 0;
	private long httpsEnable = 0;
	private String httpsProxy = "";
	private long httpsPort = 0;
	private long ftpEnable = 0;
	private String ftpProxy = "";
	private long ftpPort = 0;
	private long socksEnable = 0;
	private String socksProxy = "";
	private long socksPort = 0;
	private long rtspEnable = 0;
	private String rtspProxy = "";
	private long rtspPort = 0;
	private long gopherEnable = 0;
	private String gopherProxy = "";
	private long gopherPort = 0;
	private long ftpPassive = 0;
	private long proxyAutoConfigEnable = 0;
	private String proxyAutoConfigURLString = "";

	/**
	 * Builds an empty payload; setDefaults gives it a fresh, empty Proxies dictionary.
	 */
	public Proxies() {
		super(PayloadType, SIDE_TAB_PROXIES, "");
		setDefaults();
	}

	/**
	 * Same as the no-argument constructor but passes the description on to the base class.
	 */
	public Proxies(String payloadDescription) {
		super(PayloadType, SIDE_TAB_PROXIES, payloadDescription);
		setDefaults();
	}

	/**
	 * Wraps the node in DefaultData and continues in the DefaultData constructor, so turning the
	 * node into values is left to DefaultData.
	 */
	public Proxies(Node n) {
		this(new DefaultData(n));
	}

	/**
	 * The typed fields are not filled here and keep their initial values; only the dictionary
	 * receives data.
	 */
	public Proxies(DefaultData data) {
		super(PayloadType, SIDE_TAB_PROXIES, "");
		setDefaults();

		// The outer data must carry the nested dictionary under the key Proxies; without it the
		// payload keeps an empty dictionary.
		if (data.get(SIDE_TAB_PROXIES) != null) {
			// The value under that key must be a DefaultData, or the cast throws
			// ClassCastException.
			setProxies((DefaultData) data.get(SIDE_TAB_PROXIES));
		}
	}

	/**
	 * Replaces the dictionary with a new one named Proxies, so calling it on a filled payload
	 * discards every stored setting, exceptions included, while the typed fields keep their
	 * values.
	 */
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		Proxies = new DefaultData();
		Proxies.setName(SIDE_TAB_PROXIES);
	}

	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
			throws ConfigurationProfileException {
		// The parent data is appended before the dictionary, so both go under the same parent node
		// in that order.
		super.appendXMLParent(doc, parent);
		Proxies.appendXML(doc, parent);
	}

	public void fromXML(Node parent) {
		// Delegates to the base class, passing this payload as the target object.
		super.fromXML(parent, this);
	}

	public boolean isAllowMultiplePayloads() {
		// Constant false for every instance.
		return false;
	}

	/*
	 * The following methods provide access to the DefaultData object.
	 */
	public DefaultData getProxies() {
		// Returns the field itself rather than a copy, so changes a caller makes through it are
		// what appendXML later writes.
		return Proxies;
	}

	public void setProxies(Node n) {
		// Loads the dictionary from the node first, then refills the typed fields; the refill must
		// come second so the fields match the newly loaded values.
		Proxies.initWithXML(n);

		// fill local variables from the plist
		fillLocalVariables();
	}

	/*
	 * Fills the local variables from the values in the plist.
	 */
	private void fillLocalVariables() {
		// Each value goes through the typed helpers, so a missing key yields 0 or an empty string,
		// and a key holding another type throws ClassCastException.
		this.httpEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_HTTP_PROXY);
		this.httpProxy = getStringFromProxiesPlist(PLIST_FIELD_HTTP_PROXY_HOST);
		this.httpPort = getLongFromProxiesPlist(PLIST_FIELD_HTTP_PROXY_PORT);
		this.httpsEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_HTTPS_PROXY);
		this.httpsProxy = getStringFromProxiesPlist(PLIST_FIELD_HTTPS_PROXY_HOST);
		this.httpsPort = getLongFromProxiesPlist(PLIST_FIELD_HTTPS_PROXY_PORT);
		this.ftpEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_FTP_PROXY);
		this.ftpProxy = getStringFromProxiesPlist(PLIST_FIELD_FTP_PROXY_HOST);
		this.ftpPort = getLongFromProxiesPlist(PLIST_FIELD_FTP_PROXY_PORT);
		this.socksEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_SOCKS_PROXY);
		this.socksProxy = getStringFromProxiesPlist(PLIST_FIELD_SOCKS_PROXY_HOST);
		this.socksPort = getLongFromProxiesPlist(PLIST_FIELD_SOCKS_PROXY_PORT);
		this.rtspEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_RTSP_PROXY);
		this.rtspProxy = getStringFromProxiesPlist(PLIST_FIELD_RTSP_PROXY_HOST);
		this.rtspPort = getLongFromProxiesPlist(PLIST_FIELD_RTSP_PROXY_PORT);
		this.gopherEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_GOPHER_PROXY);
		this.gopherProxy = getStringFromProxiesPlist(PLIST_FIELD_GOPHER_PROXY_HOST);
		this.gopherPort = getLongFromProxiesPlist(PLIST_FIELD_GOPHER_PROXY_PORT);
		this.ftpPassive = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_FTP_PASSIVE);
		this.proxyAutoConfigEnable = getLongFromProxiesPlist(PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG);
		this.proxyAutoConfigURLString = getStringFromProxiesPlist(PLIST_FIELD_AUTO_PROXY_CONFIG_URL);
	}

	/* Puts the data from the local variables back into the plist */
	private void setProxiesPlistFields() {
		// Writes every typed field back, enable flags and hosts unconditionally and ports only
		// through putProxyPort. A disabled proxy still has its earlier host and port written,
		// since the request reader clears only its enable flag.
		Proxies.put(PLIST_FIELD_ENABLE_HTTP_PROXY, this.httpEnable);
		Proxies.put(PLIST_FIELD_HTTP_PROXY_HOST, this.httpProxy);
		putProxyPort(PLIST_FIELD_HTTP_PROXY_PORT, this.httpPort);
		Proxies.put(PLIST_FIELD_ENABLE_HTTPS_PROXY, this.httpsEnable);
		Proxies.put(PLIST_FIELD_HTTPS_PROXY_HOST, this.httpsProxy);
		putProxyPort(PLIST_FIELD_HTTPS_PROXY_PORT, this.httpsPort);
		Proxies.put(PLIST_FIELD_ENABLE_FTP_PROXY, this.ftpEnable);
		Proxies.put(PLIST_FIELD_FTP_PROXY_HOST, this.ftpProxy);
		putProxyPort(PLIST_FIELD_FTP_PROXY_PORT, this.ftpPort);
		Proxies.put(PLIST_FIELD_ENABLE_SOCKS_PROXY, this.socksEnable);
		Proxies.put(PLIST_FIELD_SOCKS_PROXY_HOST, this.socksProxy);
		putProxyPort(PLIST_FIELD_SOCKS_PROXY_PORT, this.socksPort);
		Proxies.put(PLIST_FIELD_ENABLE_RTSP_PROXY, this.rtspEnable);
		Proxies.put(PLIST_FIELD_RTSP_PROXY_HOST, this.rtspProxy);
		putProxyPort(PLIST_FIELD_RTSP_PROXY_PORT, this.rtspPort);
		Proxies.put(PLIST_FIELD_ENABLE_GOPHER_PROXY, this.gopherEnable);
		Proxies.put(PLIST_FIELD_GOPHER_PROXY_HOST, this.gopherProxy);
		putProxyPort(PLIST_FIELD_GOPHER_PROXY_PORT, this.gopherPort);
		Proxies.put(PLIST_FIELD_ENABLE_FTP_PASSIVE, this.ftpPassive);
		Proxies.put(PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG, this.proxyAutoConfigEnable);
		Proxies.put(PLIST_FIELD_AUTO_PROXY_CONFIG_URL, this.proxyAutoConfigURLString);
	}

	/**
	 * Copies parsed values into the dictionary without type conversion, and keys absent from data
	 * leave existing entries untouched. Each protocol's host and port are copied only when its
	 * enable key is present; for example data holding HTTPProxy and HTTPPort but no HTTPEnable
	 * leaves all three HTTP keys unset. FTPPassive and Exceptions are copied on their own.
	 */
	private void setProxies(DefaultData data) {
		/* HTTP */
		if (data.get(PLIST_FIELD_ENABLE_HTTP_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_HTTP_PROXY, data.get(PLIST_FIELD_ENABLE_HTTP_PROXY));
			if (data.get(PLIST_FIELD_HTTP_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_HTTP_PROXY_HOST, data.get(PLIST_FIELD_HTTP_PROXY_HOST));
			if (data.get(PLIST_FIELD_HTTP_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_HTTP_PROXY_PORT, data.get(PLIST_FIELD_HTTP_PROXY_PORT));
		}

		/* HTTPS */
		if (data.get(PLIST_FIELD_ENABLE_HTTPS_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_HTTPS_PROXY, data.get(PLIST_FIELD_ENABLE_HTTPS_PROXY));
			if (data.get(PLIST_FIELD_HTTPS_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_HTTPS_PROXY_HOST, data.get(PLIST_FIELD_HTTPS_PROXY_HOST));
			if (data.get(PLIST_FIELD_HTTPS_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_HTTPS_PROXY_PORT, data.get(PLIST_FIELD_HTTPS_PROXY_PORT));
		}

		/* FTP */
		if (data.get(PLIST_FIELD_ENABLE_FTP_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_FTP_PROXY, data.get(PLIST_FIELD_ENABLE_FTP_PROXY));
			if (data.get(PLIST_FIELD_FTP_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_FTP_PROXY_HOST, data.get(PLIST_FIELD_FTP_PROXY_HOST));
			if (data.get(PLIST_FIELD_FTP_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_FTP_PROXY_PORT, data.get(PLIST_FIELD_FTP_PROXY_PORT));
		}

		/* SOCKS */
		if (data.get(PLIST_FIELD_ENABLE_SOCKS_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_SOCKS_PROXY, data.get(PLIST_FIELD_ENABLE_SOCKS_PROXY));
			if (data.get(PLIST_FIELD_SOCKS_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_SOCKS_PROXY_HOST, data.get(PLIST_FIELD_SOCKS_PROXY_HOST));
			if (data.get(PLIST_FIELD_SOCKS_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_SOCKS_PROXY_PORT, data.get(PLIST_FIELD_SOCKS_PROXY_PORT));
		}

		/* RTSP */
		if (data.get(PLIST_FIELD_ENABLE_RTSP_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_RTSP_PROXY, data.get(PLIST_FIELD_ENABLE_RTSP_PROXY));
			if (data.get(PLIST_FIELD_RTSP_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_RTSP_PROXY_HOST, data.get(PLIST_FIELD_RTSP_PROXY_HOST));
			if (data.get(PLIST_FIELD_RTSP_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_RTSP_PROXY_PORT, data.get(PLIST_FIELD_RTSP_PROXY_PORT));
		}

		/* Gopher */
		if (data.get(PLIST_FIELD_ENABLE_GOPHER_PROXY) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_GOPHER_PROXY, data.get(PLIST_FIELD_ENABLE_GOPHER_PROXY));
			if (data.get(PLIST_FIELD_GOPHER_PROXY_HOST) != null)
				Proxies.put(PLIST_FIELD_GOPHER_PROXY_HOST, data.get(PLIST_FIELD_GOPHER_PROXY_HOST));
			if (data.get(PLIST_FIELD_GOPHER_PROXY_PORT) != null)
				Proxies.put(PLIST_FIELD_GOPHER_PROXY_PORT, data.get(PLIST_FIELD_GOPHER_PROXY_PORT));
		}

		/* FTP Passive */
		if (data.get(PLIST_FIELD_ENABLE_FTP_PASSIVE) != null)
			Proxies.put(PLIST_FIELD_ENABLE_FTP_PASSIVE, data.get(PLIST_FIELD_ENABLE_FTP_PASSIVE));

		/* Auto Proxy Config */
		if (data.get(PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG) != null) {
			Proxies.put(PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG, data.get(PLIST_FIELD_ENABLE_AUTO_PROXY_CONFIG));
			if (data.get(PLIST_FIELD_AUTO_PROXY_CONFIG_URL) != null)
				Proxies.put(PLIST_FIELD_AUTO_PROXY_CONFIG_URL, data.get(PLIST_FIELD_AUTO_PROXY_CONFIG_URL));
		}

		/* Exceptions */
		if (data.get(PLIST_FIELD_EXCEPTIONS) != null)
			Proxies.put(PLIST_FIELD_EXCEPTIONS, data.get(PLIST_FIELD_EXCEPTIONS));
	}

	/**
	 * Reads the form for this payload's index one setting after another. Each enabled protocol
	 * gets its flag set to 1 and its host and port stored in the typed fields, and a blank host
	 * adds one error and attaches a message to that host field. An absent enable parameter sets
	 * only the flag to 0, leaving host and port as they were.
	 */
	public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response,
			List<Payload> certificatePayloads) {

		// These locals shadow the fields of the same names; values reach the fields only through
		// the setters.
		String httpProxy, httpsProxy, ftpProxy, socksProxy, rtspProxy, gopherProxy;
		long httpPort, httpsPort, ftpPort, socksPort, rtspPort, gopherPort;

		// A present parameter means 1 and an absent one means 0; nothing else about it is read.
		if (request.getParameter(FIELD_ENABLE_FTP_PASSIVE + "_" + this.getIndex()) != null)
			this.setFtpPassive(1);
		else
			this.setFtpPassive(0);

		/* Check auto proxy config */
		if (request.getParameter(FIELD_ENABLE_AUTO_PROXY_CONFIG + "_" + this.getIndex()) != null) {
			// The URL is stored even when blank, so the typed field holds what was posted while
			// the error is reported.
			String proxyAutoConfigUrl = request.getParameter(FIELD_AUTO_PROXY_CONFIG_URL + "_" + this.getIndex());

			this.setProxyAutoConfigEnable(1);
			this.setProxyAutoConfigURLString(proxyAutoConfigUrl);

			// StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a
			// missing URL parameter is an error too.
			if (StringUtils.isBlank(proxyAutoConfigUrl)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_AUTO_PROXY_CONFIG_URL + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setProxyAutoConfigEnable(0);
		}

		if (request.getParameter(FIELD_ENABLE_HTTP_PROXY + "_" + this.getIndex()) != null) {
			httpProxy = request.getParameter(FIELD_HTTP_PROXY_HOST + "_" + this.getIndex());
			// The port string goes through NumberUtils.toInt and is widened to long; any result of
			// 0 or less is later skipped by putProxyPort instead of being written.
			httpPort = NumberUtils.toInt(request.getParameter(FIELD_HTTP_PROXY_PORT + "_" + this.getIndex()));
			this.setHttpEnable(1);
			this.setHttpProxy(httpProxy);
			this.setHttpPort(httpPort);

			// Only the host is checked; the port is not validated here.
			if (StringUtils.isBlank(httpProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_HTTP_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setHttpEnable(0);
		}

		// The HTTPS, FTP, SOCKS, RTSP and Gopher blocks repeat the HTTP steps with their own
		// parameter names, setters and error field.
		if (request.getParameter(FIELD_ENABLE_HTTPS_PROXY + "_" + this.getIndex()) != null) {
			httpsProxy = request.getParameter(FIELD_HTTPS_PROXY_HOST + "_" + this.getIndex());
			httpsPort = NumberUtils.toInt(request.getParameter(FIELD_HTTPS_PROXY_PORT + "_" + this.getIndex()));
			this.setHttpsEnable(1);
			this.setHttpsProxy(httpsProxy);
			this.setHttpsPort(httpsPort);

			if (StringUtils.isBlank(httpsProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_HTTPS_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setHttpsEnable(0);
		}

		if (request.getParameter(FIELD_ENABLE_FTP_PROXY + "_" + this.getIndex()) != null) {
			ftpProxy = request.getParameter(FIELD_FTP_PROXY_HOST + "_" + this.getIndex());
			ftpPort = NumberUtils.toInt(request.getParameter(FIELD_FTP_PROXY_PORT + "_" + this.getIndex()));
			this.setFtpEnable(1);
			this.setFtpProxy(ftpProxy);
			this.setFtpPort(ftpPort);

			if (StringUtils.isBlank(ftpProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_FTP_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setFtpEnable(0);
		}

		if (request.getParameter(FIELD_ENABLE_SOCKS_PROXY + "_" + this.getIndex()) != null) {
			socksProxy = request.getParameter(FIELD_SOCKS_PROXY_HOST + "_" + this.getIndex());
			socksPort = NumberUtils.toInt(request.getParameter(FIELD_SOCKS_PROXY_PORT + "_" + this.getIndex()));
			this.setSocksEnable(1);
			this.setSocksProxy(socksProxy);
			this.setSocksPort(socksPort);

			if (StringUtils.isBlank(socksProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_SOCKS_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setSocksEnable(0);
		}

		if (request.getParameter(FIELD_ENABLE_RTSP_PROXY + "_" + this.getIndex()) != null) {
			rtspProxy = request.getParameter(FIELD_RTSP_PROXY_HOST + "_" + this.getIndex());
			rtspPort = NumberUtils.toInt(request.getParameter(FIELD_RTSP_PROXY_PORT + "_" + this.getIndex()));
			this.setRtspEnable(1);
			this.setRtspProxy(rtspProxy);
			this.setRtspPort(rtspPort);

			if (StringUtils.isBlank(rtspProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_RTSP_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setRtspEnable(0);
		}

		if (request.getParameter(FIELD_ENABLE_GOPHER_PROXY + "_" + this.getIndex()) != null) {
			gopherProxy = request.getParameter(FIELD_GOPHER_PROXY_HOST + "_" + this.getIndex());
			gopherPort = NumberUtils.toInt(request.getParameter(FIELD_GOPHER_PROXY_PORT + "_" + this.getIndex()));
			this.setGopherEnable(1);
			this.setGopherProxy(gopherProxy);
			this.setGopherPort(gopherPort);

			if (StringUtils.isBlank(gopherProxy)) {
				this.incrementErrorCount();
				response.addErrorToRequest(FIELD_GOPHER_PROXY_HOST + "_" + this.getIndex(), "", "Options",
						"Proxies", null, null);
			}
		} else {
			this.setGopherEnable(0);
		}

		// Only an error-free form updates the dictionary; otherwise the typed fields hold the
		// posted values while the dictionary keeps its previous contents. This method never resets
		// the inherited count, only increments it.
		if (this.getErrorCount() == 0) {
			// Set payload fields
			setProxiesPlistFields();
		}
	}

	/**
	 * Ports of 0 or less are skipped, so any port already in the dictionary stays; for example
	 * port 0 leaves an existing HTTPPort unchanged, while 8080 replaces it.
	 */
	private void putProxyPort(String key, long port) {
		if (port > 0) {
			Proxies.put(key, port);
		}
	}

	/**
	 * A missing key gives 0; a present value must be a Long, since an Integer or String would
	 * throw ClassCastException at the cast.
	 */
	private long getLongFromProxiesPlist(String key) {

		Long l = 0L;

		if (Proxies.get(key) != null)
			l = (Long) Proxies.get(key);

		return l;
	}

	/**
	 * A missing key gives an empty string; a present value must be a String or the cast throws
	 * ClassCastException.
	 */
	private String getStringFromProxiesPlist(String key) {

		String s = "";

		if (Proxies.get(key) != null)
			s = (String) Proxies.get(key);

		return s;
	}

	public long getHttpEnable() {
		return httpEnable;
	}

	/**
	 * The flag setters accept any long; the request reader only ever passes 1 or 0.
	 */
	public void setHttpEnable(long enabled) {
		this.httpEnable = enabled;
	}

	public String getHttpProxy() {
		return httpProxy;
	}

	public void setHttpProxy(String httpPrxoy) {
		this.httpProxy = httpPrxoy;
	}

	public long getHttpPort() {
		return httpPort;
	}

	/**
	 * The port setters do no range check; values of 0 or less are filtered only when written to
	 * the dictionary.
	 */
	public void setHttpPort(long httpPort) {
		this.httpPort = httpPort;
	}

	public long getHttpsEnable() {
		return httpsEnable;
	}

	public void setHttpsEnable(long httpsEnable) {
		this.httpsEnable = httpsEnable;
	}

	public String getHttpsProxy() {
		return httpsProxy;
	}

	public void setHttpsProxy(String httpsProxy) {
		this.httpsProxy = httpsProxy;
	}

	public long getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(long httpsPort) {
		this.httpsPort = httpsPort;
	}

	public long getFtpEnable() {
		return ftpEnable;
	}

	public void setFtpEnable(long ftpEnable) {
		this.ftpEnable = ftpEnable;
	}

	public String getFtpProxy() {
		return ftpProxy;
	}

	public void setFtpProxy(String ftpProxy) {
		this.ftpProxy = ftpProxy;
	}

	public long getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(long ftpPort) {
		this.ftpPort = ftpPort;
	}

	public long getSocksEnable() {
		return socksEnable;
	}

	public void setSocksEnable(long socksEnable) {
		this.socksEnable = socksEnable;
	}

	public String getSocksProxy() {
		return socksProxy;
	}

	public void setSocksProxy(String socksProxy) {
		this.socksProxy = socksProxy;
	}

	public long getSocksPort() {
		return socksPort;
	}

	public void setSocksPort(long socksPort) {
		this.socksPort = socksPort;
	}

	public long getRtspEnable() {
		return rtspEnable;
	}

	public void setRtspEnable(long rtspEnable) {
		this.rtspEnable = rtspEnable;
	}

	public String getRtspProxy() {
		return rtspProxy;
	}

	public void setRtspProxy(String rtspProxy) {
		this.rtspProxy = rtspProxy;
	}

	public long getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(long rtspPort) {
		this.rtspPort = rtspPort;
	}

	public long getGopherEnable() {
		return gopherEnable;
	}

	public void setGopherEnable(long gopherEnable) {
		this.gopherEnable = gopherEnable;
	}

	public String getGopherProxy() {
		return gopherProxy;
	}

	public void setGopherProxy(String gopherProxy) {
		this.gopherProxy = gopherProxy;
	}

	public long getGopherPort() {
		return gopherPort;
	}

	public void setGopherPort(long gopherPort) {
		this.gopherPort = gopherPort;
	}

	public long getFtpPassive() {
		return ftpPassive;
	}

	public void setFtpPassive(long ftpPassive) {
		this.ftpPassive = ftpPassive;
	}

	public long getProxyAutoConfigEnable() {
		return proxyAutoConfigEnable;
	}

	public void setProxyAutoConfigEnable(long proxyAutoConfigEnable) {
		this.proxyAutoConfigEnable = proxyAutoConfigEnable;
	}

	public String getProxyAutoConfigURLString() {
		return proxyAutoConfigURLString;
	}

	public void setProxyAutoConfigURLString(String proxyAutoConfigURLString) {
		this.proxyAutoConfigURLString = proxyAutoConfigURLString;
	}

	@SuppressWarnings("unchecked")
	public void addExceptions(String hostOrDomain) {
		// When no list is stored, getExceptions hands back a fresh empty list, which is put under
		// Exceptions before the host is appended to that same list object; a stored list is
		// appended to directly. Duplicates are not checked, so adding the same host twice lists it
		// twice.
		List<String> exceptions = getExceptions();
		if (exceptions.isEmpty())
			Proxies.put(PLIST_FIELD_EXCEPTIONS, exceptions);
		exceptions.add(hostOrDomain);
	}

	@SuppressWarnings("unchecked")
	public void removeExceptions(String hostOrDomain) {
		// List.remove(Object) drops only the first matching entry; when that empties the list the
		// Exceptions key is removed so no empty list stays stored.
		List<String> exceptions = getExceptions();
		if (exceptions.contains(hostOrDomain)) {
			exceptions.remove(hostOrDomain);
			if (exceptions.isEmpty())
				Proxies.remove(PLIST_FIELD_EXCEPTIONS);
		}
	}

	@SuppressWarnings("unchecked")
	public void setExceptions(Node n) {

		// Walks the child nodes by index until item returns null and adds each child's text
		// content, text nodes included; entries are appended to any list already stored rather
		// than replacing it.
		NodeList nl = n.getChildNodes();
		int i = 0;
		Node n2 = nl.item(i);
		while (n2 != null) {
			addExceptions(n2.getTextContent());
			i++;
			n2 = nl.item(i);
		}
	}

	@SuppressWarnings("unchecked")
	public List<String> getExceptions() {
		// Returns whatever the dictionary holds under Exceptions, cast unchecked to a list of
		// strings, or a new empty list that is not stored when the key is absent; addExceptions
		// uses that absent case to create the entry.
		List<String> exceptions = new ArrayList<String>();
		if (Proxies.get(PLIST_FIELD_EXCEPTIONS) != null)
			exceptions = (List<String>) Proxies.get(PLIST_FIELD_EXCEPTIONS);
		return exceptions;
	}

	public void setExceptions(List<String> exceptions) {
		// Replaces the stored value outright; an empty list is stored as given, whereas
		// removeExceptions drops the key once its list empties.
		Proxies.put(PLIST_FIELD_EXCEPTIONS, exceptions);
	}
}
