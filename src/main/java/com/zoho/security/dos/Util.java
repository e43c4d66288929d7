package com.zoho.security.dos;

import java.util.Calendar;

public class Util {

	/** the start of the duration-long window that holds the calendar's time */
	public static long getFloorTimeInMillis(long duration, Calendar calendar) {
		long time = calendar.getTimeInMillis();
		return time - time % duration;
	}
}
