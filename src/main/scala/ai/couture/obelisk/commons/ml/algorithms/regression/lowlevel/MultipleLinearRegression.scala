package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import breeze.linalg.{DenseMatrix, DenseVector, pinv}
import org.apache.spark.sql.Column
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/**
  * Least squares regression on array columns, one fit per row: each row holds the whole design
  * matrix and target of one series.
  *
  * @param fitIntercept when true a constant feature is added and its coefficient comes first
  */
class MultipleLinearRegression(fitIntercept: Boolean) extends Serializable {

  private val fitUDF: UserDefinedFunction = udf((x: Seq[Seq[Double]], y: Seq[Double]) => {
    val rows = if (fitIntercept) x.map(1.0 +: _) else x
    val X = DenseMatrix(rows.map(_.toArray): _*)
    // The pseudo-inverse gives the least squares (minimum norm) solution, also for a singular X.
    (pinv(X) * DenseVector(y.toArray)).toArray
  })

  private val predictUDF: UserDefinedFunction = udf((features: Seq[Double], coefficients: Seq[Double]) => {
    val (intercept, theta) = if (fitIntercept) (coefficients.head, coefficients.tail) else (0.0, coefficients)
    intercept + features.zip(theta).map { case (f, c) => f * c }.sum
  })

  /**
    * @param x array of feature arrays, one per observation
    * @param y array of targets, one per observation
    * @return array of coefficients, the intercept first when fitIntercept
    */
  def fit(x: Column, y: Column): Column = fitUDF(x, y)

  /**
    * @param features array of features of one observation
    * @param coefficients array of coefficients given by fit
    * @return the fitted value
    */
  def predict(features: Column, coefficients: Column): Column = predictUDF(features, coefficients)
}
