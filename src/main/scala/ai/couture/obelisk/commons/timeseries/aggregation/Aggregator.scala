package ai.couture.obelisk.commons.timeseries.aggregation

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.timeseries.{TimeSeries, Utils}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import java.time.Period

/**
 * A object which provides facilities to aggregated a [[TimeSeries]] object to a
 * higher level
 */
object Aggregator {

  private val spark = SparkConfig.getSparkSession

  /**
   * Group a [[TimeSeries]] object by the given level
   *
   * @param timeSeriesObj [[TimeSeries]] object to aggregate
   * @param level         the level to aggregate the [[TimeSeries]] object.
   *                      Supported values for level are
   *                      year, quarter, month, week, day and dayofweek
   * @param df            the [[TimeSeries]] object's underlying dataframe
   * @return pre-formatted dataframe for aggregation
   */
  private def defaultGrouping(timeSeriesObj: TimeSeries, level: String)(df: DataFrame): DataFrame = {
    // Spark datetime patterns; any level not listed throws NotImplementedError, including a
    // misspelt "custom" that reached this path.
    val format = level match {
      case l if l == "year" => "yyyy"
      case l if l == "quarter" => "yyyy-'Q'q"
      case l if l == "month" => "yyyy-MM"
      case l if l == "week" => "yyyy-'W'ww"
      case l if l == "day" => "yyyy-MM-dd"
      case l if l == "dayofweek" => "yyyy-E"
      case _ => throw new NotImplementedError(s"$level is not supported")
    }
    val timeStepColumn = timeSeriesObj.getConfig.timeStepColumn
    df.transform(Utils.formatDate(timeStepColumn, format))
  }

  /**
   * Group a [[TimeSeries]] object using customized strategy
   *
   * @param timeSeriesObj [[TimeSeries]] object to aggregate
   * @param interval      a [[Period]] which defines the level of aggregation
   * @param df            the [[TimeSeries]] object's underlying dataframe
   * @return pre-formatted dataframe for aggregation
   */
  private def customGrouping(timeSeriesObj: TimeSeries, interval: Period)
                            (df: DataFrame): DataFrame = {
    import spark.implicits._
    val startDate = timeSeriesObj.getConfig.startDate
    val endDate = timeSeriesObj.getConfig.endDate
    val timeStepColumn = timeSeriesObj.getConfig.timeStepColumn
    // Bucket start dates from startDate, one every interval. For a 7-day interval they fall on
    // days 0, 7, 14 and so on of the range.
    val customLevel = Utils.generateDatesBetween(interval)(startDate, endDate)
      .toDF("__custom_level")
    // Lists every day in the range and forward-fills its bucket: last with ignoreNulls over all
    // preceding rows gives the latest bucket start on or before that day. With a 7-day interval,
    // days 0 to 6 map to day 0 and days 7 to 13 map to day 7. The single lit(1) partition keeps
    // that ordering across the whole range.
    val customLevelMap = Utils.generateDatesBetween(Period.ofDays(1))(startDate, endDate)
      .toDF(timeStepColumn)
      .join(customLevel, col(timeStepColumn) === col("__custom_level"), "left")
      .withColumn("__custom_level", last("__custom_level", ignoreNulls = true)
        .over(Window.partitionBy(lit(1)).orderBy(timeStepColumn).rowsBetween(Long.MinValue, 0)))
    // The time step is truncated to yyyy-MM-dd so it joins on calendar day. The inner join drops
    // rows dated outside startDate to endDate.
    df.withColumn(timeStepColumn, date_format(col(timeStepColumn), "yyyy-MM-dd"))
      .join(customLevelMap, Seq(timeStepColumn))
      .withColumn(timeStepColumn, col("__custom_level"))
      .drop("__custom_level")
  }

