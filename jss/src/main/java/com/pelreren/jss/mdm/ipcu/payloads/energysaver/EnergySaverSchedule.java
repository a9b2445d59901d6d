/*
 * Holds a repeating power schedule as a settings map with up to two nested entries:
 * RepeatingPowerOn for a power-on event and RepeatingPowerOff for a sleep or shutdown event. Each
 * entry has an event type, a time and a weekday bitmask. The matching set...TheComputer(true) call
 * must come first because it creates the entry; until then the time, day and event-type setters do
 * nothing, and the getters return -1 or an empty list. appendXML decides which entries are written
 * to the XML output.
 */
package com.pelreren.jss.mdm.ipcu.payloads.energysaver;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EnergySaverSchedule extends DefaultData
{
    private static final Logger jamfLog = Logger.getLogger ( EnergySaverSchedule.class );

    private static final long serialVersionUID = 5964625562497707750L;
    
    /**
     * value equals 1 shifted left by exponent, so FRIDAY is 1<<4 = 0x10. The schedule code tests
     * and sets bits by exponent alone, so the two fields must stay in step.
     */
    public enum EnergySaverDay
    {
        MONDAY      (0x01, 0), 
        TUESDAY     (0x02, 1), 
        WEDNESDAY   (0x04, 2), 
        THURSDAY    (0x08, 3),
        FRIDAY      (0x10, 4),
        SATURDAY    (0x20, 5),
        SUNDAY      (0x40, 6);
        
        int value;
        int exponent;
        
        EnergySaverDay ( int v, int e )
        {
            value = v;
            exponent = e;
        }
        
        public int value()
        {
            return value;
        }
        
        public int exponent()
        {
            return exponent;
        }
        
        /**
         * This overloads Object.equals rather than overriding it, so it is chosen only when the
         * argument is statically an EnergySaverDay.
         */
        public boolean equals ( EnergySaverDay x )
        {
            return value == x.value;
        }
    }
    
    /**
     * toValue gives the lowercase string stored under eventtype, and toString gives the display
     * label.
     */
    public enum PowerOffTypes
    {
        SLEEP ( "sleep", "Sleep" ), SHUTDOWN ("shutdown", "Shutdown");
        
        String value;
        String human;
        
        PowerOffTypes (String c, String h )
        {
            value = c;
            human = h;
        }
        
        public String toString()
        {
            return human;
        }
        
        public String toValue()
        {
            return value;
        }
    }
    
    public EnergySaverSchedule()
    {
        this.setName("com.apple.EnergySaver.desktop.Schedule");
    }

    /**
     * The name is set to the fixed schedule domain whether or not source data is given.
     */
    public EnergySaverSchedule( DefaultData sch )
    {
        if ( sch != null )
        {
            this.putAll ( sch ) ;
        }
        this.setName("com.apple.EnergySaver.desktop.Schedule");
    }

    /*
     *  Start Up Schedule Calls
     */
    public void setStartUpTheComputer( boolean start )
    {
        // Enabling replaces any existing power-on entry with a fresh one at time 0 with weekdays
        // 31, which sets bits 0 to 4, Monday through Friday. Disabling deletes the entry together
        // with its time and days.
        if ( start )
        {
            DefaultData RepeatingPowerOn = new DefaultData();
            RepeatingPowerOn.put ( "eventtype", "wakepoweron");
            RepeatingPowerOn.put ( "time", 0 );
            RepeatingPowerOn.put( "weekdays", 31 );
            this.put ( "RepeatingPowerOn", RepeatingPowerOn );
        }
        else
        {
            this.remove ( "RepeatingPowerOn" );
        }
    }

    /**
     * Only a DefaultData stored under the key counts; any other value makes every typed accessor
     * behave as if no schedule existed.
     */
    public boolean isStartUpTheComputer( )
    {
        return ( ( this.get("RepeatingPowerOn") != null )
                    &&  ( this.get("RepeatingPowerOn") instanceof DefaultData ) );
    }

    // Without a start up schedule an empty RepeatingPowerOn entry is still written
    public void appendXML( Document xmlDocument, Node parentElement )
    {
        // The parent writes the whole map only when at least one schedule exists. With neither
        // schedule, the output holds just the empty RepeatingPowerOn entry.
        if ( isStartUpTheComputer() || isSleepOrShutdownTheComputer() )
        {
            super.appendXML( xmlDocument, parentElement );
        }
        if ( ! isStartUpTheComputer() )
        {
            XMLFormatUtility.appendValue("", "RepeatingPowerOn", xmlDocument, parentElement);
        }
    }

    /**
     * The time may be stored as an Integer (from creation) or a Long (from the long setter), and
     * getLong reads both.
     */
    public long getStartUpTheComputerTime()
    {
        if ( isStartUpTheComputer() )
        {
            return getLong(getRepeatingPowerOn().get ("time"));
        }
        return -1;
    }


    public void setStartUpTheComputerTime( long time )
    {
        if ( isStartUpTheComputer() )
        {
            getRepeatingPowerOn().put("time", time);
        }
    }

    /**
     * Hour and minute are folded into one count of minutes, so 7 and 30 give 450, and the long
     * overload is then called.
     */
    public void setStartUpTheComputerTime( int hour, int min )
    {
        setStartUpTheComputerTime ( hour * 60 + min );
    }

    /**
     * Days come back in enum order, Monday first. Weekdays 31 gives MONDAY to FRIDAY, and 96 gives
     * SATURDAY and SUNDAY.
     */
    public List<EnergySaverDay> getStartUpTheComputerDaysEnabled()
    {
        List<EnergySaverDay> output = new ArrayList<EnergySaverDay>();
        if ( ! isStartUpTheComputer() )
        {
            return output;
        }
        Long weekdays = getLong(getRepeatingPowerOn().get("weekdays"));
        if ( weekdays != null )
        {
            BigInteger bigWeekdays = BigInteger.valueOf( weekdays );
            for ( EnergySaverDay day : EnergySaverDay.values() )
            {

                if ( bigWeekdays.testBit ( day.exponent() ) )
                {
                    output.add( day );
                    jamfLog.debug ( "added day:" + day.exponent() );
                }
            }
        }
        return output;
    }

    public void addStartUpTheComputerDay ( EnergySaverDay day )
    {
        if ( isStartUpTheComputer() )
        {
            jamfLog.debug ( "addStartUpTheComputerDay:" + day.value() );
            // The mask is cast to Integer, so this expects the int form that setStartUpTheComputer
            // stores. Setting bit 5 on 31 gives 63, which adds Saturday; re-adding a day that is
            // already present leaves the mask unchanged.
            getRepeatingPowerOn().put
            (
                "weekdays",
                BigInteger.valueOf( (Integer) getRepeatingPowerOn().get ( "weekdays" ) ).setBit
                (
                    day.exponent()
                ).intValue()
            );
            jamfLog.debug ( "addStartUpTheComputerDay:" + day.value() );
        }
    }

    public void removeStartUpTheComputerDay ( EnergySaverDay day )
    {
        if ( isStartUpTheComputer() )
        {
            jamfLog.debug ( "removeStartUpTheComputerDay:" + day.value() );
            // Clearing bit 4 of 31 gives 15, which drops Friday; removing a day that is absent
            // changes nothing.
            getRepeatingPowerOn().put
            (
                "weekdays",
                BigInteger.valueOf( (Integer) getRepeatingPowerOn().get ( "weekdays" ) ).clearBit
                (
                    day.exponent()
                ).intValue()
            );
            jamfLog.debug ( "removeStartUpTheComputerDay:" + day.value() );
        }
    }

    private DefaultData getRepeatingPowerOn()
    {
        return (DefaultData) get("RepeatingPowerOn");
    }

    private DefaultData getRepeatingPowerOff()
    {
        return (DefaultData) get("RepeatingPowerOff");
    }

    /*
     *  Sleep or Shutdown Calls
     */
    public void setSleepOrShutdownTheComputer( boolean start )
    {
        // This mirrors the start-up case: a new entry gets the sleep event type at time 0 with
        // weekdays 31.
        if ( start )
        {
            DefaultData RepeatingPowerOff = new DefaultData();
            RepeatingPowerOff.put ( "eventtype", "sleep");
            RepeatingPowerOff.put ( "time", 0 );
            RepeatingPowerOff.put( "weekdays", 31 );
            this.put ( "RepeatingPowerOff", RepeatingPowerOff );
        }
        else
        {
            this.remove ( "RepeatingPowerOff" );
        }
    }

    public boolean isSleepOrShutdownTheComputer( )
    {
        return ( ( this.get("RepeatingPowerOff") != null )
                    &&  ( this.get("RepeatingPowerOff") instanceof DefaultData ) );
    }

    // type is either PowerOffTypes.SHUTDOWN or PowerOffTypes.SLEEP
    public void setSleepOrShutdownEvenType( PowerOffTypes type )
    {
        if ( isSleepOrShutdownTheComputer() )
        {
            // Stores the lowercase toValue form, which the getter matches back against each enum
            // constant.
            getRepeatingPowerOff().put ( "eventtype", type.value ) ;
        }
    }

    public PowerOffTypes getSleepOrShutdownEvenType ( )
    {
        // Any exception, such as one caused by a missing off entry, and any unmatched event type
        // both fall back to SLEEP, so the result is never null.
        try
        {
            String powerOffType = (String) getRepeatingPowerOff().get( "eventtype" );
            for ( PowerOffTypes type : PowerOffTypes.values() )
            {
                if ( type.toValue().equals( powerOffType ) )
                    return type;
            }
            return PowerOffTypes.SLEEP;
        }
        catch (Exception e)
        {
            return PowerOffTypes.SLEEP;
        }
    }

    public void setSleepOrShutdownTheComputerTime( long time )
    {
        if ( isSleepOrShutdownTheComputer() )
        {
            getRepeatingPowerOff().put ( "time", time );
        }
    }

    public void setSleepOrShutdownTheComputerTime( int hour, int min )
    {
        setSleepOrShutdownTheComputerTime ( hour * 60 + min );
    }

    /**
     * Returns the same -1 sentinel as the start-up time when no off entry exists.
     */
    public long getSleepOrShutdownTheComputerTime()
    {
        if ( isSleepOrShutdownTheComputer() )
        {
            return getLong(getRepeatingPowerOff().get ("time") );
        }
        return -1;
    }


    /**
     * Uses the same bit decoding as the start-up days, without the debug logging.
     */
    public List<EnergySaverDay> getSleepOrShutdownTheComputerDaysEnabled()
    {
        List<EnergySaverDay> output = new ArrayList<EnergySaverDay>();
        if ( ! isSleepOrShutdownTheComputer() )
        {
            return output;
        }
        Long weekdays = getLong(getRepeatingPowerOff().get("weekdays"));
        if ( weekdays != null )
        {
            BigInteger bigWeekdays = BigInteger.valueOf( weekdays );
            for ( EnergySaverDay day : EnergySaverDay.values() )
            {

                if ( bigWeekdays.testBit ( day.exponent() ) )
                {
                    output.add( day );
                }
            }
        }
        return output;
    }

    public void addSleepOrShutdownTheComputerDay ( EnergySaverDay day )
    {
        if ( isSleepOrShutdownTheComputer() )
        {
            jamfLog.debug ( "addSleepOrShutdownTheComputerDay:" + day.value() );
            // Applies the same Integer expectation and bit arithmetic as addStartUpTheComputerDay
            // to the off entry's mask.
            getRepeatingPowerOff().put
            (
                "weekdays",
                BigInteger.valueOf( (Integer) getRepeatingPowerOff().get ( "weekdays" ) ).setBit
                (
                    day.exponent()
                ).intValue()
            );
            jamfLog.debug ( "addSleepOrShutdownTheComputerDay:" + day.value() );
        }
    }

    public void removeSleepOrShutdownTheComputerDay ( EnergySaverDay day )
    {
        if ( isSleepOrShutdownTheComputer() )
        {
            jamfLog.debug ( "removeSleepOrShutdownTheComputerDay:" + day.value() );
            getRepeatingPowerOff().put
            (
                "weekdays",
                BigInteger.valueOf( (Integer) getRepeatingPowerOff().get ( "weekdays" ) ).clearBit
                (
                    day.exponent()
                ).intValue()
            );
            jamfLog.debug ( "removeSleepOrShutdownTheComputerDay:" + day.value() );
        }
    }

    /**
     * Widens an Integer to a Long and returns null for anything else, including null, so callers
     * can read values stored in either width.
     */
    private Long getLong(Object thing)
    {
        if ( thing instanceof Long )
        {
            return (Long) thing;
        }
        else if ( thing instanceof Integer )
        {
            return new Long( (Integer) thing);
        }
        else
        {
            return null;
        }
    }

}
