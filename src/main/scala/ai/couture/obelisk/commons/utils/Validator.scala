package ai.couture.obelisk.commons.utils

import java.time.{LocalDate, LocalDateTime, ZoneOffset, ZonedDateTime}
import java.time.format.DateTimeFormatter

import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.udf

/**
 *
 * UDF to validate any kind of input for null checks
 */

object Validator {

  private val dateFormatter = DateTimeFormatter.ofPattern(Constants.DateTimeFormats.DAY_FORMAT)
  private val dayHourFormatter = DateTimeFormatter.ofPattern(Constants.DateTimeFormats.DAY_HOUR_FORMAT)

  /**
   * Blank strings, empty arrays and empty collections count as null too.
   */
  def isNull(v: Any): Boolean = {
    if ((v == null) || null == v) true
    else
      v match {
        case s: String => s.trim.isEmpty
        case arr: Array[_] => arr.isEmpty
        case it: Iterable[_] => it.isEmpty
        case _ => false
      }
    // `false` means the value provided is not null
    // This can be extracted into a udf when used
  }

  private val nullColumnUdf = udf((s: Any) => isNull(s))

  def isColNull(col: Column): Column = {
    nullColumnUdf(col)
  }

  def getLoadTimeStamp: Long = {
    val currentLoad = LocalDateTime.now()
    // Uses the previous hour, so at 00:xx this gives hour 23 of the day before.
    currentLoad.minusHours(1).format(dayHourFormatter).toLong
  }

  def getCurrentDateTime(format: String): String = {
    LocalDate.now().format(DateTimeFormatter.ofPattern(format))
  }

  def getCurrentMillis: Long = {
    // The offset does not change the instant, so the millis equal those of any zone.
    ZonedDateTime.now(ZoneOffset.ofHoursMinutes(5, 30)).toInstant.toEpochMilli
  }
}