  /**
   * Group a [[TimeSeries]] object using customized strategy (version 2)
   *
   * @param timeSeriesObj      [[TimeSeries]] object to aggregate
   * @param numTimeStepsToGroup the no. of time steps to aggregate
   * @param df                 the [[TimeSeries]] object's underlying dataframe
   * @return pre-formatted dataframe for aggregation
   */
  private def customGroupingV2(timeSeriesObj: TimeSeries, numTimeStepsToGroup: Int)
                              (df: DataFrame): DataFrame = {
    val timeStepColumn = timeSeriesObj.getConfig.timeStepColumn
    // Rows are numbered per series in window order, and ceil(rn / n) turns that into a chunk id.
    // With n = 3, rows 1 to 3 become chunk 1 and rows 4 to 6 become chunk 2. Each row then takes
    // its chunk's earliest time step. Partitioning by group columns keeps chunks within one
    // series, and the last chunk may hold fewer than n rows.
    val dataset = df
      .withColumn("rn", row_number().over(timeSeriesObj.getWindowSpec))
      .withColumn("rn", ceil(col("rn") / numTimeStepsToGroup))
      .withColumn(timeStepColumn, min(timeStepColumn)
        .over(Window.partitionBy("rn", timeSeriesObj.getConfig.groupColumns: _*)))
      .drop("rn")
    // Turns the time step back into the configured format, the same one aggregate parses with.
    val format = timeSeriesObj.getConfig.format
    dataset
      .transform(Utils.formatDate(timeStepColumn, format))
  }

  /**
   * Group a [[TimeSeries]] object by the given level
   *
   * @param timeSeriesObj      [[TimeSeries]] object to aggregate
   * @param level              the level to aggregate the [[TimeSeries]] object.
   *                           Supported values for level are
   *                           custom, customV2, year, quarter, month, week, day and dayofweek
   * @param interval           a [[Period]] which defines the level of aggregation
   * @param numTimeStepsToGroup the no. of time steps to aggregate
   * @param df                 the [[TimeSeries]] object's underlying dataframe
   * @return pre-formatted dataframe for aggregation
   */
  private def groupTimeSteps(timeSeriesObj: TimeSeries, level: String, interval: Period,
                             numTimeStepsToGroup: Int)
                            (df: DataFrame): DataFrame = {
    level match {
      case l if l == "custom" =>
        df.transform(customGrouping(timeSeriesObj, interval))
      case l if l == "customV2" =>
        df.transform(customGroupingV2(timeSeriesObj, numTimeStepsToGroup))
      case _ =>
        df.transform(defaultGrouping(timeSeriesObj, level))
    }
  }

  /**
   * Aggregates a [[TimeSeries]] object by a higher level
   *
   * @param timeSeriesObj       [[TimeSeries]] object to aggregate
   * @param aggregationLevel    the level to aggregate the [[TimeSeries]] object.
   * @param aggregateColumns    which value columns needs to be aggregated
   * @param skipAggregation     is aggregation needed?
   * @param aggregationInterval a [[Period]] which defines the custom level of aggregation
   * @param numTimeStepsToGroup the no. of time steps to aggregate
   * @param df                  the [[TimeSeries]] object's underlying dataframe
   * @return the aggregated time series dataframe
   */
  def aggregate(timeSeriesObj: TimeSeries,
                aggregationLevel: String,
                aggregateColumns: Array[String] = Array[String](),
                skipAggregation: Boolean = false,
                aggregationInterval: Period = Period.ofDays(1),
                numTimeStepsToGroup: Int = 1)
               (df: DataFrame): DataFrame = {

    // Enforced up front because the agg call below takes aggregateExpressions.head, which throws
    // on an empty array.
    require(skipAggregation || aggregateColumns.nonEmpty,
      "aggregate columns are needed when skip aggregation is false")

    val timeStepColumn = timeSeriesObj.getConfig.timeStepColumn
    val groupedDF = df
      .withColumn(timeStepColumn, Utils.convertToDate(timeStepColumn,
        timeSeriesObj.getConfig.format))
      .transform(groupTimeSteps(timeSeriesObj, aggregationLevel, aggregationInterval,
        numTimeStepsToGroup))

    // Returns rows with relabelled time steps but unsummed, so one step can appear many times.
    if (skipAggregation) return groupedDF

    // Sums keep their source column names; columns that are neither grouped nor aggregated are
    // dropped.
    val aggregateExpressions = aggregateColumns.map(column => sum(column).as(column))
    groupedDF
      .groupBy(timeStepColumn, timeSeriesObj.getConfig.groupColumns: _*)
      .agg(aggregateExpressions.head, aggregateExpressions.tail: _*)
  }
}
