/*
 * Turns password timestamps into day counts for reports. getNoOfDaysToExpire compares an
 * epoch-millisecond expiry date with today and returns a string code or count. getNoOfDays first
 * converts a 1601-based tick value through getTimeForPwdProp, then counts the days elapsed since
 * that date.
 */
package com.calvodex.adssp.server.reports.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PasswordAgeUtil {
	
	public static final String EXPIRED = "-1";
	public static final String EXPIRES_TODAY = "0";
	
	public static final String EXPIRES_TODAY_TEXT = "Expires Today";
	public static final String EXPIRED_TEXT = "Expired";
	
	/**
	 * Returns EXPIRED when the expiry is in the past and EXPIRES_TODAY when it falls on today's
	 * calendar date. Otherwise it returns the whole days between the two midnights as text, or
	 * null if parsing throws.
	 */
	public static String getNoOfDaysToExpire(Long expDateInMillis){
		Long currentTimeInMillis = System.currentTimeMillis();
		Long millisToExpire = expDateInMillis - currentTimeInMillis;
		
		millisToExpire = millisToExpire/1000;
		String str = null;
		if(millisToExpire < 0){
			str = EXPIRED; //Already expired
		}else{
	        try{
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

				// Round-tripping through yyyy/MM/dd drops the time of day, so both dates become
				// local midnight.
				Date currentDate = sdf.parse(sdf.format(new Date(currentTimeInMillis)));
		        Date expDate = sdf.parse(sdf.format(new Date(expDateInMillis)));
		        
		        if(currentDate.getYear() == expDate.getYear() && currentDate.getMonth() == expDate.getMonth() && currentDate.getDate() == expDate.getDate()){
		        	str = EXPIRES_TODAY;
		        }else{
	        	
			        long diffInMillis = expDate.getTime() - currentDate.getTime();
			        // The added hour lets a span that crosses a 23-hour day still divide to whole
			        // days: 47 hours gives (47+1)/24 = 2.
			        long daysToExpire = (diffInMillis + (60 * 60 * 1000)) / (24 * 60 * 60 * 1000); // 60 * 60 * 1000 - to correct daylight saving time lag
		            
			        str = String.valueOf(daysToExpire);
		        }
		        
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
			
	        
		}
		return str;
	}
		    
	/**
	 * Divides 100-nanosecond ticks by 10000 to get milliseconds counted from 1 January 1601. It
	 * then adds the millisecond value the calendar gives for that date to make them epoch-based.
	 */
	public static Long getTimeForPwdProp(Long fileTime){
    	Long systemTime = fileTime/10000;
        Calendar calendar = Calendar.getInstance();
        calendar.set(1601,Calendar.JANUARY,1,0,0,0);
        calendar.set(Calendar.MILLISECOND,0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();
        systemTime = systemTime+millis;
		return systemTime;
    	
    }
	
	/**
	 * Counts whole days from the converted date up to today, with both calendars set to midnight
	 * of their dates. A past date yields a positive count, and the one-hour offset absorbs
	 * daylight saving shifts.
	 */
	public static long getNoOfDays(Long longObj){
		
		longObj = getTimeForPwdProp(longObj); //get the windows epoch time
		
		
		Calendar currDate = Calendar.getInstance();
		currDate.setTimeInMillis(System.currentTimeMillis());
		
        Calendar laterDate = new GregorianCalendar();
        laterDate.set(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH), currDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		Calendar setDate = Calendar.getInstance();
		setDate.setTimeInMillis(longObj);
		
    	Calendar earlierDate = new GregorianCalendar();
    	earlierDate.set(setDate.get(Calendar.YEAR), setDate.get(Calendar.MONTH), setDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    	
    	long duration = laterDate.getTimeInMillis() - earlierDate.getTimeInMillis();
    	long nDays = (duration+(1000*60*60)
                ) / (1000*60*60*24); // 1000*60*60 - to correct daylight saving time lag
    	return nDays;
	}
	

}
