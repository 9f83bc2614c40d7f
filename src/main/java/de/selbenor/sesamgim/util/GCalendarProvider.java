package de.selbenor.sesamgim.util;

import java.util.Calendar;

/**
 * Provides calendars for given moments.
 */
public class GCalendarProvider {

	/**
	 * Returns a calendar set to the given moment, with 0 milliseconds.
	 * 
	 * @param year
	 * @param month 0-based, as in {@link Calendar#MONTH}
	 * @param day day of month
	 * @param hour hour of day (0-23)
	 * @param minute
	 * @param second
	 * @return the calendar
	 */
	public static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		return calendar;
	}
}
