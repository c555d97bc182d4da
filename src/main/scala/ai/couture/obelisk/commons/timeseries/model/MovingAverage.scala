package ai.couture.obelisk.commons.timeseries.model

import ai.couture.obelisk.commons.timeseries.TimeSeries
import ai.couture.obelisk.commons.timeseries.Utils.{destructureNStepPrediction, getNFutureDates}
import ai.couture.obelisk.commons.timeseries.evaluation.ACF
import breeze.linalg.{DenseMatrix, DenseVector, pinv}
import org.apache.commons.math3.analysis.solvers.LaguerreSolver
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, avg, col, collect_list, lit, max, row_number, size, slice, udf}

/**
  * Moving Average (MA) model of order q.
  */
object MovingAverage {

  /**
    * Given the mean, list of errors, list of parameters and start
    * and end indices, compute the value of the time series.
    */
  private def predict = udf((mean:Double, errors:Seq[Double],
                             theta:Seq[Double], start:Int, end:Int) => {
    require(start >= 0 && end >= start)
    val q = theta.length
    (start to end)
      .foldLeft(Seq.empty[Double])((forecast, n) => {
        // Weights errors(n..n+q) by (θq, …, θ1, 1). zip stops at the end of errors, so past the
        // sample fewer terms remain. With q=1 and 10 points (11 errors), n=10 gives mean +
        // θ·errors(10), and n=11 gives just mean.
        val prediction = mean + errors
          .slice(n, n+q+1)
          .zip(theta.reverse :+ 1.0)
          .map{case(error, weight) => error * weight}
          .sum
        forecast :+ prediction
      })
  })

  /**
    * For a given time series, estimate the coefficients of the Moving Average
    * model of order q the series by minimizing the squared error.
    */
  private def estimateParams(q: Int) = udf((yt:Seq[Seq[Double]], mean:Double) => {
    require(yt.length >= q+2,
      s"Length of the time series must be greater than q+2=${q+2}. " +
      s"Found ${yt.length} in one of the groups")
    val solver = new LaguerreSolver
    // collect_list keeps no order, so rows are re-sorted by the row_number index before centering
    // on the mean.
    val y = DenseVector(yt.sortBy(x => x(1)).map(x => x.head - mean): _*)
    val acf = ACF(y.toArray, q+1)

    if (q == 1) {
      // Ascending-power coefficients of acf(1)·θ² − θ + acf(1) = 0, the MA(1) relation ρ1 =
      // θ/(1+θ²). The roots have product 1, so the one of least magnitude is the invertible one.
      // If |acf(1)| > 0.5 there is no real root and minBy throws.
      val coefficients = Array(acf(1), -1.0, acf(1))
      val theta = solver.solveAllComplex(coefficients, 0.0)
        .filter(_.getImaginary == 0)
        .map(_.getReal)
        .minBy(math.abs)
      // Row i encodes y(i) = θ·e(i) + e(i+1). That is n equations in n+1 unknowns, and pinv gives
      // the minimum-norm least-squares errors, of length n+q.
      val A = DenseMatrix.tabulate(y.length, y.length + 1){
        case (i, j) if j - i == 0 => theta
        case (i, j) if j - i == 1 => 1.0
        case _ => 0.0
      }
      Array(Array(theta), (pinv(A) * y).toArray)
    } else if (q == 2) {
      val p = acf(1)
      val r = acf(2)
      val coefficients = Array(
        r*r*r, 2*r*r*r - r*r, 2*r*r*r + r*p*p - 2*r*r, 2*r*r*r - r*r, r*r*r
      )
      // The quartic is palindromic, so its roots pair as θ2 and 1/θ2; the least magnitude has |θ2| < 1.
      val theta2 = solver.solveAllComplex(coefficients, 0.0)
        .filter(_.getImaginary == 0)
        .map(_.getReal)
        .minBy(math.abs)
      val theta1 = (p / r) * (theta2 / (theta2 + 1))
      val A = DenseMatrix.tabulate(y.length, y.length + 2){
        case (i, j) if j - i == 0 => theta2
        case (i, j) if j - i == 1 => theta1
        case (i, j) if j - i == 2 => 1.0
        case _ => 0.0
      }
      Array(Array(theta1, theta2), (pinv(A) * y).toArray)
    } else {
      throw new IllegalArgumentException(s"Found q=$q. Implementation available for q=1,2")
    }
  })

