/*
 * Fits the regression factories on the exact line y = 2x + 1 and compares their predictions with
 * the labels. It also checks the Utils column functions for polynomial and harmonic features, and
 * the harmonic frequency array.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.highlevel

import ai.couture.TestSpark
import ai.couture.obelisk.commons.ml.algorithms.regression.Utils
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RegressionModelsTest {
  import TestSpark.spark.implicits._

  // y = 2x + 1 on x = 1..10
  private val data = (1 to 10).map(x => (Vectors.dense(x.toDouble), 2.0 * x + 1)).toDF("features", "label").coalesce(1)

  /**
   * Ordering by label lines predictions up with labels, because y rises with x.
   */
  private def predictions(estimator: Estimator[_]): Array[Double] =
    estimator.fit(data).asInstanceOf[org.apache.spark.ml.Model[_]].transform(data)
      .orderBy("label").select("prediction").as[Double].collect()

  @Test def everyFactoryFitsAndPredicts(): Unit = {
    val models = new RegressionModels()
    val labels = (1 to 10).map(x => 2.0 * x + 1).toArray
    assertArrayEquals(labels, predictions(models.generalizedLinearRegression()), 1e-6)
    // A random forest averages bagged trees, so it is only required to land within 4 of each label
    // and to rise from the first x to the last. The seed makes it repeatable.
    val rf = predictions(models.RFRegression().setSeed(1))
    assertTrue(rf.zip(labels).forall { case (p, y) => math.abs(p - y) < 4 }, rf.mkString(","))
    assertTrue(rf.head < rf.last)
    // LightGBM bins x with at least 3 rows a bin, so each prediction is its bin's mean label
    val gbm = predictions(models.lightGBMRegression().setMinDataInLeaf(1).setMinSumHessianInLeaf(0))
    // x values 1-3, 4-6, 7-9 and 10 give mean labels 5, 11, 17 and 21. For example, (3 + 5 + 7) /
    // 3 = 5.
    assertArrayEquals(Array(5.0, 5, 5, 11, 11, 11, 17, 17, 17, 21), gbm, 1e-3)
  }

  @Test def featureUdfs(): Unit = {
    val x = Seq(3.0).toDF("x")
    // With one argument the powers run from 0 to 2, giving 3^0, 3^1 and 3^2. With two arguments
    // they run from 1 to 2.
    assertEquals(Seq(1.0, 3.0, 9.0), x.select(Utils.generatePolynomialFeatures(2)(col("x"))).head.getSeq[Double](0))
    assertEquals(Seq(3.0, 9.0), x.select(Utils.generatePolynomialFeatures(1, 2)(col("x"))).head.getSeq[Double](0))
    // The frequencies are k / 24 for k = 1 to 3.
    assertArrayEquals(Array(1 / 24.0, 2 / 24.0, 3 / 24.0), Utils.generateFrequencyFromHarmonics(24, 3), 1e-12)
    // x = 1, period 4, one harmonic: sin(pi / 2), cos(pi / 2)
    val h = Seq(1.0).toDF("x").select(Utils.generateHarmonicFeatures(4, 1)(col("x"))).head.getSeq[Double](0)
    assertArrayEquals(Array(1.0, 0.0), h.toArray, 1e-12)
  }
}
