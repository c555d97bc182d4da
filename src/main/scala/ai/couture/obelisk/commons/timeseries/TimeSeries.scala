/*
 * Holds the settings of a time-series computation and a window spec partitioned by the group
 * columns and ordered by the time-step column. The auxiliary constructor validates the format and
 * dates, stores the Config, then builds the window; after the bare primary constructor, both
 * getters return null.
 */
package ai.couture.obelisk.commons.timeseries

import java.time.Period

import org.apache.spark.sql.Column
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions.{col, lit}

class TimeSeries() {

  case class Config(timeStepColumn: String, format:String, groupColumns:Array[String],
                    startDate:String, endDate:String, interval:Period, principalPeriod:Int)

  private var config:Config = _
  private var windowSpec:WindowSpec = _

  def getConfig:Config = config
  def getWindowSpec:WindowSpec = windowSpec

  private def setWindowSpec(): Unit  = {
    val groups =
      // With no group columns, partitioning by the constant 1 puts every row into one partition.
      if (config.groupColumns.length > 0)
        config.groupColumns.map(colName => col(colName))
      else
        Array[Column](lit(1))

    windowSpec =
      Window
        .partitionBy(groups: _*)
        .orderBy(config.timeStepColumn)
  }

  private val supportedFormats = Array("yyyy-MM-dd", "yyyy-'W'ww", "yyyy-MM", "yyyy-'Q'q", "yyyy", "yyyy-E")

  private def _perform_validity_checks(format: String,  startDate:String, endDate:String): Unit = {
    require(supportedFormats.contains(format), s"Supported formats are ${supportedFormats.mkString(", ")}")
    // Only the digit pattern is checked, so 9999-99-99 passes and the start is not compared with
    // the end.
    require(startDate.matches("^\\d{4}-\\d{2}-\\d{2}$"), "Start date must be in yyyy-MM-dd format")
    require(endDate.matches("^\\d{4}-\\d{2}-\\d{2}$"), "End date must be in yyyy-MM-dd format")

  }

  def this(timeStepColumn: String, format: String, groupColumns:Array[String],
           startDate:String, endDate:String,
           interval:Period = Period.ofDays(1),
           principalPeriod:Int = 0) {
    this()

    _perform_validity_checks(format, startDate, endDate)

    // Config must be assigned before setWindowSpec, which reads its group and time-step columns.
    config = Config(timeStepColumn, format, groupColumns, startDate, endDate, interval, principalPeriod)

    setWindowSpec()

  }

}
