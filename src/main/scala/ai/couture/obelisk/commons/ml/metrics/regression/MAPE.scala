/*
 * Computes mean absolute percentage error in three ways: on two equal-length sequences, as a Spark
 * UDF that runs that same computation over array columns, or as a DataFrame transform. The
 * transform averages per-row errors within optional groups.
 */
package ai.couture.obelisk.commons.ml.metrics.regression

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction

object MAPE {

  def apply(actual: Seq[Double], predicted: Seq[Double]): Double = {
    require(actual.length == predicted.length, "Size of actual data and predicted data must be the same")

    val n = actual.length
    // Each error is divided by its actual value, so an actual of 0 gives Infinity or NaN. For
    // example, actual 4 and predicted 3 give 0.25.
    val absoluteErrors: Seq[Double] = for {
      (a, p) <- actual.zip(predicted)
    } yield math.abs((a - p) / a)

    (1.0 / n) * absoluteErrors.sum * 100
  }

  def apply: UserDefinedFunction = {
    import org.apache.spark.sql.functions.udf
    udf((actual: Seq[Double], predicted: Seq[Double]) => apply(actual, predicted))
  }

  def apply(actual: String, predicted: String, groupCols: Array[String] = Array[String]())(df: DataFrame): DataFrame = {
    import org.apache.spark.sql.functions._

    // With no groupCols the result is one row for the whole frame, holding only the group columns
    // and mape, which is multiplied by 100 after averaging.
    df
      .withColumn("absolute_error", abs((col(actual) - col(predicted)) / col(actual)))
      .groupBy(groupCols.map(col): _*)
      .agg(avg("absolute_error").as("mape"))
      .withColumn("mape", col("mape") * 100.0)
  }
}
