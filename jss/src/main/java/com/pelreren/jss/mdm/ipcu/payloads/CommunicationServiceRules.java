package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

/**
 * The CommunicationServiceRules dict of an account payload: which app handles the account's audio
 * calls (DefaultServiceHandlers, AudioCall).
 */
public class CommunicationServiceRules extends DefaultData
{
    private static final long serialVersionUID = 1L;

    public static final String KEY = "CommunicationServiceRules";
    private static final String HANDLERS = "DefaultServiceHandlers";
    private static final String AUDIO_CALL = "AudioCall";

    /**
     * Builds {DefaultServiceHandlers: {AudioCall: handler}} under the name
     * CommunicationServiceRules.
     */
    public CommunicationServiceRules(String audioCallHandler)
    {
        setName(KEY);
        DefaultData handlers = new DefaultData();
        handlers.put(AUDIO_CALL, audioCallHandler);
        put(HANDLERS, handlers);
    }

    public CommunicationServiceRules(Node dict)
    {
        super(dict);
        // Named after super(dict), so the key is KEY whatever the source dict was called.
        setName(KEY);
    }

    /**
     * The bundle ID of the app that handles audio calls, or null.
     */
    public String getAudioCallHandler()
    {
        Object handlers = get(HANDLERS);
        // A non-String AudioCall value makes this cast throw ClassCastException.
        return handlers instanceof DefaultData ? (String) ((DefaultData) handlers).get(AUDIO_CALL) : null;
    }
}
