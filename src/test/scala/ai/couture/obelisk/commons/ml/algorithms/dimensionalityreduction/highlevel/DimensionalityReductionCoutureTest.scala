package ai.couture.obelisk.commons.ml.algorithms.dimensionalityreduction.highlevel

import ai.couture.TestSpark
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DimensionalityReductionCoutureTest {
  import TestSpark.spark.implicits._

  // Points on the line y = 2x: the one component is (1, 2) / sqrt(5), so x projects to sqrt(5) * x.
  private val data = Seq(1.0, 2.0, 3.0).map(x => Tuple1(Vectors.dense(x, 2 * x))).toDF("v")

  @Test def pcaProjects(): Unit = {
    val out = DimensionalityReductionCouture.PCACouture("v", "pc", data, 1)
      .select("pc").collect().map(r => math.abs(r.getAs[Vector](0)(0)))
    assertArrayEquals(Array(1.0, 2.0, 3.0).map(_ * math.sqrt(5)), out, 1e-9)
  }

  @Test def pcaWithExplanationRanksFeatures(): Unit = {
    val (transformed, importance) = DimensionalityReductionCouture.PCAWithExplanationCouture("v", "pc", data, 1, Seq("a", "b"))
    assertEquals(3, transformed.count())
    // |loading| times the component's 100 % of explained variance
    val imp = importance.as[(String, Double)].collect()
    assertEquals(Seq("b", "a"), imp.map(_._1).toSeq)
    assertArrayEquals(Array(200 / math.sqrt(5), 100 / math.sqrt(5)), imp.map(_._2), 1e-6)
  }
}
