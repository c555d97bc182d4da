package ai.couture.obelisk.commons.utils

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.temporal.{ChronoUnit, TemporalAdjusters, WeekFields}
import java.time.{DayOfWeek, LocalDate, LocalDateTime}
import java.util.{Date, Locale, TimeZone}

object DateTimeUtil {

  /**
   * This method gives the current date in the specified format.
   *
   * @param outputDateFormat Expected format of the current date.
   * @return Formatted date.
   */
  def getCurrentDate(outputDateFormat: String = "yyyy-MM-dd"): String = {
    // The current date and time come from the system default time zone.
    LocalDateTime.now().format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Returns a date representing old date.
   *
   * @param numDays          Number days from today.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getOldDate(numDays: Int, outputDateFormat: String = "yyyy-MM-dd"): String = {
    LocalDateTime.now().minusDays(numDays).format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Gives a old dated from the specified date;
   *
   * @param numDays          Number of days.
   * @param date             From which date.
   * @param inputDateFormat  Date format of the input date.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getOldDateFromHere(numDays: Int, date: String, inputDateFormat: String, outputDateFormat: String = "yyyy-MM-dd"): String = {
    // The input is reduced to a LocalDate, so outputDateFormat must hold only date fields. A
    // pattern with hours or minutes fails at format time.
    LocalDate.parse(date, DateTimeFormatter.ofPattern(inputDateFormat)).minusDays(numDays).format(DateTimeFormatter.ofPattern(outputDateFormat));
  }

  /**
   * Gives a future day from now.
   *
   * @param numDays          Number of days.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getFutureDate(numDays: Int, outputDateFormat: String = "yyyy-MM-dd"): String = {
    LocalDateTime.now().plusDays(numDays).format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Gives a future date from the specified date;
   *
   * @param numDays          Number of days.
   * @param date             From which date.
   * @param inputDateFormat  Date format of the input date.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getFutureDateFromHere(numDays: Int, date: String, inputDateFormat: String, outputDateFormat: String = "yyyy-MM-dd"): String = {
    LocalDate.parse(date, DateTimeFormatter.ofPattern(inputDateFormat)).plusDays(numDays).format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Gives a date the given number of months before now.
   *
   * @param numMonths        Number of Months.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getOldMonthDate(numMonths: Int, outputDateFormat: String = "yyyy-MM-dd"): String = {
    LocalDateTime.now().minusMonths(numMonths).format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Gives a old date from the specified date;
   *
   * @param numMonths        Number of Months.
   * @param date             From which date.
   * @param inputDateFormat  Date format of the input date.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getOldMonthDateFromHere(numMonths: Int, date: String, inputDateFormat: String, outputDateFormat: String = "yyyy-MM-dd"): String = {
    // Month arithmetic clamps to the last valid day. For example, 2024-03-31 minus one month gives
    // 2024-02-29.
    LocalDate.parse(date, DateTimeFormatter.ofPattern(inputDateFormat)).minusMonths(numMonths).format(DateTimeFormatter.ofPattern(outputDateFormat));
  }

  /**
   * Gives a future date from the specified date;
   *
   * @param numMonths        Number of Months.
   * @param date             From which date.
   * @param inputDateFormat  Date format of the input date.
   * @param outputDateFormat Format to return the date.
   * @return Date in the specified format.
   */
  def getFutureMonthDateFromHere(numMonths: Int, date: String, inputDateFormat: String, outputDateFormat: String = "yyyy-MM-dd"): String = {
    LocalDate.parse(date, DateTimeFormatter.ofPattern(inputDateFormat)).plusMonths(numMonths).format(DateTimeFormatter.ofPattern(outputDateFormat))
  }

  /**
   * Returns the day of the week from the date specified.
   *
   * @param date       Date to extract day of week.
   * @param dateFormat Format of the date.
   * @return Day of the week.
   */
  def getDayOfWeek(date: String, dateFormat: String = "yyyy-MM-dd"): Int = {
    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(dateFormat))
    // ISO numbering is used: 1 is Monday and 7 is Sunday.
    localDate.getDayOfWeek.getValue
  }

  /**
   * Generate the date range from the start to number of day specified in the argument.
   *
   * @param startDate  From which day the date range should start.
   * @param dateFormat Date format of the input,
   * @param numDays    Till which date range should be generated.
   * @return Date range from the start to number of day specified in the argument.
   */
  def getDateRange(startDate: String, dateFormat: String = "yyyy-MM-dd", numDays: Int): Array[String] = {
    // The end date is exclusive, so exactly numDays dates come back, starting with startDate. For
    // example, 2024-01-30 with numDays 3 ends at 2024-02-01. A numDays of zero or less gives an
    // empty array.
    val endDate = DateTimeUtil.getFutureDateFromHere(numDays, startDate, dateFormat, dateFormat)
    DateTimeUtil
      .getDatesBetweenTwoDates(startDate, endDate, dateFormat, dateFormat, dateFormat)
  }

  /**
   * Gives the array of dates between two specified date.
   *
   * @param fromDate         From which date.
   * @param tillDate         Till which date (exclusive).
   * @param fromDateFormat   Format of the from date.
   * @param tillDateFormat   Format of the till date.
   * @param outputDateFormat Format of the output dates.
   * @return Dates between the two dates
   */
  def getDatesBetweenTwoDates(fromDate: String, tillDate: String, fromDateFormat: String = "yyyy-MM-dd", tillDateFormat: String = "yyyy-MM-dd", outputDateFormat: String = "yyyy-MM-dd"): Array[String] = {
    val parsedFromDate = LocalDate.parse(fromDate, DateTimeFormatter.ofPattern(fromDateFormat))
    val parseTillDate = LocalDate.parse(tillDate, DateTimeFormatter.ofPattern(tillDateFormat))
    // The range is half-open over epoch days, so tillDate itself is never included, and a tillDate
    // equal to or before fromDate gives an empty array. For example, 2024-01-30 to 2024-02-02
    // gives 2024-01-30, 2024-01-31 and 2024-02-01.
    parsedFromDate
      .toEpochDay
      .until(parseTillDate.toEpochDay)
      .map(LocalDate.ofEpochDay)
      .map(_.format(DateTimeFormatter.ofPattern(outputDateFormat)))
      .toArray
  }

  /**
   * Convert date to milli seconds.
   *
   * @param dateTime       Date time to convert.
   * @param dateTimeFormat Format of the date.
   * @return Time in milli secconds.
   */
  def dateTimeToMillis(dateTime: String, dateTimeFormat: String = "yyyy-MM-dd"): Long = {
    // The text is read in the JVM default time zone, so the same string maps to different millis
    // on hosts in different zones. A fresh SimpleDateFormat per call keeps this mutable formatter
    // from being shared between threads.
    val sdf = new SimpleDateFormat(dateTimeFormat)
    sdf.parse(dateTime).getTime
  }

  /**
   * Current time in milliseconds.
   *
   * @return Current time in milliseconds.
   */
  def getCurrentTimeInMillis(): Long = System.currentTimeMillis()

  /**
   * Return the current time formatted for the given timeZone.
   *
   * @param timeZone       Time zone in which the current time is formatted.
   * @param dateTimeFormat Format of the output date.
   * @return Date in the specified format.
   */
  def getCurrentTimeInTimeZone(timeZone: String, dateTimeFormat: String = "yyyy-MM-dd"): String = {
    val date = new Date()
    val dateFormatter = new SimpleDateFormat(dateTimeFormat)
    // An unrecognised zone ID falls back to GMT instead of failing.
    dateFormatter.setTimeZone(TimeZone.getTimeZone(timeZone))
    dateFormatter.format(date)
  }

  /**
   * Return the date from the milli second
   *
   * @param date       Date time in the millis.
   * @param dateFormat Format of the date.
   * @return Date in the specified format.
   */
  def getDateFromMillis(date: String, dateFormat: String = "yyyy-MM-dd"): String = {
    // The string must be a whole number of epoch millis, or toLong throws NumberFormatException.
    // The result is rendered in the JVM default time zone.
    val d = new Date(date.toLong)
    new SimpleDateFormat(dateFormat).format(d)
  }


  /**
   * Return the week of the year of the date, using the default locale.
   *
   * @param date       Date to return the week of the year.
   * @param dateFormat Format of the date.
   * @return Week of the year.
   */
  def getWeekOfYear(date: String, dateFormat: String = "yyyy-MM-dd"): Int = {
    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(dateFormat))
    val weekFields = WeekFields.of(Locale.getDefault())
    // Week numbering follows the default locale's first day of week and minimal days, so results
    // differ between machines. Near New Year the week may belong to the adjacent year. Under ISO
    // rules, 2021-01-01 is week 53, which doesn't match getYearFromDate's 2021.
    localDate.get(weekFields.weekOfWeekBasedYear())
  }

