/*
 * Builds Spark SQL UDFs that turn epoch-millisecond strings into formatted date strings, and
 * numeric arrays into dense ML vectors.
 */
package ai.couture.obelisk.commons.io

import java.text.SimpleDateFormat
import java.time.{Instant, ZoneId, ZonedDateTime}
import java.time.format.DateTimeFormatter

import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.functions.udf

object UDFs {

  def TimestampToDate(dateFormat: String = "yyyy-MM-dd") = udf((ts: String) => {
    if (ts != null) {
      // Null input returns null, but a non-numeric string makes toLong throw. SimpleDateFormat
      // uses the JVM default time zone.
      val longts = ts.toLong
      val formatter = new SimpleDateFormat(dateFormat)
      formatter.format(longts)
    }
    else null
  })

  def convertToDense() = udf((arr: Seq[Double]) => Vectors.dense(arr.toArray): Vector)

  def MillisToDateTimeFormat() = udf((ts: String) => {
    if (ts != null) {
      val timeInMillis = ts.toLong
      val instant = Instant.ofEpochMilli(timeInMillis)
      // The zone is fixed, so an input of "0" becomes "1970-01-01T05:30:00+05:30".
      val zonedDateTimeIst = ZonedDateTime.ofInstant(instant, ZoneId.of("Asia/Calcutta"))
      val dateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
      dateTimeFormatter.format(zonedDateTimeIst)
    } else null
  })

}
