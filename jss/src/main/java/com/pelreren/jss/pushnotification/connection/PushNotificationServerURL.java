package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;

/**
 * The <code>PushNotificationServerURL</code> is a singleton class that contains the
 * appropriate URLs that this JSS can use to send push notifications to Apple's
 * push servers. The URLs are read from the <code>PushURLs.xml</code>
 * file located under the <code>WEB-INF/xml/</code> directory. If they cannot
 * be read or are not all configured, built-in default URLs are used instead.
 * Methods are provided to set these values.
 * 
 *
 */
public class PushNotificationServerURL
{
	private static final Logger jamfLog = Logger.getLogger(PushNotificationServerURL.class);
	
	private String apnsURL = null;
	private String apnsDevelopmentURL = null;
	private long apnsURLPort = -1;
	private long apnsDevelopmentURLPort = -1;
	
	private String feedbackURL = null;
	private String feedbackDevelopmentURL = null;
	private long feedbackURLPort = -1;
	private long feedbackDevelopmentURLPort = -1;

	private String pushProxyURL = null;
	private String pushProxyDevelopmentURL = null;
	private String pushProxyOAuthURL = null;
	private String pushProxyOAuthDevelopmentURL = null;

	private static PushNotificationServerURL singleton = null;

	/**
	 * Returns the singleton instance of this class. 
	 * @return the singleton instance of this class. 
	 */
    public static synchronized PushNotificationServerURL instance()
    {
		// The instance is rebuilt whenever any URL or port is empty or not positive, so clearing
		// one through a setter makes the next call rebuild it from the file or the defaults. Each
		// rebuild makes a new object, and references already handed out keep the old one.
		if(singleton == null || ! singleton.urlsAreConfigured() )
		{
			singleton = new PushNotificationServerURL();
		}
		
		return singleton;
    }
	
    /**
     * Private constructor. If values cannot be determined from the
     * <code>PushURLs.xml</code> file located under the <code>WEB-INF/xml/</code>
     * directory, then default values will be used.
     */
	private PushNotificationServerURL()
	{
		try 
		{
			jamfLog.debug("Creating URLs For APNS");

			//Get XML file that contains APNS urls
	    	String pathToFile = ServerUtils.getPathOfFile("WEB-INF/xml/PushURLs.xml");
	    	
	    	//Read the XML file
	    	DefaultData apnsPlist = new DefaultData( new FileInputStream(pathToFile) );

	    	//Get the URLs from the XML
	    	apnsURL = (String) apnsPlist.get("apns_url");
	    	// Values read before an exception stay in place only until setDefaults overwrites all
	    	// of them, so a partly read file never mixes with the defaults.
	    	apnsDevelopmentURL = (String) apnsPlist.get("apns_dev_url");
	    	// The cast to Long unboxes the value, so a missing key throws a NullPointerException
	    	// and a value of another type throws a ClassCastException. Either one goes to the
	    	// catch block, which applies every default.
	    	apnsURLPort = (Long) apnsPlist.get("apns_port");
	    	apnsDevelopmentURLPort = (Long) apnsPlist.get("apns_dev_port");

	    	feedbackURL = (String) apnsPlist.get("feedback_url");
	    	feedbackDevelopmentURL = (String) apnsPlist.get("feedback_dev_url");
	    	feedbackURLPort = (Long) apnsPlist.get("feedback_port");
	    	feedbackDevelopmentURLPort = (Long) apnsPlist.get("feedback_dev_port");

	    	pushProxyURL = (String) apnsPlist.get("push_proxy_url");
	    	pushProxyDevelopmentURL = (String) apnsPlist.get("push_proxy_dev_url");
	    	pushProxyOAuthURL = (String) apnsPlist.get("push_proxy_oauth_url");
	    	pushProxyOAuthDevelopmentURL = (String) apnsPlist.get("push_proxy_oauth_dev_url");

	    	//Check if the URLs are not valid.
	    	if( ! urlsAreConfigured() )
	    	{
	    		jamfLog.debug("APNS URLs are not configured. Setting defaults...");
	    		
	    		//The URLs were not valid. Set defaults.
	    		setDefaults();
	    	}
	    	else
	    	{
	    		jamfLog.debug("APNS URLs are configured:\n" + this);
	    	}
		} 
		catch (Exception e) 
		{
			jamfLog.error("Exception reading APNS settings: ", e);

			//Something went wrong. Set defaults to be safe. 
			setDefaults();
		}
	}
	
