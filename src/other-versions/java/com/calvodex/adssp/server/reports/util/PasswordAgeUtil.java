/*
 * Converts password expiry and last-set times into day counts for reports. getTimeForPwdProp maps
 * a raw 100-nanosecond tick count since 1601 onto epoch milliseconds. getNoOfDays uses it to count
 * calendar days elapsed, and getNoOfDaysToExpire returns a message key or a day count.
 */
package com.calvodex.adssp.server.reports.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PasswordAgeUtil {
	
	public static String getNoOfDaysToExpire(Long expDateInMillis){
		Long currentTimeInMillis =  System.currentTimeMillis();
		Long millisToExpire = expDateInMillis - currentTimeInMillis;
		// The difference is truncated to whole seconds, so an expiry less than a second in the
		// past still counts as not expired.
		millisToExpire = millisToExpire / 1000;
		String result = null;
		if(millisToExpire < 0L){
			result = "adssp.reports.adreport.status.expired";
		}else{
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				// Formatting and reparsing as yyyy/MM/dd removes the time of day, so both dates
				// sit at local midnight.
				Date currentDate = sdf.parse(sdf.format(new Date(currentTimeInMillis)));
				Date expDate = sdf.parse(sdf.format(new Date(expDateInMillis)));
				if(currentDate.getYear() == expDate.getYear() && currentDate.getMonth() == expDate.getMonth() && currentDate.getDate() == expDate.getDate()){
					result = "adssp.reports.adreport.status.expires_today";
				}else{
					long diffInMillis = (expDate.getTime()-currentDate.getTime());
					// The extra hour absorbs a 23-hour day across a daylight-saving change: (23 +
					// 1) h / 24 h gives 1 day, not 0.
					long daysToExpire = (diffInMillis + (1000*60*60))/(1000*60*60*24);
					result = String.valueOf(daysToExpire);
				}
			} catch (Exception e) {
				// After an exception, result stays null.
				e.printStackTrace();
			}
		}

		return result;
	}
	
	public static Long getTimeForPwdProp(final Long fileTime) {
        // Dividing 100-nanosecond ticks by 10000 gives milliseconds; adding the millis of
        // 1601-01-01 then gives an epoch time.
        final Long systemTime = fileTime/10000;
        final Calendar calendar = Calendar.getInstance();
        calendar.set(1601, 0, 1, 0, 0, 0);
        calendar.set(14, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Long millis = calendar.getTimeInMillis();
        final Long finalTime = systemTime + millis;
        return finalTime;
    }
	
	
    public static long getNoOfDays(Long longObj) { 
    	longObj = getTimeForPwdProp(longObj);
        Calendar CurrDate = Calendar.getInstance();
        CurrDate.setTimeInMillis(System.currentTimeMillis());
        Calendar now = new GregorianCalendar();
        now.set(CurrDate.get(Calendar.YEAR), CurrDate.get(Calendar.MONTH), CurrDate.get(Calendar.DATE),
                0, 0, 0);
        Calendar setDate = Calendar.getInstance();
        setDate.setTimeInMillis(longObj);
        Calendar future = new GregorianCalendar();        
        future.set(setDate.get(Calendar.YEAR), setDate.get(Calendar.MONTH),setDate.get(Calendar.DATE),
                0, 0, 0);
        long duration = (now.getTimeInMillis() - future.getTimeInMillis());
        // Positive for past dates; the added hour covers a daylight-saving day, so a 47-hour gap
        // becomes (47 + 1) / 24 = 2 days.
        long nDays = ((duration + (1000 * 60 * 60)) / (1000 * 3600 * 24));
        return nDays;
    }

}
