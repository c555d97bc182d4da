/*
 * Builds Hadoop glob patterns for data laid out as day folders holding hour-prefixed entries, then
 * expands them into concrete paths. getAllPaths scans a prefix for numeric day folders up to
 * today, taking past days whole and only finished hours of today. getDeltaPaths covers the hours
 * strictly between a previous load and now, adding whole days in between. Both turn hour ranges
 * into patterns with pathBuildHelper and end with pathValidator, which resolves them on the file
 * system from the Spark session's Hadoop configuration.
 */
package ai.couture.obelisk.commons.utils

import java.time.{LocalDate, LocalDateTime}
import java.time.format.DateTimeFormatter

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.LogManager

import scala.util.Try
import scala.collection.mutable.ListBuffer

object TrailRunUtil {

  private val logManager = LogManager.getRootLogger

  def getAllPaths(pathPrefix: String): List[String] = {
    var allPaths = new ListBuffer[String]()
    val hdfs = FileSystem.get(SparkConfig.getSparkSession.sparkContext.hadoopConfiguration)
    val path = new Path(pathPrefix)
    val files = hdfs.listStatus(path)
    val dateFormatter = DateTimeFormatter.ofPattern(Constants.DateTimeFormats.DAY_FORMAT)
    val currentLoad = LocalDateTime.now()
    val datePrefix = currentLoad.format(dateFormatter)
    val currentHour = currentLoad.getHour
    for (dir <- files) {
      // Names that do not parse as Long are skipped, and a numeric comparison with today's day
      // string drops future days.
      if (Try(dir.getPath.getName.toLong).isSuccess && dir.getPath.getName.toLong <= datePrefix.toLong) {
        if (dir.getPath.getName.equals(datePrefix)) {
          // At hour 0 no hour of today has finished, so today's folder adds nothing; at 14:xx it
          // yields hours 0 to 13.
          if (currentHour != 0) {
            allPaths = allPaths ++ pathBuildHelper(0, currentHour - 1, pathPrefix, datePrefix)
          }
        }
        else {
          // pathPrefix is joined by plain string concatenation here and in pathBuildHelper, so it
          // must end with a separator.
          allPaths += pathPrefix + dir.getPath.getName + "/*"
        }
      }
    }
    pathValidator(allPaths)
  }

  /**
   * A character class matches one digit, so the range is split at the 9 and 19 boundaries; for
   * example (0, 13) gives day0[0-9]* and day1[0-3]* under the day folder.
   */
  private def pathBuildHelper(startHour: Int, endHour: Int, basePath: String, datePrefix: String): ListBuffer[String] = {
    val res = new ListBuffer[String]
    // getDeltaPaths can pass start greater than end, for instance when the previous load was the
    // hour before the current one, so this returns no patterns.
    if (startHour > endHour) return res
    if (startHour <= 9 && endHour <= 9) {
      res += basePath + datePrefix + "/" + datePrefix + "0" + "[" + startHour.toString + "-" + endHour.toString + "]" + "*"
    }
    if (startHour <= 9 && endHour > 9) {
      res += basePath + datePrefix + "/" + datePrefix + "0" + "[" + startHour.toString + "-9]" + "*"
    }
    if (startHour <= 19 && endHour <= 19 && endHour > 9) {
      res += basePath + datePrefix + "/" + datePrefix + "1" + "[" + (startHour / 10 * startHour % 10).toString + "-" + (endHour % 10).toString + "]" + "*"
    }
    if (startHour <= 19 && endHour > 19) {
      res += basePath + datePrefix + "/" + datePrefix + "1" + "[" + (startHour / 10 * startHour % 10).toString + "-9]" + "*"
    }
    if (startHour <= 23 && endHour <= 23 && endHour > 19) {
      res += basePath + datePrefix + "/" + datePrefix + "2" + "[" + (startHour / 20 * (startHour % 20)).toString + "-" + (endHour % 20).toString + "]" + "*"
    }

    res
  }

  /**
   * Each pattern is expanded with globStatus, and the matches are concatenated in input order.
   */
  def pathValidator(paths: ListBuffer[String]): List[String] = {
    val hdfs = FileSystem.get(SparkConfig.getSparkSession.sparkContext.hadoopConfiguration)
    paths.toList.flatMap(p => hdfs.globStatus(new Path(p)).map(_.getPath.toString))
  }

  /**
   * Covers hours after previousLoad up to, but not including, the current hour; currentLoad can be
   * passed explicitly.
   */
  def getDeltaPaths(previousLoad: String, basePath: String, currentLoad: LocalDateTime = LocalDateTime.now): List[String] = {
    var paths = new ListBuffer[String]()

    val dateTimeFormat = DateTimeFormatter.ofPattern(Constants.DateTimeFormats.DAY_HOUR_FORMAT)
    val lastLoad = LocalDateTime.parse(previousLoad, dateTimeFormat)
    val lastLoadDay = lastLoad.getDayOfMonth
    val lastLoadHour = lastLoad.getHour

    val currentDay = currentLoad.getDayOfMonth
    val currentHour = currentLoad.getHour

    val startHour = lastLoadHour + 1 //Taking Care of Start Hour
    val endHour = currentHour - 1 // Taking care of End Hour
    val datePathFormat = DateTimeFormatter.ofPattern(Constants.DateTimeFormats.DAY_FORMAT)

    val datePrefixStart = lastLoad.format(datePathFormat)
    val datePrefixEnd = currentLoad.format(datePathFormat)

    // Both values are numbers in the same day-hour format, so a previous load later than now
    // returns an empty list.
    if (previousLoad.toLong > currentLoad.format(dateTimeFormat).toLong)
      return pathValidator(paths)

    // Month and year are compared too, because the same day-of-month in another month is still a
    // different day.
    if (lastLoadDay != currentDay || lastLoad.getMonthValue != currentLoad.getMonthValue || lastLoad.getYear != currentLoad.getYear) { // if load has to go across days

      // If the start day ended at hour 23, it was fully loaded and only the end day's hours
      // remain.
      if (lastLoadHour == 23) { // Condition to check if last hour is 23
        if (currentHour == 0) { // If last hour is 23 and current hour is 0
          logManager.error("No Data to load for ETL")
        }
        else
          paths = pathBuildHelper(0, endHour, basePath, datePrefixEnd)
      } else {

        if (currentHour == 0) { // if Current hour is 0 for the new day
          paths = pathBuildHelper(startHour, 23, basePath, datePrefixStart)
        } else { // If neither of them are 0 then we have to take care of both end and start day
          paths = pathBuildHelper(startHour, 23, basePath, datePrefixStart)
          paths = paths ++ pathBuildHelper(0, endHour, basePath, datePrefixEnd)
        }
      }
      // minusDays(-1) moves forward one day, so a last load on the 5th and now on the 8th adds the
      // whole 6th and 7th.
      var betweenDay = lastLoad.minusDays(-1).format(datePathFormat) //Filling for the days in between
      while (betweenDay != datePrefixEnd) {
        paths += basePath + betweenDay + "/*"
        betweenDay = LocalDate.parse(betweenDay, datePathFormat).minusDays(-1).format(datePathFormat)
      }
    }
    else //If starTime and endTime are on the same day
      // For a last load at hour 10 and now at 14, this covers hours 11 to 13.
      paths = pathBuildHelper(startHour, endHour, basePath, datePrefixStart)

    pathValidator(paths)
  }

}
