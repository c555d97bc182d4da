package ai.couture.obelisk.commons.timeseries.evaluation

import ai.couture.obelisk.commons.timeseries.TimeSeries
import breeze.linalg._
import breeze.numerics._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.DataFrame

/**
  * Partial Autocorrelation Function
  */
object PACF {
  /**
    * Solves the Yule-Walker equations for the given autocorrelation coefficients using the pseudo-inverse
    * of the autocorrelation matrix.
    *
    * @param r           array containing autocorrelation coefficients with the first element being the h=0 or variance
    * @return array containing the autoregressive coefficients for lags 1 to r.length-1
    */
  private def solveYuleWalkerEquations(r: Array[Double]): Array[Double] = {
    val k: Int = r.length - 1
    // Symmetric Toeplitz matrix R(i,j) = r(|i-j|); for k=2 it is [[r0, r1], [r1, r0]]. The
    // pseudo-inverse still returns coefficients when R is singular.
    val R: DenseMatrix[Double] = DenseMatrix.tabulate(k, k)((i, j) => r(math.abs(i - j)))
    (pinv(R) * DenseVector(r.slice(1, k + 1))).toArray
  }

  /**
    * Calculates the Partial autocorrelation coefficients from a series of timestamped data up to the lag `nLags`.
    *
    * @param series the input array of doubles to calculate the PACF from
    * @param nLags  the desired number of lags to calculate the PACF to.
    * @return array of doubles containing the partial autocorrelation coefficients with `pacf(0) = 1` (and `len(pacf) = maxLag+1`)
    */
  def apply(series: Array[Double], nLags: Int): Array[Double] = {
    // For example, n=10 and nLags=20 give maxLag=4. A series shorter than 2 gives maxLag=-1, so
    // the result is empty.
    val maxLag = Seq(nLags, series.length / 2 - 1).min // can't calculate PACF for `lag >= n/2`
    val acf = ACF(series, maxLag)
    (0 to maxLag).map(
      lag => {
        if (lag == 0) {
          1.0
        } else {
          // Keeping r(0) makes k equal lag, so the last Yule-Walker coefficient is the lag-th
          // partial autocorrelation.
          val r = acf.take(lag + 1)
          val phi = solveYuleWalkerEquations(r)
          phi.last // our PACF for this `lag` is the last coeff of our linear regression
        }
      }).toArray
  }

  private def pacfUDF(nLags: Int): UserDefinedFunction = udf(
    (seriesWithIndex: Seq[Seq[Double]]) => {
      // collect_list after groupBy does not guarantee row order, so pairs are re-sorted by their
      // idx (head) before the values (last) are taken.
      val series = seriesWithIndex.sortBy(_.head).map(_.last).toArray
      PACF(series, nLags)
    })

  /**
    * Implements Partial autocorrelation function for Spark dataframes.
    *
    * This allows calculating the PACFs of datasets with multiple time series easily.
    * Example :
    * {{{
    * val pacf = df.transform(PACF(MY_TIMESERIES, "y", 20))
    * }}}
    *
    * @note `"y"` column has to be castable to a Double
    *
    * @param timeSeriesObj the [[TimeSeries]] object
    * @param column        column on which to calculate the pacfs
    * @param nLags         the number of lags to calculate the pacf up to.
    * @param df            input dataframe
    * @return Dataframe with schema {{{StructType(groupCols ++ StructField("pacf", ArrayType(DoubleType)))}}}
    */
  def apply(timeSeriesObj: TimeSeries,
            column: String,
            nLags: Int)
           (df: DataFrame): DataFrame = {
    // row_number gives each row its position within its window, so order can be restored after
    // grouping.
    df
      .withColumn("idx", row_number() over timeSeriesObj.getWindowSpec)
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(
        collect_list(array(col("idx"), col(column).cast(DoubleType))).as("series")
      )
      .withColumn("pacf", pacfUDF(nLags)(col("series")))
      .drop("series")
  }
}
