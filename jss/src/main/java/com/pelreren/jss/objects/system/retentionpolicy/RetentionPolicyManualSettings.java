package com.pelreren.jss.objects.system.retentionpolicy;

/**
 * The manual log flush page's object: the log flushing settings and privileges, for flushing
 * chosen logs at once rather than on schedule.
 */
public class RetentionPolicyManualSettings extends RetentionPolicySettings
{
    private static final String NAME = "Log Flushing (Manual)";

    @Override
    protected void init()
    {
        super.init();
        humanReadableName = NAME;
        humanReadableNamePlural = NAME;
    }

    @Override
    protected RetentionPolicySettings newInstance()
    {
        // read builds its result through newInstance, so the manual page gets this subclass with
        // its own name.
        return new RetentionPolicyManualSettings();
    }
}
