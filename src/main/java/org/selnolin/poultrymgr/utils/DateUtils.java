package org.selnolin.poultrymgr.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * This is a class that handles date formatting.
 */

public class DateUtils {

    /**
     * Returns date in YYYYMMDD format which is the format in which database stores date.
     *
     * @param aDate the date to format
     * @return formatted date
     */
    public static Long getFormattedDateAsLong(Date aDate) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return Long.parseLong(dbFormat.format(aDate));
    }

    /**
     * Returns date in yyyyMMddHHmmsss format which is the format in which database stores timestamps.
     *
     * @param aDate the date to format
     * @return formatted date
     */
    public static Long getFormattedTimeStampAsLong(Date aDate) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());
        return Long.parseLong(dbFormat.format(aDate));
    }

    /**
     * This method formats to date in MMM dd, yyyy HH:mm:sss format.
     * @param aDate date in yyyyMMddHHmmsss format
     * @return date String in MMM dd, yyyy HH:mm:sss format; the current date if parsing fails
     */
    public static String getFormattedTimeStampAsString(long aDate){

        SimpleDateFormat dbTimeFormat = new SimpleDateFormat("yyyyMMddHHmmsss", Locale.getDefault());

        SimpleDateFormat uiTimeFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:sss", Locale.getDefault());

        Date parsedDate = null;

        try {
            parsedDate = dbTimeFormat.parse(Long.toString(aDate));
            if(parsedDate != null){
                return uiTimeFormat.format(parsedDate);
            }
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

        return uiTimeFormat.format(new Date());
    }

    /**
     * Accepts date from database in the format YYYYMMDD and displays it in UI in various formats. The short format is
     * like 5/1/12. The long format is like 01-Sep-2017.
     * The current date is formatted if the value is not a valid database date.
     *
     * @param aDate     Date to format
     * @param shortDate boolean if true uses a shorter date format
     *                  for display
     * @return formatted date
     */
    public static String parseDBToUI(long aDate, boolean shortDate) {
        String dateStr = Long.toString(aDate);

        Pattern pat = Pattern.compile("[\\d]{8}");
        Matcher mat = pat.matcher(dateStr);

        String formattedDate = null;

        try {
            if (mat.matches()) {
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                if (shortDate) {
                    Date d = dbFormat.parse(dateStr);
                    formattedDate = getShortFormattedDate(d);
                } else {
                    Date d = dbFormat.parse(dateStr);
                    formattedDate = getMonthNameFormattedDate(d);
                }
            }
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

        if (formattedDate == null) {
            if (shortDate) {
                formattedDate = getShortFormattedDate(new Date());
            } else {
                formattedDate = getMonthNameFormattedDate(new Date());
            }
        }

        return formattedDate;
    }
    /*
     *
     * Accepts date from database in the format YYYYMMDD and returns as date object.
     * Returns the current date if the value is not a valid database date.
     *
     */
    public static Date parseDBToDate(long aDate){
        String dateStr = Long.toString(aDate);
        Date formattedDate = null;
        Pattern pat = Pattern.compile("[\\d]{8}");
        Matcher mat = pat.matcher(dateStr);

        try {
            if (mat.matches()) {
                SimpleDateFormat dbFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                formattedDate = dbFormat.parse(dateStr);
            }
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

        if (formattedDate == null) {
            formattedDate = new Date();
        }

        return formattedDate;
    }
    /**
     * Accepts date from UI in the format supplied by method {@link #getMonthNameFormattedDate(java.util.Date) getMonthNameFormattedDate()}
     * and converts it to the database format YYYYMMDD. The current date is used if the value cannot be parsed.
     *
     * @param uiDate Date to format
     * @return formatted date as a long integer
     */
    public static Long parseUIToDB(String uiDate) {
        Date aDate = null;

        Pattern pat = Pattern.compile("[\\d]{2}-[^-]+-[\\d]{4}");
        Matcher mat = pat.matcher(uiDate);

        try {
            if (mat.matches()) {
                SimpleDateFormat uiFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                aDate = uiFormat.parse(uiDate);
                return getFormattedDateAsLong(aDate);
            }
        } catch (ParseException pex) {
            pex.printStackTrace();
        }

        return getFormattedDateAsLong(new Date());
    }
    
    /**
     * This method formats date to dd/MM/yyyy.
     *
     * @param aDate Date to format
     * @return String(formatted date)
     */
    public static String getFormattedDate(Date aDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        
        return dateFormat.format(aDate);
    }
    
    /**
     *This method parses long values in database to string representation using the format
     * dd/MM/yyyy.
     *
     * @param aDate Date to format
     * @return String(formatted date)
     */
    public static String getFormattedLongDate(long aDate) {
        Date date = DateUtils.parseDBToDate(aDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return dateFormat.format(date);
    }
    /**
     * Calculates the age of the flock from date of birth.
     * @param birthDate long in YYYYMMDD format
     * @return String to display such as 1y2m, 3m1w or 2w3d
     */
    public static String getFormattedAge(long birthDate) {
        String birthDateStr = Long.toString(birthDate);
        String currentDateStr = Long.toString(getFormattedDateAsLong(new Date()));
        /*
         * The age is the period between the birth date and today's date. Years and months are shown
         * when there are years, months and weeks when there are months, otherwise weeks and days.
         */
        DateTime d1 =
                new DateTime(Integer.parseInt(StringUtils.left(birthDateStr, 4)),
                        Integer.parseInt(StringUtils.mid(birthDateStr, 4, 2)),
                        Integer.parseInt(StringUtils.right(birthDateStr, 2)),
                        0, 0, 0, 0);

        DateTime d2 =
                new DateTime(Integer.parseInt(StringUtils.left(currentDateStr, 4)),
                        Integer.parseInt(StringUtils.mid(currentDateStr, 4, 2)),
                        Integer.parseInt(StringUtils.right(currentDateStr, 2)),
                        0, 0, 0, 0);

        Period period = new Period(d1, d2);

        PeriodFormatter yformatter = new PeriodFormatterBuilder().appendYears().appendSuffix("y").toFormatter();
        String yearsStr = yformatter.print(period);

        PeriodFormatter mformatter = new PeriodFormatterBuilder().appendMonths().appendSuffix("m").toFormatter();
        String monthsStr = mformatter.print(period);

        PeriodFormatter wformatter = new PeriodFormatterBuilder().appendWeeks().appendSuffix("w").toFormatter();
        String weeksStr = wformatter.print(period);

        PeriodFormatter dformatter = new PeriodFormatterBuilder().appendDays().appendSuffix("d").toFormatter();
        String dayStr = dformatter.print(period);


        if(StringUtils.notIsEmpty(yearsStr) && StringUtils.notEquals(yearsStr, "0y") ) {
            return String.format(Locale.getDefault(),"%s%s", yearsStr, monthsStr);
        } else if(StringUtils.notIsEmpty(monthsStr) && StringUtils.notEquals(monthsStr, "0m") ) {
            return String.format(Locale.getDefault(),"%s%s", monthsStr, weeksStr);
        } else {
            return String.format(Locale.getDefault(),"%s%s", weeksStr, dayStr);
        }


    }

    /**
     * This method formats date to dd-MM-yyyy HH:mm.
     *
     * @param aDate Date to format
     * @return String(formatted date)
     */
    private static String getFormattedDateTime(Date aDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

        return dateFormat.format(aDate);
    }

    /**
     * This method formats date to dd-MMM-yyyy.
     *
     * @param aDate Date to format
     * @return String(formatted date)
     */
    private static String getMonthNameFormattedDate(Date aDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        return dateFormat.format(aDate);
    }

    /**
     * This method formats date to d/M/yy.
     *
     * @param aDate Date to format
     * @return String(formatted date)
     */
    private static String getShortFormattedDate(Date aDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yy", Locale.getDefault());

        return dateFormat.format(aDate);
    }
}
