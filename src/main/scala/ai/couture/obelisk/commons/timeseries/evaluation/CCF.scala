/*
 * Computes cross-correlation between two numeric series over a symmetric range of lags, for plain
 * arrays and per group of a Spark DataFrame. The DataFrame path numbers rows within the TimeSeries
 * window and collects (index, x, y) triples per group. A UDF then sorts the triples back into
 * order and calls the array version, storing the result in a "ccf" column.
 */
package ai.couture.obelisk.commons.timeseries.evaluation

import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, col, collect_list, row_number, udf}
import org.apache.spark.sql.types.DoubleType

object CCF {

  def apply(x: Array[Double], y: Array[Double], nLags: Int): Array[Double] = {
    require(x.length == y.length, "Series `x` and `y` must have the same length")

    // Lags are capped at length minus one, so nLags 5 with length 3 gives lags -2 to 2, five
    // values.
    val maxLag = Seq(nLags, x.length - 1).min
    val N = x.length

    val (meanX, meanY) = (x.sum / N, y.sum / N)
    // Population deviation (divided by N); a constant series gives zero here and NaN results.
    val (stdX, stdY) = (
      math.sqrt(x.map(x => math.pow(x - meanX, 2)).sum / x.length),
      math.sqrt(y.map(y => math.pow(y - meanY, 2)).sum / y.length)
    )

    (-1 * maxLag to maxLag).map { lag =>
      // A negative lag drops y's first values, and zip stops at the shorter array. Only N minus
      // |lag| pairs are summed, yet every lag divides by N.
      if (lag < 0) {
        y.slice(-1 * lag, y.length)
          .zip(x)
          .map { case (yv, xv) =>
            (xv - meanX) * (yv - meanY)
          }
          .sum / (N * stdX * stdY)
      } else {
        x.slice(lag, x.length)
          .zip(y)
          .map { case (xv, yv) =>
            (xv - meanX) * (yv - meanY)
          }
          .sum / (N * stdX * stdY)
      }
    }.toArray
  }

  /** Returns a user defined function for computing cross correlation
    * @param nLags number of lags to include in cross correlation
    * */
  private def ccfUDF(nLags: Int) = {
    udf[Array[Double], Seq[Seq[Double]]] { seriesWithIndex: Seq[Seq[Double]] =>
      // collect_list does not keep row order, so the row_number index restores it.
      val sortedSeries = seriesWithIndex.sortBy(_.head)
      val seriesX      = sortedSeries.map(_(1)).toArray
      val seriesY      = sortedSeries.map(_(2)).toArray
      CCF(seriesX, seriesY, nLags)
    }
  }

  /** Computes cross correlation of values in the specified columns of the dataframe.
    */
  def apply(timeSeriesObj: TimeSeries, columnX: String, columnY: String, nLags: Int)(df: DataFrame): DataFrame = {
    df.withColumn("index", row_number().over(timeSeriesObj.getWindowSpec))
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(collect_list(array(col("index"), col(columnX).cast(DoubleType), col(columnY).cast(DoubleType))).as("series"))
      .withColumn("ccf", ccfUDF(nLags)(col("series")))
      .drop("series")
  }

}