  /**
    * Estimate the coefficients for each time series (each group)
    * in the training dataframe and return a dataframe with
    * the estimated coefficients in the `theta` and `epsilon` column.
    */
  private def fit(timeSeriesObj: TimeSeries,
                  targetColumn: String, q: Int)(train: DataFrame) = {
    train.withColumn("__index", row_number().over(timeSeriesObj.getWindowSpec))
      .groupBy(timeSeriesObj.getConfig.groupColumns.map(col): _*)
      .agg(
        collect_list(array(col(targetColumn), col("__index"))).as("yt"),
        avg(targetColumn).as("mean"),
        max(timeSeriesObj.getConfig.timeStepColumn).as("__test_date")
      )
      .withColumn("__parameters", estimateParams(q)(col("yt"), col("mean")))
      .withColumn("theta", col("__parameters")(0))
      .withColumn("epsilon", col("__parameters")(1))
      .drop("__parameters", "yt")
  }

  /**
    * Out-of-time prediction with Moving Average model.
    * Fit on train and predict length of test.
    */
  def apply(timeSeriesObj: TimeSeries,
            targetColumn: String,
            q:Int,
            predictionLength: Int,
            returnPredictionAsList:Boolean=false)(train: DataFrame): DataFrame = {
    require(q > 0,
      "Order of the Moving Average (MA) model must be a positive integer")
    require(predictionLength > 0,
      "Number of time steps to predict must be a positive integer")
    // The message argument is evaluated only when the check fails, so q > 2 throws
    // NotImplementedError instead of IllegalArgumentException.
    require(q <= 2,
      throw new NotImplementedError("Moving average with q>2 not implemented"))

    val model = train
      .transform(fit(timeSeriesObj, targetColumn, q))

    val forecastDF = model
      .withColumn("count", size(col("epsilon")) - lit(q))
      .withColumn("forecast", predict(
        col("mean"), col("epsilon"), col("theta"),
        col("count"), col("count") + lit(predictionLength-1)))
      .drop("mean", "epsilon", "theta", "count")

    if (returnPredictionAsList){
      forecastDF.drop("__test_date") //date makes no sense with list
    } else {
      forecastDF
        .withColumn(
          "prediction_dates",
          getNFutureDates(
            timeSeriesObj.getConfig.format, timeSeriesObj.getConfig.interval, predictionLength
          )(col("__test_date"))
        )
        .na.drop(Seq("forecast"))
        .transform(destructureNStepPrediction("prediction_dates", "forecast"))
        .drop("__test_date", "prediction_dates")
    }
  }

  /**
    * In-sample prediction with Moving Average model.
    */
  def predictTrain(timeSeriesObj: TimeSeries,
                   targetColumn: String, q:Int,
                   predictionLength: Int)
                  (train: DataFrame): DataFrame = {
    require(q > 0,
      "Order of the Moving Average (MA) model must be a positive integer")
    require(q < 3,
      throw new NotImplementedError("Moving average with q>2 not implemented"))

    // predictionLength must be at least 1, or end < start fails the require in predict.
    val model = train
      .transform(fit(timeSeriesObj, targetColumn, q))

    train
      .withColumn(
        "__index",
        row_number().over(timeSeriesObj.getWindowSpec) - lit(1))
      .join(model, timeSeriesObj.getConfig.groupColumns)
      // Row i sees only the errors before its own, e_0..e_(i+q-1), as apply does past the sample.
      .withColumn("forecast", predict(
        col("mean"), slice(col("epsilon"), lit(1), col("__index") + lit(q)), col("theta"),
        col("__index"), col("__index") + lit(predictionLength - 1)
      ))
      .drop("mean", "epsilon", "theta", "__index", "__test_date")
  }
}
