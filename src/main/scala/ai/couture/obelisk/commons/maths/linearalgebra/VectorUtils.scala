package ai.couture.obelisk.commons.maths.linearalgebra

import org.apache.spark.sql.functions._

object VectorUtils {

  /**
   * User Defined Function in Spark SQL to calculate weighted average of a vector
   *
   * @param weights weights to be considered for averaging the score. The no.of
   *                weights should be same as no.of elements in the vector column
   * @return Weighted average
   */
  def calculateWeightedAverage(weights: Array[Float] = null): org.apache.spark.sql.expressions.UserDefinedFunction = {
    udf((scores_p: Seq[Option[Float]]) => {
      // Each Option becomes a boxed Float or null, so missing entries can be matched as null
      // below.
      val scores = scores_p.map(_.map(x => x.asInstanceOf[java.lang.Float]).orNull)
      if (weights != null && weights.nonEmpty) {
        assert(scores.length == weights.length, "Scores and weights must have equal lengths")

        // Missing scores drop out of both sums. Scores (2, missing, 4) with weights (1, 1, 3) give
        // (2 + 12) / (1 + 3) = 3.5.
        val (numerator, denominator) = scores.indices.foldLeft(0f, 0f) { case ((num, denom), i) =>
          scores(i) match {
            case null => (num, denom)
            case score => (num + (weights(i) * score), denom + weights(i))
          }
        }
        // When every score is missing, or the weights sum to zero, this returns 0 instead of NaN.
        if (denominator != 0)
          numerator / denominator
        else
          0f
      } else {
        // missing scores count as 0 in the plain average
        scores.asInstanceOf[Seq[Float]].sum / scores.length
      }
    })
  }
}
