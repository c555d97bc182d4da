package ai.couture.obelisk.commons.timeseries.evaluation

import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{udf, _}

/**
  * Auto-Correlation function UDF
  */
object ACF {

  /**
    * Auto correlation function
    * Single threaded
    * @param series time series array
    * @param nLags number of lags
    * @return auto correlation for lags 0 up to nLags
    */
  def apply(series: Array[Double], nLags: Int): Array[Double] = {
    val n = series.length
    val mean = series.sum / n
    // Capped at n-1 so every lag has at least one pair. An empty series gives an empty result; a
    // constant series gives NaN.
    val maxLag: Int = math.min(nLags, series.length - 1)
    val variance = series.map(x => math.pow(x - mean, 2)).sum / n
    (0 to maxLag).map { lag =>
      // Zip stops at the shorter array, pairing x[t] with x[t+lag]. Dividing by n rather than
      // n-lag makes lag 0 exactly 1. Example: [1,2,3] has mean 2 and variance 2/3, so lag 1 gives
      // 0.
      series.zip(series.slice(lag, n)).map { case (x1, x2) => (x1 - mean) * (x2 - mean) }.sum / (n * variance)
    }.toArray
  }

  /** Auto correlation function UDF
    *
    * @param nLags number of lags
    * @return UDF mapping (index, value) pairs to their auto correlation
    */
  private def autoCorrelationUDF(nLags: Int): UserDefinedFunction = {
    val function = (seriesWithIndex: Seq[Seq[Double]]) => {
      // collect_list gives no ordering, so pairs are re-sorted by index before the values are
      // taken.
      val series: Array[Double] = seriesWithIndex.sortBy(_.head).map(res => res.last).toArray
      apply(series, nLags)
    }
    udf(function)
  }

  /**
    * Auto correlation function transformer
    * @param timeSeriesObj time series object
    * @param column column to calculate the acf
    * @param nLags number of lags
    * @return data frame with an "acf" column per group
    */
  def apply(timeSeriesObj: TimeSeries,
            column: String,
            nLags: Int)(df: DataFrame): DataFrame = {
    df
      .withColumn("index", row_number() over timeSeriesObj.getWindowSpec)
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(collect_list(array(col("index"), col(column).cast(DoubleType))) as "series")
      .withColumn("acf", autoCorrelationUDF(nLags)(col("series")))
      .drop("series")

  }
}