  /**
   * Get year from date.
   *
   * @param date       From which year has to be extracted.
   * @param dateFormat Date format of the date.
   * @return Year of the date.
   */
  def getYearFromDate(date: String, dateFormat: String = "yyyy-MM-dd"): Int = {
    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(dateFormat))
    localDate.getYear
  }

  /**
   * Get the start and end date of the week containing the date.
   *
   * @param date Date within the week.
   * @return Start and end date.
   */
  def getStartAndEndDateUsingWeekDate(date: String): (String, String) = {
    // Both dates use the default yyyy-MM-dd pattern for input and output.
    val firstDay = getStartDateUsingWeekDate(date)
    val lastDay = getEndDateUsingWeekDate(date)
    (firstDay, lastDay)
  }

  /**
   * Get the start date (Monday) of the week containing the date.
   *
   * @param date       Date within the week.
   * @param dateFormat Date format of the date.
   * @return Start date.
   */
  def getStartDateUsingWeekDate(date: String, dateFormat: String = "yyyy-MM-dd"): String = {
    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(dateFormat))
    // A Monday input returns itself, and a Sunday input goes back six days. This fixed Monday
    // start ignores the locale rule used by getWeekOfYear.
    localDate
      .`with`(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
      .format(DateTimeFormatter.ofPattern(dateFormat))
  }

  /**
   * Get the end date (Sunday) of the week containing the date.
   *
   * @param date       Date within the week.
   * @param dateFormat Date format of the date.
   * @return End date.
   */
  def getEndDateUsingWeekDate(date: String, dateFormat: String = "yyyy-MM-dd"): String = {
    val localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(dateFormat))
    // A Sunday input returns itself, so paired with the Monday start the week always spans seven
    // days.
    localDate.`with`(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
      .format(DateTimeFormatter.ofPattern(dateFormat))
  }

  /**
   * Get the number of days between two dates.
   *
   * @param startDate        From which the difference has to be calculated.
   * @param endDate          To which the difference has to be calculated.
   * @param inputDateFormat  Date format of the start date.
   * @param outputDateFormat Date format of the end date.
   * @return Number of days.
   */
  def getNumberOfDaysBetweenTwoDates(startDate: String, endDate: String, inputDateFormat: String = "yyyy-MM-dd", outputDateFormat: String = "yyyy-MM-dd"): Long = {
    val dateBefore = LocalDate.parse(startDate, DateTimeFormatter.ofPattern(inputDateFormat))
    // Despite its name, outputDateFormat only parses endDate. The count excludes the end day:
    // 2024-01-01 to 2024-01-31 gives 30, and it is negative when endDate is before startDate.
    val dateAfter = LocalDate.parse(endDate, DateTimeFormatter.ofPattern(outputDateFormat))
    ChronoUnit.DAYS.between(dateBefore, dateAfter)
  }

  /**
   * Get the number of weeks between two dates.
   *
   * @param startDate starting date
   * @param endDate   Ending date
   * @return Number of weeks between dates
   */
  def getNumOfWeeksBetweenTwoDates(startDate: String, endDate: String): Long = {
    // Without a formatter, both dates must be ISO yyyy-MM-dd.
    val start = LocalDate.parse(startDate)
    val end = LocalDate.parse(endDate)
    // Partial weeks are truncated, so 13 days apart gives 1.
    ChronoUnit.WEEKS.between(start, end)
  }

  /**
   * Get the number of Months between two dates.
   *
   * @param startDate        From which the difference has to be calculated.
   * @param endDate          To which the difference has to be calculated.
   * @param inputDateFormat  Date format of the start date.
   * @param outputDateFormat Date format of the end date.
   * @return Number of months.
   */
  def getNumOfMonthsBetweenTwoDates(startDate: String, endDate: String, inputDateFormat: String = "yyyy-MM-dd", outputDateFormat: String = "yyyy-MM-dd"): Long = {
    val dateBefore = LocalDate.parse(startDate, DateTimeFormatter.ofPattern(inputDateFormat))
    val dateAfter = LocalDate.parse(endDate, DateTimeFormatter.ofPattern(outputDateFormat))
    // Only complete months are counted. For example, 2024-01-31 to 2024-02-29 gives 0 because the
    // end day is before the start day-of-month.
    ChronoUnit.MONTHS.between(dateBefore, dateAfter)
  }

  /**
   * Get the number of years between two dates.
   *
   * @param startDate        From which the difference has to be calculated.
   * @param endDate          To which the difference has to be calculated.
   * @param inputDateFormat  Date format of the start date.
   * @param outputDateFormat Date format of the end date.
   * @return Number of years.
   */
  def getNumOfYearsBetweenTwoDates(startDate: String, endDate: String, inputDateFormat: String = "yyyy-MM-dd", outputDateFormat: String = "yyyy-MM-dd"): Long = {
    val dateBefore = LocalDate.parse(startDate, DateTimeFormatter.ofPattern(inputDateFormat))
    val dateAfter = LocalDate.parse(endDate, DateTimeFormatter.ofPattern(outputDateFormat))
    // Only complete years are counted. For example, 2020-02-29 to 2021-02-28 gives 0.
    ChronoUnit.YEARS.between(dateBefore, dateAfter)
  }

}
