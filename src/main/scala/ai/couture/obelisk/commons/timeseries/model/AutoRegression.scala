package ai.couture.obelisk.commons.timeseries.model

import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.MultipleLinearRegression
import ai.couture.obelisk.commons.timeseries.{TimeSeries, Utils}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
  * Implementation of the popular time series Auto regressive model.
  * This implementation is slightly tweaked such that the prediction is formulated as a regression problem.
  * For eg:  AR(2) process can be described as
  * ```
  *   y_t = c + &phi;<sub>1</sub> y<sub>t-1</sub> + &phi;<sub>2</sub> y<sub>t-2</sub>  + &epsilon;<sub>t</sub>
  * ```
  * This can be seen as ordinary least square problem where
  * ```
  *   X1 = y<sub>t-1</sub> and X2 = y<sub>t-2</sub>
  * ```
  *
  * and we are trying to solve for our coefficients (&phi;<sub>1</sub>, &phi;<sub>2</sub>) and
  * the intercept term c, given the training data.
  *
  */
object AutoRegression {

  /**
    * Takes a p-dimension feature vector X and a p+1 dimension coefficient which contains the p coefficient for our
    * auto regressive process and the intercept term that is they 0th element of coefficients
    *
    * This method returns a list which contains the forecasts in elements 0 to maxLag
    *
    * @param maxLag index of the last forecast step, so maxLag + 1 forecasts are made
    * @return Forecast in the order element 0 to maxLag.
    */
  private def predict(maxLag: Int) = udf((xTest: Seq[Double], coefficients: Seq[Double]) => {
    // The first coefficient is the intercept and the rest pair with lags oldest first, in the same
    // order as the collected features.
    val intercept = coefficients.head
    val theta = coefficients.tail
    // Every step's window has exactly p values. With p = 2 and xTest = [3, 5], step 0 uses [3, 5],
    // step 1 uses [5, f0] and step 2 uses [f0, f1].
    val p = xTest.length

    // A length mismatch would make zip silently drop terms, so it fails instead.
    if(xTest.length != coefficients.length - 1) {
      throw new IllegalStateException(s"Coefficients trained does not match the number of features. Found ${xTest.length} features. Number of coefficients trained excluding intercept are ${coefficients.length - 1}")
    }

   (0 to maxLag).foldLeft(Nil: Seq[Double])((forecast, n) => {
      // The lag window holds the p most recent values, taking earlier forecasts once the observed ones run out
      val prediction = intercept + (xTest.takeRight(p - n) ++ forecast.takeRight(p)).zip(theta).map( x => x._1 * x._2).sum
      // Appending keeps the newest forecast last, so takeRight(p) picks the latest ones.
      forecast :+ prediction
    })

  })


