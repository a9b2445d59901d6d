/*
 * Models one energy saver payload as a keyed settings map inherited from DefaultData, named after
 * a payload type's domain string. Typed accessors translate between Java values and the stored
 * form: most switches are kept as 1L or 0L, and the processor mode is spread over two flag keys.
 * One constructor fills in a set of defaults, while the other takes existing data as it is.
 */
package com.pelreren.jss.mdm.ipcu.payloads.energysaver;

import com.pelreren.jss.mdm.ipcu.DefaultData;

public class EnergySaverProfile extends DefaultData
{
    private static final long serialVersionUID = 8155005267018508710L;

    /**
     * NONE means neither processor key is present. That is what setProcessorPerformance(NONE)
     * produces, and what the getter reports for missing or unrecognised flag pairs.
     */
    public enum ProcessorPerformance
    {
        HIGHEST, 
        AUTOMATIC, 
        REDUCED,
        NONE
    }
    
    /**
     * Each option pairs a display label, returned by toString, with the minutes that label names
     * as a long from toLong; THREEHOURS gives 180.
     */
    public enum SleepTimeOptions 
    {
        ONEMINUTE       ("1 Minute", 1L), 
        TWOMINUTES      ("2 Minutes", 2L), 
        THREEMINUTES    ("3 Minutes", 3L), 
        FIVEMINUTES     ("5 Minutes", 5L),
        TENMINUTES      ("10 Minutes", 10L),
        FIFTEENMINUTES  ("15 Minutes", 15L),
        THIRTYMINUTES   ("30 Minutes", 30L),
        ONEHOUR         ("1 Hour", 60L),
        TWOHOURS        ("2 Hours", 120L),
        THREEHOURS      ("3 Hours", 180L);
        
        private String string;
        private long value;
        
        SleepTimeOptions(String string, long value)
        {
            this.string = string;
            this.value = value;
        }
        
        public long toLong()
        {
            return value;
        }
        
        public String toString() 
        {
            return string;
        }
    }
    
    public enum EnergySaverPayloadType
    {
        Portable_Battery ( "com.apple.EnergySaver.portable.BatteryPower" ), 
        Portable_AC ( "com.apple.EnergySaver.portable.ACPower"),
        Desktop_AC ( "com.apple.EnergySaver.desktop.ACPower");
        
        private String domain;
        
        EnergySaverPayloadType( String domainName )
        {
            this.domain = domainName;
        }
        
        public String toString()
        {
            return this.domain;
        }
    }
    
    /**
     * Desktop AC drops the processor keys, while both portable types get AUTOMATIC. Every type
     * then gets restart on power loss, disk sleep, wake on LAN and power-button sleep switched on,
     * a display timer of 5 and a system timer of 10.
     */
    public EnergySaverProfile( EnergySaverPayloadType payloadType )
    {
        setName (payloadType.toString() );
        if ( payloadType == EnergySaverPayloadType.Desktop_AC )
        {
            this.setProcessorPerformance( ProcessorPerformance.NONE );
        }
        else
        {
            this.setProcessorPerformance( ProcessorPerformance.AUTOMATIC );
        }
        
        this.setAutomaticRestartOnPowerLoss (true);
        this.setDiskSleepTimer_boolean(true);
        this.setDisplaySleepTimer(5L);
        this.setSystemSleepTimer(10L);
        this.setWakeOnLAN(true);
        this.setSleepOnPowerButton(true);
    }
    
    /**
     * No defaults are applied here, so a null source leaves a profile holding only its name.
     */
    public EnergySaverProfile( DefaultData energyProfileData , String name )
    {
        setName (name);
        if ( energyProfileData != null )
        {
            this.putAll( energyProfileData );
        }
    }
    
    
    
    /**
     * b2i stores 1L or 0L, so a null argument is recorded as 0L.
     */
    public void setAutomaticRestartOnPowerLoss( Boolean v )
    {
        put("Automatic Restart On Power Loss", b2i(v) );
    }
    
    public Boolean getAutomaticRestartOnPowerLoss()
    {
        return i2b( (Long) get("Automatic Restart On Power Loss") );   
    }
    
