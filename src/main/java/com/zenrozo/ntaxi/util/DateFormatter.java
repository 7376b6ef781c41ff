/*
 * Formats and parses dates with patterns in the device's default locale, and maps a date to a
 * fixed weekday label.
 */
package com.zenrozo.ntaxi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
  public static String format(String format, Date date) {
	// A new SimpleDateFormat is made on each call because the class is not thread-safe and so must
	// not be shared.
	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    return sdf.format(date);
  }

  public static String extenseDay(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // DAY_OF_WEEK is read in the default time zone, so the label follows the device's zone.
    int extenseDay = cal.get(Calendar.DAY_OF_WEEK);
    // Stays empty only if DAY_OF_WEEK falls outside Sunday to Saturday.
    String retorno = "";
    switch (extenseDay) {
      case Calendar.SUNDAY:
        retorno = "Domingo";
        break;
      case Calendar.MONDAY:
        retorno = "Segunda";
        break;
      case Calendar.TUESDAY:
        retorno = "Ter??????a";
        break;
      case Calendar.WEDNESDAY:
        retorno = "Quarta";
        break;
      case Calendar.THURSDAY:
        retorno = "Quinta";
        break;
      case Calendar.FRIDAY:
        retorno = "Sexta";
        break;
      case Calendar.SATURDAY:
        retorno = "S??????bado";
        break;
    }
    return retorno;
  }

  public static Date parse(String format, String date) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    // Throws ParseException when the start of the text does not match the pattern.
    return sdf.parse(date);
  }

}
