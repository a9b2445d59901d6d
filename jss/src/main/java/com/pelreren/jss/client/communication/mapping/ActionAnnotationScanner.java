/*
 * Maps command strings to ClientCommunicationAction subclasses by scanning the com.pelreren.jss
 * packages for the ActionMapping annotation, and creates action instances on demand. The scan runs
 * once and lazily, under the class lock, and createAction triggers it before every lookup, so the
 * map is complete before it is read.
 */
package com.pelreren.jss.client.communication.mapping;

import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.reflections.Reflections;

public class ActionAnnotationScanner
{
	private final static Logger jamfLog = Logger.getLogger(ActionAnnotationScanner.class);
	private final static String BASE_PACKAGE = "com.pelreren.jss";
	private static Map<String, Class<? extends ClientCommunicationAction>> mappings = null;

	private ActionAnnotationScanner()
	{
	}

	public static synchronized void scan()
	{
		if (mappings == null)
		{
			mappings = new HashMap<>();

			Reflections reflections = new Reflections(BASE_PACKAGE);

			Set<Class<? extends ClientCommunicationAction>> subTypesActions = reflections.getSubTypesOf(ClientCommunicationAction.class);
			for (Class<? extends ClientCommunicationAction> c : subTypesActions)
			{
				ActionMapping mapping = c.getAnnotation(ActionMapping.class);
				// Subtypes without the annotation are ignored. When two classes share a command,
				// the later put wins, and which one is later depends on the set's iteration order.
				if (mapping != null)
				{
					String commandString = mapping.command();
					if (commandString != null && !commandString.isEmpty())
					{
						mappings.put(commandString, c);
					}
					else
					{
						jamfLog.warn("Class " + c.getCanonicalName() + " is missing a command string");
					}
				}
			}
		}
	}

	/**
	 * Each call returns a new instance built through the no-arg constructor, or null for an
	 * unknown command or a failed instantiation.
	 */
	public static ClientCommunicationAction createAction(String command)
	{
		scan();
		Class<? extends ClientCommunicationAction> c = mappings.get(command);
		ClientCommunicationAction action = null;
		if (c != null)
		{
			try
			{
				action = c.newInstance();
			}
			catch (InstantiationException e)
			{
				jamfLog.error("Error instantiating action", e);
			}
			catch (IllegalAccessException e)
			{
				jamfLog.error("Error instantiating action", e);
			}
		}

		return action;
	}
}