    /**
     * Unlike the other switches, this key keeps the Boolean itself; the getter also accepts the
     * 1L/0L Long form.
     */
    public void setDiskSleepTimer_boolean( Boolean v )
    {
        put("Disk Sleep Timer-boolean", v );
    }
    
    /**
     * objToBool throws IllegalArgumentException when the key is missing or holds anything other
     * than a Long or Boolean.
     */
    public Boolean getDiskSleepTimer_boolean()
    {
        return objToBool( get ("Disk Sleep Timer-boolean") );   
    }
    
    public void setDisplaySleepTimer( Long v )
    {
        put("Display Sleep Timer", v );
    }
    
    public Long getDisplaySleepTimer()
    {
        return (Long) get("Display Sleep Timer");   
    }
    
    public void setSystemSleepTimer( Long v )
    {
        put("System Sleep Timer", v );
    }
    
    public Long getSystemSleepTimer()
    {
        return (Long) get("System Sleep Timer");   
    }
    
    public void setWakeOnLAN( Boolean v )
    {
        put("Wake On LAN", b2i(v) );
    }
    
    public Boolean getWakeOnLAN()
    {
        return i2b( (Long) get("Wake On LAN"));
    }
    
    public void setSleepOnPowerButton( Boolean v)
    {
        put("Sleep On Power Button", b2i(v) );
    }
    
    public Boolean getSleepOnPowerButton()
    {
        return i2b( (Long) get("Sleep On Power Button"));
    }
    
    /**
     * Dynamic Power Step and Reduce Processor Speed are written as 0/0 for HIGHEST, 1/0 for
     * AUTOMATIC and 0/1 for REDUCED. NONE removes both keys, and a null argument changes nothing.
     */
    public void setProcessorPerformance ( ProcessorPerformance processor )
    {
        if ( processor == ProcessorPerformance.HIGHEST )
        {
            put ("Dynamic Power Step", 0L);
            put ("Reduce Processor Speed", 0L);
        }
        else if ( processor == ProcessorPerformance.AUTOMATIC )
        {
            put ("Dynamic Power Step", 1L);
            put ("Reduce Processor Speed", 0L);
        }
        else if ( processor == ProcessorPerformance.REDUCED )
        {
            put ("Dynamic Power Step", 0L);
            put ("Reduce Processor Speed", 1L);
        }
        else if ( processor == ProcessorPerformance.NONE )
        {
            this.remove ("Dynamic Power Step" );
            this.remove ("Reduce Processor Speed");
        }
    }
    
    /**
     * Reverses the setter's encoding. A missing key, or the pair 1/1 that the setter never writes,
     * comes back as NONE.
     */
    public ProcessorPerformance getProcessorPerformance()
    {
        Long dps = (Long) get ("Dynamic Power Step");
        Long rps = (Long) get ("Reduce Processor Speed");
        if ( dps == null || rps == null )
        {
            return ProcessorPerformance.NONE;
        }
        if ( dps == 0L && rps == 0L )
        {
            return ProcessorPerformance.HIGHEST;
        }
        else if ( dps == 1L && rps == 0L )
        {
            return ProcessorPerformance.AUTOMATIC;
        }
        else if ( dps == 0L && rps == 1L )
        {
            return ProcessorPerformance.REDUCED;
        }
        else
        {
            return ProcessorPerformance.NONE;
        }

    }
    
    /**
     * A missing value reads as false, and any nonzero value reads as true; 2L gives true.
     */
    private static Boolean i2b( Long l)
    {
        if ( l == null )
            return false;
        else
            return ( l == 0L ) ? false : true;
    }
    
    private static Long b2i( Boolean b)
    {
        if ( b == null )
            return 0L;
        else
            return ( b ) ? 1L : 0L;
    }
    
    private static Boolean objToBool( Object o )
    {
        if ( o instanceof Long )
        {
            return i2b ( (Long) o ); 
        }
        else if ( o instanceof Boolean )
        {
            return (Boolean) o;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
}
