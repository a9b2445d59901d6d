/*
 * Serves as a process-wide hub for event notifications. Plugin monitors sit in a list, webhook
 * monitors in a map holding one per event type, and counters in per-event-type lists. Callers ask
 * areMonitorsRegisteredFor, which also bumps counters, and then pass the event to eventOccurred.
 * That tags the parameter with a JSSEvent shell and dispatches it to every list monitor and then
 * to the webhook monitor for its type, inline when responses are respected and on the thread pool
 * otherwise. The SCEP methods build challenge-request parameters, dispatch them through
 * eventOccurred and take the first non-blank challenge password from any returned responses.
 */
package com.pelreren.jss.eventnotification;

import com.google.common.collect.Maps;
import com.pelreren.api.device.IUserShell;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitor;
import com.pelreren.eventnotifications.JAMFEventNotificationMonitorResponse;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.eventobjects.SCEPChallengeResponse;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.SCEPChallengeRequested;
import com.pelreren.eventnotifications.shellobjects.SCEPChallengeRequestShell;
import com.pelreren.jss.api.scep.SCEPProfileChallengeConfiguration;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.eventnotification.eventobjects.JSSEvent;
import com.pelreren.jss.managementextensions.mbeantypes.CounterMBean;
import com.pelreren.jss.managementextensions.util.EventCounterFor;
import com.pelreren.jss.mdm.ipcu.MicrosoftSCEPChallengeConfiguration;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.webhook.Webhook;
import com.pelreren.jss.objects.webhook.WebhookProcessor;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.scep.ms.MSSCEPChallenge;
import com.pelreren.scep.ms.MSSCEPChallengeResponseShell;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JAMFEventNotificationCenter
{
	private static Logger jamfLog = Logger.getLogger(JAMFEventNotificationCenter.class);
	
	private List<JAMFEventNotificationMonitor> monitors;
	/**
	 * A put for an event type replaces any earlier monitor for that type, so at most one webhook
	 * monitor exists per type.
	 */
	private HashMap<EventType.EventTypeIdentifier, JAMFEventNotificationMonitor> webhookMonitors = Maps.newHashMap();
	/**
	 * Several counters may share an event type; each is incremented on every
	 * areMonitorsRegisteredFor query for that type.
	 */
	private Map<EventType.EventTypeIdentifier, List<CounterMBean>> counters;

	/**
	 * The holder class is initialized on the first getInstance call, and JVM class initialization
	 * guarantees the singleton is built once.
	 */
	private static class JAMFEventNotificationCenterSingletonHolder
	{
		public static final JAMFEventNotificationCenter singleton = new JAMFEventNotificationCenter();
	}

	public static JAMFEventNotificationCenter getInstance()
	{
		return JAMFEventNotificationCenterSingletonHolder.singleton;
	}
	
	private JAMFEventNotificationCenter()
	{
		monitors = new ArrayList<>();
		counters = new HashMap<>();
	}
	
	public void addMonitor(JAMFEventNotificationMonitor monitor)
	{
		// Null is ignored, but duplicates are not, so adding the same monitor twice makes dispatch
		// call it twice.
		if(monitor != null)
			monitors.add(monitor);
	}

	public void addWebhookMonitor(EventType.EventTypeIdentifier eventType, JAMFEventNotificationMonitor monitor)
	{
		if(monitor != null)
			webhookMonitors.put(eventType, monitor);
	}
	
	/**
	 * List.remove drops only the first occurrence and reports whether one was found.
	 */
	public boolean removeMonitor(JAMFEventNotificationMonitor monitor)
	{
		return monitors.remove(monitor);
	}

	public void removeWebhookMonitor(EventType.EventTypeIdentifier eventTypeIdentifier) {
		webhookMonitors.remove(eventTypeIdentifier);
	}

	public <T extends CounterMBean> void addCounter(final T counter, EventCounterFor counterAnnotation) {
		if(counter != null && counterAnnotation != null) {
			if(counters.containsKey(counterAnnotation.eventType())) {
				counters.get(counterAnnotation.eventType()).add(counter);
			} else {
				// The singleton list is copied into an ArrayList because Collections.singletonList
				// is immutable and later add calls would fail.
				counters.put(counterAnnotation.eventType(), new ArrayList<CounterMBean>(Collections.singletonList(counter)));
			}
		}
	}

	/* This method should be called when an event that would feed a monitor occurs, to determine
	 * if the event should be created.
	 */
	public boolean areMonitorsRegisteredFor(EventType.EventTypeIdentifier eventTypeID)
	{
		// update any counters registered for this event type
		if(counters.containsKey(eventTypeID)) {
			// Counters go up on every query, even when no monitor turns out to be registered.
			for(CounterMBean counter: counters.get(eventTypeID)) {
				counter.increment();
			}
		}

		// List monitors are checked first and the method returns on the first match; the webhook
		// map is the fallback.
		for (JAMFEventNotificationMonitor mon : monitors) {
			if (mon.isRegisteredForEvent(eventTypeID)) {
				return true;
			}
		}

		if (webhookMonitors.containsKey(eventTypeID)) {
			return true;
		}
		
		return false;
	}

	public List<JAMFEventNotificationMonitorResponse> eventOccurred(EventType e)
	{
		// A null return here means nothing was dispatched, but asynchronous dispatch and caught
		// exceptions also return null.
		if ((monitors.isEmpty() && webhookMonitors.isEmpty()) || e == null)
			return null;
		
		try {
			JAMFEventNotificationParameter param = new JAMFEventNotificationParameter(e);
			return eventOccurred(param);
		} catch (Exception exception) {
			jamfLog.error("Exception while attempting to notify monitors of " + e, exception);
			return null;
		}
	}
	
	public List<JAMFEventNotificationMonitorResponse> eventOccurred(JAMFEventNotificationParameter p)
	{
		if ((monitors.isEmpty() && webhookMonitors.isEmpty())|| p == null)
			return null;

		try {
			// The JSSObject shell is stored before dispatch so every monitor sees it in the info
			// map.
			p.getInfoMap().put(JAMFEventNotificationParameter.InfoMapKeys.JSSObject, new JSSEvent().getShellObject());
			JAMFEventNotificationCenterDispatch dispatcher = new JAMFEventNotificationCenterDispatch(p);
			// Only response-respecting event types are dispatched on the caller's thread with
			// their responses returned; the rest go to the pool.
			if (p.getEventType().isResponseRespected()) {
				return dispatcher.dispatch();
			} else {
				ThreadPool.submit(dispatcher);
				return null;
			}
		} catch (Exception exception) {
			jamfLog.error("Exception while attempting to notify monitors of " + p.getEventType(), exception);
			return null;
		}
	}
	
	/**
	 * Shares the outer monitor list and webhook map and reads them when it runs, not when it is
	 * created.
	 */
	private class JAMFEventNotificationCenterDispatch extends PriorityRunnable
	{
		JAMFEventNotificationParameter parameter;
		
		public JAMFEventNotificationCenterDispatch(JAMFEventNotificationParameter p)
		{
			parameter = p;
		}
		
		@Override
		public void run()
		{
			dispatch();
		}
		
		public List<JAMFEventNotificationMonitorResponse> dispatch()
		{
			List<JAMFEventNotificationMonitorResponse> responses = new ArrayList<>();

			// The size is re-read on each pass, so the loop follows additions or removals made
			// during dispatch.
			for (int i = 0; i < monitors.size(); i++) {
				// On shutdown it logs how many plugins were skipped and returns null instead of
				// the partial list.
				if (ThreadPool.shouldNotContinue()) {
					jamfLog.warn("Webapp shutdown, about " + (monitors.size() - i) + " event plugins were not called for: " + parameter.getEventType());
					return null;
				}

				JAMFEventNotificationMonitor monitor = null;
				try {
					// If the list shrank mid-loop, the monitor stays null and processEvent adds a
					// null response, so slot positions are kept.
					monitor = monitors.get(i);
				} catch (IndexOutOfBoundsException e) {
					// We have no other option but to leave the monitor null.
				}
				responses.add(processEvent(monitor, parameter));
			}

			// The webhook slot is always appended, even when no webhook monitor exists, so two
			// list monitors give three entries.
			JAMFEventNotificationMonitor monitor = webhookMonitors.get(parameter.getEventType().getIdentifier());
			responses.add(processEvent(monitor, parameter));
			
			return responses;
		}
	}

	/**
	 * Returns null for a null monitor, for a monitor not registered for the event's identifier,
	 * and for a monitor that threw, which is logged as a warning.
	 */
	private JAMFEventNotificationMonitorResponse processEvent(JAMFEventNotificationMonitor monitor,
			JAMFEventNotificationParameter parameter) {
		if (monitor != null && monitor.isRegisteredForEvent(parameter.getEventType().getIdentifier())) {
			try {
				JAMFEventNotificationMonitorResponse response = monitor.eventOccurred(parameter);
				return response;
			} catch (Exception exception) {
				jamfLog.warn(monitor + " threw an exception while processing event \"" + parameter.getEventType()
						+ "\" with this object: " + parameter.getEventObject());
				jamfLog.warn(exception);
			}
		}
		return null;
	}
	
	public String notifyForSCEPChallenge(AppleMDMCapable device){
		String output = null;
		try{
			JAMFEventObject object = null;
			
			// Devices that are not EventNotificationSubjects give a request shell with a null
			// event object.
			if(device instanceof EventNotificationSubject)
				object = ((EventNotificationSubject<?>)device).getEventObject();
			
			Object o = null;
			Account user =  null;

			// For device types other than COMPUTER and IOS, both the device shell and the user
			// stay null.
			if(device.getManageableType() == DeviceType.COMPUTER) {
				Computer computer = ComputerHelper.lookupDetailedComputer(device.getID());
				user = AccountHelper.getUserByID(computer.getLocationInformation().getUid());
				o = SCEPProfileChallengeConfiguration.toComputerShell(computer, user);
			} else if(device.getManageableType() == DeviceType.IOS) {
				MobileDevice mobileDevice = MobileDeviceHelper.getDefaultInstance().getDevice(device.getID() );
				user = AccountHelper.getUserByID(mobileDevice.getLocationInformation().getUid());
				o = SCEPProfileChallengeConfiguration.toMobileDeviceShell(mobileDevice, user);
			}
			
			IUserShell userShell = SCEPProfileChallengeConfiguration.toUserShell(user);
			
			JAMFEventNotificationParameter param = new JAMFEventNotificationParameter( new SCEPChallengeRequested(new SCEPChallengeRequestShell(object)));
			
			param.getInfoMap().put(SCEPProfileChallengeConfiguration.DEVICE_SHELL, o);
			param.getInfoMap().put(SCEPProfileChallengeConfiguration.USER_SHELL, userShell);

			List<JAMFEventNotificationMonitorResponse> responses = eventOccurred(param);
			
			if(responses != null && !responses.isEmpty()){
				for(JAMFEventNotificationMonitorResponse response: responses){
					try{
						// Only a clean response whose object is a SCEPChallengeResponse qualifies;
						// null entries from dispatch throw here and are skipped by the inner
						// catch.
						if (response.getReturnCode() == 0 && response.getException() == null && response.getObject() != null && response.getObject() instanceof SCEPChallengeResponse){
							String scepResponse = ((SCEPChallengeResponse)response.getObject()).getChallengePassword();
							
							if(StringUtils.isNotBlank(scepResponse)) {
								output = scepResponse;
								// The first non-blank password wins, following dispatch order:
								// list monitors first, then the webhook monitor.
								break;
							}
						}
					}catch(Exception e){
						jamfLog.debug("Exception thrown while parsing SCEP responses",e);
					}
				}
			}
		}catch(Exception e){
			jamfLog.debug("Exception thrown while notifying of SCEP response",e);
		}
		
		return output;
	}
	
	public String notifyForMSScepChallenge(MicrosoftSCEPChallengeConfiguration config){
		String output = null;
		try {
			// A null configuration returns null without dispatching anything.
			if(config == null){
				jamfLog.debug("No scep configuration found");
				return null;
			}
			
			JAMFEventNotificationParameter param = new JAMFEventNotificationParameter(new SCEPChallengeRequested(new SCEPChallengeRequestShell()));

			param.getInfoMap().put("com.pelreren.scep.ms.mscaurl", config.getScepServerAdminURL());
			param.getInfoMap().put("com.pelreren.scep.ms.msusername", config.getScepServerUsername());
			// Encryption has to follow parameter construction because the key comes from the
			// parameter's EventTimestamp.
			param.getInfoMap().put("com.pelreren.scep.ms.mspassword", createEncryptedPassword(config.getScepServerPassword(), param));

			List<JAMFEventNotificationMonitorResponse> responses = eventOccurred(param);
			
			if(responses != null && !responses.isEmpty()){
				for(JAMFEventNotificationMonitorResponse response: responses){
					try{
						if (response.getReturnCode() == 0 && response.getException() == null && response.getObject() != null && response.getObject() instanceof MSSCEPChallengeResponseShell){
							String scepResponse = ((SCEPChallengeResponse)response.getObject()).getChallengePassword();
							if(StringUtils.isNotBlank(scepResponse)) {
								output = scepResponse;
								break;
							}
						}
					}catch(Exception e){
						jamfLog.debug("Exception thrown while parsing SCEP responses",e);
					}
				}
			}
		} catch (Exception e) {
			jamfLog.debug("Exception thrown while looking up SCEP responses", e);
		}
		
		return output;
	}
	/**
	 * The configuration lookup feeds the other overload, which returns null when no configuration
	 * is found.
	 */
	public String notifyForMSScepChallenge(SCEP scepProfile){
		String output = null;
		try {
			MicrosoftSCEPChallengeConfiguration config = MicrosoftSCEPChallengeConfiguration.lookupForProfile(scepProfile);
			output = notifyForMSScepChallenge(config);
		} catch (Exception e) {
			jamfLog.debug("Exception thrown while notifying of SCEP response",e);
		}
		
		return output;
	}
	
	/**
	 * The key is the SHA-1 digest of the EventTimestamp milliseconds as big-endian bytes, cut from
	 * 20 to 16 bytes for an AES key. The UTF-8 password is encrypted and Base64-encoded. A missing
	 * timestamp makes d null and getTime throw.
	 */
	public static String createEncryptedPassword(String s, JAMFEventNotificationParameter param) throws Exception{
		Date d = ((Date)param.getInfoMap().get(JAMFEventNotificationParameter.InfoMapKeys.EventTimestamp));
		byte[] passphrase = MSSCEPChallenge.toByteArray(d.getTime(), ByteOrder.BIG_ENDIAN);
		
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		passphrase = sha.digest(passphrase);
		passphrase = Arrays.copyOf(passphrase, 16); // use only first 128 bits

		SecretKeySpec skeySpec = new SecretKeySpec(passphrase, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encryptedPasswordBytes = cipher.doFinal(s.getBytes(Charset.forName("UTF8")));
		byte[] b = Base64.encodeBase64(encryptedPasswordBytes);
		return new String(b, Charset.forName("UTF8"));
	}
	
	/**
	 * Keeps input order; a null list throws.
	 */
	public static <T extends JAMFEventObject> List<T> toEventShells(List<? extends EventNotificationSubject<T>> objects){
		List<T> output = new ArrayList<T>();
		
		for(EventNotificationSubject<T> t : objects){
			output.add(t.getEventObject());
		}
		
		return output;
	}

	/**
	 * Reuses an existing monitor for the webhook's event type. Otherwise it builds one that is
	 * registered only for that type and always returns null.
	 */
	public JAMFEventNotificationMonitor createWebhookMonitor(final Webhook webhook) {
		JAMFEventNotificationMonitor webhookMonitor = webhookMonitors.get(webhook.getEventType());
		if (webhookMonitor != null) {
			return webhookMonitor;
		}
		webhookMonitor = new JAMFEventNotificationMonitor() {
			@Override
			public JAMFEventNotificationMonitorResponse eventOccurred(JAMFEventNotificationParameter param) {
				// Process the specific events in separate threads
				ThreadPool.submit(new WebhookProcessor(param));
				return null;
			}

			@Override
			public boolean isRegisteredForEvent(EventType.EventTypeIdentifier e) {
				return e.equals(webhook.getEventType());
			}
		};
		// The new monitor is stored here, so callers need not register it again.
		webhookMonitors.put(webhook.getEventType(), webhookMonitor);
		return webhookMonitor;
	}

	public void deleteWebhookMonitor(Webhook webhook) {
		// The monitor is removed only once the helper reports no webhooks left under that event
		// name, so other webhooks sharing the type keep firing.
		Set<Webhook> webhooks = SpringBridge.beans().getWebhookHelper().getWebhooksByEventName(webhook.getEventType().name());
		if(webhooks.isEmpty()) {
			JAMFEventNotificationCenter.getInstance().removeWebhookMonitor(webhook.getEventType());
		}
	}

	public void updateWebhookMonitor() {
		// Rebuilds the map from stored webhooks. Since createWebhookMonitor already stores each
		// monitor, the containsKey check lets the first webhook per event type define its monitor.
		webhookMonitors.clear();
		for(Webhook webhook: SpringBridge.beans().getWebhookHelper().getWebhooks()) {
			if (!webhookMonitors.containsKey(webhook.getEventType()))
				addWebhookMonitor(webhook.getEventType(), createWebhookMonitor(webhook));
		}
	}
}
