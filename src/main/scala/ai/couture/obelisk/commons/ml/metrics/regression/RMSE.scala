/*
 * Computes root mean squared error on paired sequences, as a Spark UDF over array columns, or per
 * group of a DataFrame, where rows collapse to the group columns plus rmse.
 */
package ai.couture.obelisk.commons.ml.metrics.regression

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction

object RMSE {

  def apply(actual: Seq[Double], predicted: Seq[Double]): Double = {
    require(actual.length == predicted.length, "Size of actual data and predicted data must be the same")

    val n = actual.length

    // For example, actual (1,3) and predicted (2,5) give squares 1 and 4, mean 2.5 and root about
    // 1.58. Empty input gives NaN from 0/0.
    math.sqrt(
      actual.zip(predicted)
        .map { case (a, p) => math.pow(a - p, 2) }.sum / n
    )
  }

  def apply: UserDefinedFunction = {
    import org.apache.spark.sql.functions.udf
    udf((actual: Seq[Double], predicted: Seq[Double]) => apply(actual, predicted))
  }

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array[String]())(df: DataFrame): DataFrame = {
    import org.apache.spark.sql.functions._

    // Without groupCols this yields one row.
    df
      .withColumn("squared_error", pow(col(actual) - col(predicted), 2))
      .groupBy(groupCols.map(col): _*)
      .agg(sqrt(avg("squared_error")).as("rmse"))
  }
}
