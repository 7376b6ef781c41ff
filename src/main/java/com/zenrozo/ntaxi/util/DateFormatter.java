package com.zenrozo.ntaxi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
  public static String format(String format, Date date) {
	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    return sdf.format(date);
  }

  public static String extenseDay(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int extenseDay = cal.get(Calendar.DAY_OF_WEEK);
    String retorno = "";
    switch (extenseDay) {
      case 1:
        retorno = "Domingo";
        break;
      case 2:
        retorno = "Segunda";
        break;
      case 3:
        retorno = "Ter??????a";
        break;
      case 4:
        retorno = "Quarta";
        break;
      case 5:
        retorno = "Quinta";
        break;
      case 6:
        retorno = "Sexta";
        break;
      case 7:
        retorno = "S??????bado";
        break;
    }
    return retorno;
  }

  public static Date parse(String format, String date) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    return sdf.parse(date);
  }

}
