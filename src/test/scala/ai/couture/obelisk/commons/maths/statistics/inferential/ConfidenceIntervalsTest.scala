package ai.couture.obelisk.commons.maths.statistics.inferential

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfidenceIntervalsTest {
  import TestSpark.spark.implicits._

  private val oneToFive = Seq(1.0, 2.0, 3.0, 4.0, 5.0).toDF("x")

  private def assertInterval(expected: (Double, Double), actual: (Double, Double)): Unit = {
    assertEquals(expected._1, actual._1, 1e-6)
    assertEquals(expected._2, actual._2, 1e-6)
  }

  // Fewer than 40 rows: the known variance 4 (sigma 2) with n 5 gives a margin z * 2 / sqrt(5) around the mean 3.
  @Test def meanIntervalSmallSampleUsesKnownVariance(): Unit = {
    val ci = new ConfidenceIntervals().setTrueVariance(4.0).setSampleSize(5)
    // z(0.975) = 1.959964: 3 -+ 1.753045
    assertInterval((1.246955, 4.753045), ci.evaluateIntervalForMean(oneToFive, "both"))
    // z(0.95) = 1.644854: upper bound 3 + 1.471202 paired with the minimum, lower bound paired with the maximum
    assertInterval((1.0, 4.471202), ci.evaluateIntervalForMean(oneToFive, "left"))
    assertInterval((1.528798, 5.0), ci.evaluateIntervalForMean(oneToFive, "right"))
    // alpha 0.1 makes the two-sided interval use z(0.95)
    assertInterval((1.528798, 4.471202), ci.setAlphaVal(0.1).evaluateIntervalForMean(oneToFive, "both"))
  }

  // 40 rows 1..40: mean 20.5, sample variance 40 * 41 / 12 = 136.667, so 20.5 -+ 1.959964 * 11.690452 / sqrt(40).
  @Test def meanIntervalLargeSampleEstimatesVariance(): Unit = {
    val ci = new ConfidenceIntervals().setSampleSize(40)
    val data = (1 to 40).map(_.toDouble).toDF("x")
    assertEquals(136.666667, ci.sampleVariance(data), 1e-6)
    assertInterval((16.877158, 24.122842), ci.evaluateIntervalForMean(data, "both"))
  }

  // Sample variance 2.5 over 5 values, 4 degrees of freedom: (4 * 2.5 / chi2(q), 4 * 2.5 / chi2(p)).
  @Test def varianceInterval(): Unit = {
    val ci = new ConfidenceIntervals().setSampleSize(5)
    // chi2(0.975, 4) = 11.143287, chi2(0.025, 4) = 0.484419
    assertInterval((0.897401, 20.643305), ci.evaluateIntervalForVariance(oneToFive, "both"))
    // chi2(0.95, 4) = 9.487729
    assertInterval((1.053993, Double.MaxValue), ci.evaluateIntervalForVariance(oneToFive, "left"))
    // chi2(0.05, 4) = 0.710723
    assertInterval((0.0, 14.070179), ci.evaluateIntervalForVariance(oneToFive, "right"))
  }
}
