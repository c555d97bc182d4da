package ai.couture.obelisk.commons.timeseries.model

import ai.couture.obelisk.commons.timeseries.operators.Shift
import ai.couture.obelisk.commons.timeseries.{TimeSeries, Utils}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.functions.{avg, col, last, max, stddev, udf}

/**
 * Random Walk is a baseline model to measure the performance of your forecasting models against.
 * The assumption of the model is that the time series is a random walk.
 * This implies that the future values are simply the past values repeated with some variations.
 * The variations are based on the residuals of the history.
 * Therefore, we also assume the residuals follow a normal distribution
 * with some mean and some standard deviation.
 */
object RandomWalk {

  /**
   * Predicts a random walk for the specified prediction length based on the residual
   * mean and standard deviation of the residuals of the history.
   *
   * @param numSteps the number of steps to predict.
   * @param lastObservedValue the latest observation the walk starts from.
   * @return the predicted values of the signal for the specified length.
   */
  def apply(numSteps: Int, lastObservedValue: Double, bias: Double, mean: Double, std: Double): Array[Double] = {
    (1 to numSteps).foldLeft(Array(lastObservedValue)) { (forecast, _) =>
      // Each step adds the bias and one Gaussian draw to the previous value, so the noise
      // accumulates. For example, last=10, bias=0, mean=1, std=0 gives 11, 12, 13.
      val forecastVal = bias + forecast.last + (mean + scala.util.Random.nextGaussian * std)
      // The seed value sits at index 0 and the slice below drops it, leaving exactly numSteps
      // values. Each append copies the array, so the cost grows quadratically with numSteps.
      forecast :+ forecastVal
    }.slice(1, numSteps + 1)
  }

  /**
   * Predicts a random walk for the specified prediction length based on the residual
   * mean and standard deviation of the residuals of the history.
   *
   * @param numSteps the number of steps to predict.
   * @return the predicted values of the signal for the specified length.
   */
  private def apply(numSteps: Int, bias: Double): UserDefinedFunction =
    // The parameters are primitive Doubles, so Spark returns a null forecast without calling this
    // when any input is null. The random draws also mean a recomputed column can differ.
    udf((lastObservedValue: Double, mean: Double, std: Double) => {
      RandomWalk.apply(
        numSteps = numSteps,
        lastObservedValue = lastObservedValue, // latest observation
        bias = bias,
        mean = mean,
        std = std
      )
    })

  /**
   * Forecaster that uses a random walk model for prediction.
   *
   * @param timeSeriesObj TimeSeries object containing relevant meta data about
   *                      the time series logic.
   * @param targetColumn Column of the dataframe than contains the time series
   *                     to be predicted.
   * @param predictionLength Length of the prediction
   * @param bias Bias of the random walk process. Zero by default.
   * @param returnPredictionAsList True to return array of predictions.
   *                               False to return it as separate columns.
   * @param train Input dataframe with train data.
   *
   * @return A prediction dataframe containing either array of predictions
   *         or n-step-ahead predictions as separate columns.
   */
  def apply(timeSeriesObj: TimeSeries,
            targetColumn: String,
            predictionLength: Int,
            bias: Double = 0.0,
            returnPredictionAsList: Boolean = false)(train: DataFrame): DataFrame = {

    require(predictionLength > 0, "Prediction length must be a positive integer")

    // On each series' first row the previous value is null, so its residual is null and avg/stddev
    // ignore it. The latest observation is taken over the whole series, so every row holds it.
    val forecastDF =
      train
        .withColumn("__previous_value", Shift(timeSeriesObj, targetColumn, 1))
        .withColumn("__residuals", col(targetColumn) - col("__previous_value"))
        .withColumn("__latest_observation", last(targetColumn).over(timeSeriesObj.getWindowSpec.rowsBetween(Window.unboundedPreceding, Window.unboundedFollowing)))
        .groupBy(timeSeriesObj.getConfig.groupColumns.map(col):_*)
        .agg(
            avg("__residuals").as("mean"),
            stddev("__residuals").as("std"),
            last("__latest_observation").as("history_val"),
            max(timeSeriesObj.getConfig.timeStepColumn).as("history_date")
        )
        .withColumn(
          "forecast",
          RandomWalk(predictionLength, bias)(col("history_val"), col("mean"), col("std"))
        )

    // Both branches drop the same helper columns, leaving the group columns and the forecast.
    if (returnPredictionAsList) forecastDF.drop("mean", "std", "history_val", "history_date")
    else {
      // Each forecast entry is paired with a date derived from history_date, the group's maximum
      // time step, and then spread into separate columns.
      forecastDF
        .withColumn(
          "prediction_dates",
          Utils.getNFutureDates(
            timeSeriesObj.getConfig.format,
            timeSeriesObj.getConfig.interval,
            predictionLength
          )(col("history_date"))
        )
        .transform(Utils.destructureNStepPrediction("prediction_dates", "forecast"))
        .drop("mean", "std", "history_val", "history_date")
    }
  }

  /**
   * Predictor for the train data.
   *
   * @param timeSeriesObj TimeSeries object containing relevant meta data about
   *                      the time series logic.
   * @param targetColumn Column of the dataframe than contains the time series
   *                     to be predicted.
   * @param predictionLength Length of the prediction
   * @param bias Bias of the random walk process. Zero by default.
   * @param train Input dataframe with train data.
   *
   * @return A prediction dataframe containing input signal, ground truth
   *         and predicted signal.
   */
  def predictTrain(
                    timeSeriesObj: TimeSeries,
                    targetColumn: String,
                    predictionLength: Int = 1,
                    bias: Double = 0.0
                  )(train: DataFrame): DataFrame = {
    // A non-positive length would give an empty forecast array.
    require(predictionLength > 0, "Prediction length must be positive integer.")

    // Dropping rows without a previous value removes each series' first row, so every remaining
    // row forecasts from the observation just before it.
    train
      .withColumn("__previous_value", Shift(timeSeriesObj, targetColumn, 1))
      .na.drop(Seq("__previous_value"))
      .withColumn("__residuals", col(targetColumn) - col("__previous_value"))
      .withColumn("__mean", avg("__residuals").over(Window.partitionBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)))
      .withColumn("__std", stddev("__residuals").over(Window.partitionBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)))
      .withColumn(
        "forecast",
        RandomWalk(predictionLength, bias)(col("__previous_value"), col("__mean"), col("__std"))
      )
      .drop("__previous_value", "__residuals", "__mean", "__std")
  }
}