	/**
	 * Checks if the URLs are configured properly.
	 * @return <code>true</code> if the URLs and port numbers are configured
	 * correctly; <code>false</code> otherwise. 
	 */
	private boolean urlsAreConfigured()
	{
		// All twelve values must be present: eight strings must be non-empty and four ports must
		// be greater than zero. The initial port value of -1 therefore counts as not configured.
		return !StringUtils.isEmpty(apnsURL) 
			&& !StringUtils.isEmpty(apnsDevelopmentURL) 
			&& !StringUtils.isEmpty(feedbackURL) 
			&& !StringUtils.isEmpty(feedbackDevelopmentURL)
			&& apnsURLPort > 0
			&& apnsDevelopmentURLPort > 0
			&& feedbackURLPort > 0
			&& feedbackDevelopmentURLPort > 0
			&& ! StringUtils.isEmpty(pushProxyURL)
			&& ! StringUtils.isEmpty(pushProxyDevelopmentURL)
			&& ! StringUtils.isEmpty(pushProxyOAuthURL)
			&& ! StringUtils.isEmpty(pushProxyOAuthDevelopmentURL);
	}
	
	/**
	 * Sets the APNS, feedback service and push proxy URLs and port numbers to
	 * their defaults.
	 */
	private void setDefaults()
	{
    	// These values must themselves pass urlsAreConfigured, or instance() would build a new
    	// object on every call.
    	apnsURL = "gateway.push.apple.com";	
    	apnsDevelopmentURL = "gateway.sandbox.push.apple.com";
    	// The production and development gateways share port 2195, and both feedback services
    	// share port 2196.
    	apnsURLPort = 2195;
    	apnsDevelopmentURLPort = 2195;
    	
    	feedbackURL = "feedback.push.apple.com";
    	feedbackDevelopmentURL = "feedback.sandbox.push.apple.com";
    	feedbackURLPort = 2196;
    	feedbackDevelopmentURLPort = 2196;

    	pushProxyURL = "https://pushproxy.example";
    	pushProxyDevelopmentURL = "https://pushproxy-dev.example";
    	pushProxyOAuthURL = "https://oauth-dev.example/";
    	pushProxyOAuthDevelopmentURL = "https://oauth-dev.example/";
	}

	@Override
	public String toString()
	{
		// Each proxy line pairs the proxy URL with its OAuth URL, so the text after the colon
		// there is not a port.
		return apnsURL + ":" + apnsURLPort + 
			"\n" + apnsDevelopmentURL + ":" + apnsDevelopmentURLPort +
			"\n" + feedbackURL + ":" + feedbackURLPort + "\n" + 
			feedbackDevelopmentURL + ":" + feedbackDevelopmentURLPort + "\n" +
			pushProxyURL + ":" + pushProxyOAuthURL + "\n" +
			pushProxyDevelopmentURL + ":" + pushProxyOAuthDevelopmentURL;
	}

	/**
	 * Get the url of the push notification service.
	 * @return the URL of the push notification service.
	 */
	public String getApnsURL()
	{
		return this.apnsURL;
	}
	
	/**
	 * Set the url of the push notification service.
	 * @param apnsURL the URL of the push notification service.
	 */
	public void setApnsURL(String apnsURL)
	{
		this.apnsURL = apnsURL;
	}
	
	/**
	 * Get the push notification server URL of the development server.
	 * @return the URL of the development server. 
	 */
	public String getApnsDevelopmentURL()
	{
		return this.apnsDevelopmentURL;
	}
	
	/**
	 * Set the push notification server URL of the development server.
	 * @param apnsDevelopmentURL the URL of the development server. 
	 */
	public void setApnsDevelopmentURL(String apnsDevelopmentURL)
	{
		this.apnsDevelopmentURL = apnsDevelopmentURL;
	}
	
	/**
	 * Gets the port to look for the URL for APNS services.
	 * @return the port to look for the URL for APNS services.
	 */
	public int getApnsURLPort()
	{
		// The port is stored as a long but returned as an int. A value above Integer.MAX_VALUE
		// would wrap, for example 2147483648 becomes -2147483648.
		return (int) this.apnsURLPort;
	}
	
	/**
	 * Set the port to look for the URL for APNS services.
	 * @param apnsURLPort the port to look for the URL for APNS services.
	 */
	public void setApnsURLPort(long apnsURLPort)
	{
		this.apnsURLPort = apnsURLPort;
	}
	
