package ai.couture.obelisk.commons.timeseries.decomposition

import ai.couture.obelisk.commons.ml.algorithms.regression.Utils.{generateHarmonicFeatures, generatePolynomialFeatures}
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.MultipleLinearRegression
import ai.couture.obelisk.commons.timeseries.TimeSeries
import ai.couture.obelisk.commons.utils.arrayutil.Array1D
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

/**
 * An object which decompose the time series to trend, seasonal and noise components.
 * It uses Multiple Linear Regression to calculate the trend and seasonality of a time series.
 *
 * noise = data - (trend + seasonality)
 *
 * After the decomposition, it creates below additional columns.
 * - trend: trend component
 * - seasonal: seasonal component
 * - noise: noise component
 *
 */
object STDecomposition {

  /**
   * Constructor method for the [[STDecomposition]] object.
   *
   * @param timeSeriesObj    [[TimeSeries]] object
   * @param columnToDecompose which column to decompose
   * @param trendDegree      the degree of regression for the trend component
   * @param seasonalDegree   the degree of regression for the seasonal component
   * @param df               the input data frame instance
   * @return the decomposed data frame
   */
  def apply(timeSeriesObj: TimeSeries, columnToDecompose: String,
            trendDegree: Int = 3, seasonalDegree: Int = 4)(df: DataFrame): DataFrame = {

    val regressor = new MultipleLinearRegression(false)
    // The index runs from 1 within each series in window order, and it is the regressor's only
    // input. Polynomial features come first in the concatenation, and the coefficient slicing
    // below relies on that order.
    val featureDF = df
      .withColumn("index", row_number().over(timeSeriesObj.getWindowSpec))
      .withColumn("polynomial_features", generatePolynomialFeatures(trendDegree)(col("index")))
      .withColumn("harmonic_features", generateHarmonicFeatures(
        timeSeriesObj.getConfig.principalPeriod, seasonalDegree)(col("index")))
      .withColumn("features", Array1D.concatArrayCols[Double].apply
      (col("polynomial_features"), col("harmonic_features")))

    // One regression per group. x and y are collected in the same aggregation, so each feature row
    // stays paired with its own target.
    val model = featureDF
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(
        collect_list("features").as("x"),
        collect_list(col(columnToDecompose).cast(DoubleType)).as("y")
      )
      .withColumn("coefficients", regressor.fit(col("x"), col("y")))
      .drop("x", "y")

    // The first trendDegree + 1 coefficients go to trend and the rest to seasonal. With
    // trendDegree 3, coefficients 0 to 3 give the trend. Noise is the remainder of the original
    // column after both fits are subtracted.
    featureDF
      .join(model, timeSeriesObj.getConfig.groupColumns)
      .withColumn("polynomial_coefficients",
        Array1D.slice[Double].apply(col("coefficients"), lit(0), lit(trendDegree + 1)))
      .withColumn("harmonic_coefficients",
        Array1D.slice[Double].apply(col("coefficients"), lit(trendDegree + 1), size(col("coefficients"))))
      .withColumn("trend", regressor.predict(col("polynomial_features"), col("polynomial_coefficients")))
      .withColumn("seasonal", regressor.predict(col("harmonic_features"), col("harmonic_coefficients")))
      .withColumn("noise", col(columnToDecompose) - (col("trend") + col("seasonal")))
      .drop("polynomial_features", "harmonic_features", "features")
      .drop("polynomial_coefficients", "harmonic_coefficients", "coefficients")
      .drop("index")
  }
}