  /**
    * Fits one set of coefficients per group by regressing each value on its p preceding values.
    */
  private def fit(timeSeriesObj: TimeSeries, targetColumn: String, p: Int)(train: DataFrame): DataFrame = {
    // predict reads the intercept from the head of the coefficients, so the fit must include one.
    val regressor = new MultipleLinearRegression(fitIntercept = true)


    val featureDF = train
      .withColumn("__features", collect_list(targetColumn).over(timeSeriesObj.getWindowSpec.rowsBetween(-1 * p,-1)))

    // Early rows in a group have fewer than p preceding values and are dropped rather than padded.
    // Rows without a target are dropped too, since collect_list would skip them in y alone.
    featureDF
      .filter(size(col("__features")) === p && col(targetColumn).isNotNull)
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col(_)) : _*)
      .agg(
        collect_list("__features").as("x"),
        collect_list(targetColumn).as("y")
      )
      // p lags and the intercept are p + 1 unknowns, so at least p + 1 rows are needed.
      .filter(size(col("x")) > p)
      .withColumn("__coefficients", regressor.fit(col("x"),col("y")))
      .drop("x", "y")

  }

  /**
    *
    * Fits a auto regression model.
    *
    * @param timeSeriesObj Time series object that describes the underlying schema of the data.
    * @param targetColumn The name of the column on which you want to predict.
    * @param p Number of auto regressive terms.
    * @param predictionLength Number of predictions that you want.
    * @param returnPredictionAsList Would return the forecasts as a list per group instead of one row per prediction date
    *
    * @return The transformation in [[org.apache.spark.sql.DataFrame]] => [[org.apache.spark.sql.DataFrame]]
    */
  def apply(timeSeriesObj: TimeSeries, targetColumn: String, p: Int, predictionLength: Int, returnPredictionAsList: Boolean = false)(train: DataFrame): DataFrame = {
    require(p > 0, "Number of auto regressive terms must be a positive integer")

    // Groups that fit leaves out get null coefficients after the left join.
    val model = train.transform(fit(timeSeriesObj, targetColumn, p))

    // The features here end at the current row, so the last row's window is the p most recent
    // observed values. The last date is taken over the whole series, so only the last row passes.
    val prediction = train
      .withColumn("__last_date", last(timeSeriesObj.getConfig.timeStepColumn).over(timeSeriesObj.getWindowSpec.rowsBetween(Window.unboundedPreceding, Window.unboundedFollowing)))
      .withColumn("__features", collect_list(targetColumn).over(timeSeriesObj.getWindowSpec.rowsBetween(- 1 * p + 1,0)) )
      .filter(col("__last_date")  === col(timeSeriesObj.getConfig.timeStepColumn))
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col(_)) : _*)
      .agg(
        last("__features").as("__x_test"),
        last("__last_date").as("__last_date")
      )
      .join(model, timeSeriesObj.getConfig.groupColumns, "left")
      .withColumn("forecast",  when(col("__coefficients").isNull, lit(null)).otherwise(predict(predictionLength - 1)(col("__x_test"), col("__coefficients"))))
      .drop("__x_test", "__coefficients")

    // In list mode, groups without a model keep a null forecast. Otherwise they are dropped.
    if(returnPredictionAsList) {
      prediction.drop("__last_date")
    } else {
      prediction
        .withColumn("prediction_dates", Utils.getNFutureDates(timeSeriesObj.getConfig.format, timeSeriesObj.getConfig.interval, predictionLength)(col("__last_date")))
        .na.drop(Seq("forecast")) // Groups without a trained model have no forecast
        .transform(Utils.destructureNStepPrediction("prediction_dates", "forecast"))
        .drop("__last_date", "prediction_dates")
    }
  }

  /**
    * Returns the time series for training data along with `predictionLength` number of predictions
    * in the column `forecast`, made from the p values preceding each row.
    * Works with standard dataframe.
    * Rows without a forecast are dropped.
    *
    * @param timeSeriesObj    Time series object that describes the underlying schema of the data.
    * @param targetColumn     The name of the column on which you want to predict.
    * @param p                Number of auto regressive terms.
    * @param predictionLength Number of predictions that you want.
    **/
  def predictTrain(timeSeriesObj: TimeSeries, targetColumn: String, p: Int, predictionLength: Int = 1)(train: DataFrame): DataFrame = {
    require(p > 0, "Number of auto regressive terms must be a positive integer")
    // predict uses maxLag = predictionLength - 1, so predictionLength = 3 gives steps 0 to 2. A
    // value of 0 would give an empty forecast.
    require(predictionLength > 0, "Number of predictions to make must be positive integer")

    val model = train.transform(fit(timeSeriesObj, targetColumn, p))

    // These are the same p preceding values used in training, so each forecast is made without the
    // row's own value. Rows with fewer than p predecessors get null and are dropped.
    train
      .withColumn("__features", collect_list(targetColumn).over(timeSeriesObj.getWindowSpec.rowsBetween(-1 * p,-1)))
      .join(model, timeSeriesObj.getConfig.groupColumns, "left")
      .withColumn("forecast", when(col("__coefficients").isNull or size(col("__features")) < p, lit(null)).otherwise(predict(predictionLength - 1)(col("__features"), col("__coefficients"))))
      .drop("__features", "__coefficients")
      .na.drop(Seq("forecast"))
  }

}
