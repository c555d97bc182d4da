/*
 * Checks MultivariateAnalysis on a three-row frame where b = 2a and c is a category, and on a
 * frame with one missing value. The tests cover min-max scaling, pairwise row distances, PCA
 * projection, co-presence scores, reliability scores and the failure of an impossible projection.
 * The reliability test reuses CorrelationMatricesTest.data and the correlation frames that
 * computeCorrelation returns for it. MissingPatternsAnalysis is checked on the same gappy frame,
 * for presence patterns and missing-value correlation.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate

import ai.couture.TestSpark
import ai.couture.obelisk.commons.maths.statistics.descriptive.CorrelationMatricesTest
import org.apache.spark.ml.linalg.Vector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MultivariateAnalysisTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  private val ma = new MultivariateAnalysis
  /**
   * Column a runs 0, 5, 10, so min-max scaling maps it to 0, 0.5, 1; the first two rows share
   * category x.
   */
  private val data = Seq((0.0, 0.0, "x"), (5.0, 10.0, "x"), (10.0, 20.0, "y")).toDF("a", "b", "c")
  /** c1 has one missing value; as a reader gives it, a null. */
  private val gaps = Seq(("x", "u"), (null, "v"), ("y", "w")).toDF("c1", "c2")

  @Test def scaledDataMapsEachColumnToZeroOne(): Unit = {
    // a and b scale to the same fractions because b is exactly 2a.
    val s = ma.scaledData(data.select("a", "b")).select("scaledFeatures").collect().map(_.getAs[Vector](0).toArray.toSeq)
    assertEquals(Seq(Seq(0.0, 0.0), Seq(0.5, 0.5), Seq(1.0, 1.0)), s.toSeq)
  }

  @Test def dataRangeAddsNumericalAndCategoricalDistances(): Unit = {
    val (range, dist) = ma.dataRange(data, Array("a"), Array("c"))
    // Keys are ordered pairs of row indices, including each row with itself: 3 × 3 = 9 entries.
    val d = dist.collectAsMap()
    assertEquals(9, d.size)
    // rows 2 and 0: scaled difference 1.0 plus one mismatched category
    assertEquals(2.0, d((2L, 0L)), 1e-9)
    // Rows 0 and 1 differ by 0.5 after scaling and share category x, so nothing is added.
    assertEquals(0.5, d((0L, 1L)), 1e-9)
    // The range is the largest pairwise distance, the 2.0 between rows 2 and 0.
    assertEquals(2.0, range, 1e-9)
  }

  @Test def dataProjectionInKDimProjectsOnThePrincipalComponent(): Unit = {
    // points on the line b = 2a: the first component is (1, 2)/sqrt(5), the projection sqrt(5) * a
    val p = ma.dataProjectionInKDim(data, 1, Array("a", "b"))
    assertNotNull(p)
    // The features column holds an mllib vector, not an ml one.
    val v = p.select("features").collect().map(_.get(0).asInstanceOf[org.apache.spark.mllib.linalg.Vector].toArray)
    assertTrue(v.forall(_.length == 1))
    // A component's sign is arbitrary, so only absolute values are compared.
    Seq(0.0, 5 * math.sqrt(5), 10 * math.sqrt(5)).zip(v).foreach { case (e, x) => assertEquals(e, math.abs(x(0)), 1e-6) }
  }

  @Test def dataPresenceScoreAveragesPairwiseCoPresence(): Unit = {
    val (score, pairs) = ma.dataPresenceScore(gaps)
    // Keyed by ordered column pairs; two columns give four entries.
    val m = pairs.collect().map(r => (r.getString(0), r.getString(1)) -> r.getFloat(2)).toMap
    assertEquals(4, m.size)
    assertEquals(1.0f, m(("c1", "c1")), 1e-6f)
    assertEquals(1.0f / 3, m(("c1", "c2")), 1e-6f)
    assertEquals(1.0f / 3, m(("c2", "c1")), 1e-6f)
    // (1 + 1 + 1/3 + 1/3) / (2 * 2^2)
    assertEquals(1.0f / 3, score, 1e-6f)
  }

  @Test def getDataReliabilityScoresAveragesAllCorrelations(): Unit = {
    // n3 = -n1 in this frame, so the Pearson matrix has -1 off the diagonal.
    val cd = CorrelationMatricesTest.data
    val (num, cat, catNum) = new MultivariateAnalysis().computeCorrelation(spark.emptyDataFrame, cd,
      Seq("c1", "c2").toDF("significantDiscreteVariable"), Seq("n1", "n3").toDF("significantContinuousVariable"))
    val (presence, dispersion, _) = ma.getDataReliabilityScores(cd, cat, num, catNum)
    // 4 Theil values of 1, Pearson [[1, -1], [-1, 1]], 4 Cramer values of 1: 8 / 12
    assertEquals(8.0 / 12, dispersion, 1e-4)
    assertEquals(0.5f, presence, 1e-6f)
  }

  @Test def missingPatternsCountsEachPresencePattern(): Unit = {
    val mp = new MissingPatternsAnalysis
    val patterns = mp.missingPatterns(gaps).collect().map(r => (r.getFloat(0), r.getFloat(1)) -> r.getLong(2)).toMap
    // 1.0 marks a present value and -1.0 a missing one: two rows are fully present and one lacks
    // c1.
    assertEquals(Map((1.0f, 1.0f) -> 2L, (-1.0f, 1.0f) -> 1L), patterns)
    val corr = mp.missingCorrelation(gaps).collect().map(r => (r.getString(0), r.getString(1)) -> r.getFloat(2)).toMap
    assertEquals(1.0f / 3, corr(("c1", "c2")), 1e-6f)
  }

  @Test def dataProjectionInKDimThrowsWhenPcaFails(): Unit = {
    // 3 components from 2 features
    assertThrows(classOf[IllegalArgumentException], () => ma.dataProjectionInKDim(data, 3, Array("a", "b")))
  }
}
