package ai.couture.obelisk.commons.ml.metrics.regression

import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.expressions._

/**
  * Akaike information criterion
  */
object AIC {
  /**
    * The value of AIC (normalized w.r.t. a Gaussian distribution)
    *
    * @param actual actual dependent variable
    * @param predicted predicted dependent variable
    * @param numParameters number of model parameters
    *
    */
  def apply(actual: Seq[Double], predicted: Seq[Double], numParameters: Int): Double =
  {
    // Fails with IllegalArgumentException rather than letting zip silently drop the extra values.
    require(actual.length == predicted.length, "actual and predicted must have same size")

    val n = actual.length
    val k = numParameters

    val rss = actual
      .zip(predicted)
      .map{
        case (y, p) => (y - p) * (y - p)
      }
      .sum

    val sigmaSquared = rss / n
    // llh is the negative Gaussian log-likelihood. Because sigmaSquared is rss / n, the second
    // term always equals n / 2. A perfect fit (rss = 0) or empty input makes the result NaN.
    val llh = (n / 2.0) * math.log(2 * math.Pi * sigmaSquared) + 1.0 / (2 * sigmaSquared) * rss

    // Example: n = 4, rss = 4 gives sigmaSquared 1 and llh = 2 ln(2π) + 2, about 5.68. With k = 2,
    // AIC is about 15.35.
    2.0 * llh + 2 * k
  }

  /**
    * User defined function that computes AIC (see apply)
    *
    * @param numParameters : number of model parameters
    *
    */
  def apply(numParameters: Int): UserDefinedFunction =
  {
    functions.udf( (actual: Seq[Double], predicted: Seq[Double]) =>
      AIC.apply(actual, predicted, numParameters)
    )
  }

  /**
    * A convenience wrapper that computes AIC given a DataFrame with actual and predicted target column
    *
    * @param actualTargetColumn the column with actual values
    * @param predictedTargetColumn the column with predicted values by the candidate model
    * @param numModelParameters number of model parameters
    * @param groupCols column names to be used for group by (not to be treated as part of features vector) e.g. time-series id
    *
    */
  def apply(
             actualTargetColumn: String,
             predictedTargetColumn: String,
             numModelParameters: Int,
             groupCols: Array[String] = Array[String]()
           ) (df: DataFrame) : DataFrame = {
    // n counts rows where the actual value is non-null. rss sums only rows where both columns are
    // non-null. With empty groupCols, the whole frame becomes one row. AIC comes first in the
    // output, followed by the group columns.
    df
      // add residual
      .withColumn("residual", functions.col(actualTargetColumn) - functions.col(predictedTargetColumn))
      // add residual_squared
      .withColumn("residual_squared", functions.pow(functions.col("residual"), 2.0))
      // groupby grain
      .groupBy(groupCols map functions.col :_*)
      // rss -> residual sum of squares, n -> count
      // aggregate residual_squared -> rss, target -> n
      .agg(functions.sum("residual_squared").as("rss"), functions.count(actualTargetColumn).as("n"))
      // sigma_squared
      .withColumn("sigmaSquared", functions.col("rss") / functions.col("n"))
      // log likelihood
      .withColumn("llh",
      functions.col("n") / functions.lit(2.0) * functions.log(functions.lit(2 * math.Pi) * functions.col("sigmaSquared"))
        + functions.lit(1.0) / (functions.col("sigmaSquared") * functions.lit(2)) * functions.col("rss")
    )
      // aic
      .withColumn("AIC", functions.col("llh") * 2.0 + functions.lit(2 * numModelParameters))
      // select grain + aic
      .select("AIC", groupCols : _*)
  }
}