	/**
	 * Gets the port of the URL that can be used to look for APNS services 
	 * for development.
	 * @return the port of the URL that can be used to look for APNS services
	 * for development.
	 */
	public int getApnsDevelopmentURLPort()
	{
		return (int)this.apnsDevelopmentURLPort;
	}
	
	/**
	 * Set the port of the URL that can be used to look for APNS services 
	 * for development.
	 * @param apnsDevelopmentURLPort the port of the URL that can be used to 
	 * look for APNS services for development.
	 */
	public void setApnsDevelopmentURLPort(long apnsDevelopmentURLPort)
	{
		this.apnsDevelopmentURLPort = apnsDevelopmentURLPort;
	}
	
	/**
	 * Get the feedback URL.
	 * @return the feedback URL.
	 */
	public String getFeedbackURL()
	{
		return this.feedbackURL;
	}
	
	/**
	 * Sets the feedback URL.
	 * @param feedbackURL the feedback URL. 
	 */
	public void setFeedbackURL(String feedbackURL)
	{
		this.feedbackURL = feedbackURL;
	}
	
	/**
	 * Gets the development feedback URL.
	 * @return the development feedback URL.
	 */
	public String getFeedbackDevelopmentURL()
	{
		return this.feedbackDevelopmentURL;
	}
	
	/**
	 * Sets the development feedback URL.
	 * @param feedbackDevelopmentURL the development feedback URL.
	 */
	public void setFeedbackDevelopmentURL(String feedbackDevelopmentURL)
	{
		this.feedbackDevelopmentURL = feedbackDevelopmentURL;
	}
	
	/**
	 * Gets the port of the URL to look for the feedback service.
	 * @return the port of the URL to look for the feedback service.
	 */
	public int getFeedbackURLPort()
	{
		return (int)this.feedbackURLPort;
	}
	
	/**
	 * Sets the port of the URL to look for the feedback service.
	 * @param feedbackURLPort the port of the URL to look for the feedback 
	 * service.
	 */
	public void setFeedbackURLPort(long feedbackURLPort)
	{
		this.feedbackURLPort = feedbackURLPort;
	}
	
	/**
	 * Gets the port of the URL to look for the development feedback service.
	 * @return the port of the URL to look for the development feedback service.
	 */
	public int getFeedbackDevelopmentURLPort()
	{
		return (int)this.feedbackDevelopmentURLPort;
	}
	
	/**
	 * Sets the port of the URL to look for the development feedback service.
	 * @param feedbackDevelopmentURLPort the port of the URL to look for the 
	 * development feedback service.
	 */
	public void setFeedbackDevelopmentURLPort(long feedbackDevelopmentURLPort)
	{
		this.feedbackDevelopmentURLPort = feedbackDevelopmentURLPort;
	}

	/**
	 * Get the push proxy url
	 * @return string The push proxy url
	 */
    public String getPushProxyURL()
    {
	    return pushProxyURL;
    }

	/**
	 * Set the push proxy url
	 * @param pushProxyURL The push proxy url
	 */
    public void setPushProxyURL(String pushProxyURL)
    {
	    this.pushProxyURL = pushProxyURL;
    }

	/**
	 * Get the development push proxy url
	 * @return string The development push proxy url
	 */
	public String getPushProxyDevelopmentURL()
	{
		return pushProxyDevelopmentURL;
	}

	/**
	 * Set the development push proxy url
	 * @param pushProxyDevelopmentURL The development push proxy url
	 */
	public void setPushProxyDevelopmentURL(String pushProxyDevelopmentURL)
	{
		this.pushProxyDevelopmentURL = pushProxyDevelopmentURL;
	}

	/**
	 * Get the push proxy oauth url
	 * @return String Url
	 */
	public String getPushProxyOAuthURL()
	{
		return pushProxyOAuthURL;
	}

	/**
	 * Set the push proxy oauth url
	 * @param pushProxyOAuthURL Url
	 */
	public void setPushProxyOAuthURL(String pushProxyOAuthURL)
	{
		this.pushProxyOAuthURL = pushProxyOAuthURL;
	}

	/**
	 * Get the development push proxy oauth url
	 * @return String Url
	 */
	public String getPushProxyOAuthDevelopmentURL()
	{
		return pushProxyOAuthDevelopmentURL;
	}

	/**
	 * Set the development push proxy oauth url
	 * @param pushProxyOAuthDevelopmentURL Url
	 */
	public void setPushProxyOAuthDevelopmentURL(String pushProxyOAuthDevelopmentURL)
	{
		this.pushProxyOAuthDevelopmentURL = pushProxyOAuthDevelopmentURL;
	}
}
