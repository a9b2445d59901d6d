/*
 * Holds an hour and minute, built either from numbers clamped to 0 to 23 and 0 to 59 or parsed
 * from an H:M string, and renders them as HH:MM:00 or as a 12-hour value with an AM or PM tag.
 */
package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

public class ParentalControlTime {

    private int hour;
    private int minutes;


    public ParentalControlTime(int hour, int minute){
        setHour(hour);
        setMinutes(minute);
    }

    /**
     * Parses the first two colon-separated parts directly, bypassing the clamping setters. With
     * fewer than two parts both fields stay 0, and a non-numeric part throws
     * NumberFormatException.
     */
    public ParentalControlTime(String s){
        String[] components = s.split(":");

        if(components.length>=2){
            hour = Integer.parseInt(components[0]);
            minutes = Integer.parseInt(components[1]);
        }
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {

        if(hour>23){
            hour=23;
        }else if(hour<0){
            hour = 0;
        }

        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {

        if(minutes>59){
            minutes=59;
        }else if(minutes<0){
            minutes=0;
        }

        this.minutes = minutes;
    }

    @Override
    public String toString(){

        // For example, hour 9 and minute 5 produce 09:05:00.
        return numberFormatter(hour) + ":" + numberFormatter(minutes) + ":00";
    }

    public String numberFormatter(int n){

        if(n<10){
            return "0" + n;
        }else{
            return "" + n;
        }
    }

    /**
     * Subtracts 12 only when the hour is above 12, so 15 gives 3.
     */
    public int getHourAMPM(){
        if(hour>12){
            return hour-12;
        }else{
            return hour;
        }
    }

    public String getAMPM(){
        if(hour>12){
            return "PM";
        }else{
            return "AM";
        }
    }



}
