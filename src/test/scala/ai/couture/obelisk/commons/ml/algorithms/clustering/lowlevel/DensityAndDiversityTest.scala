/*
 * Tests density-based counting of region centres and a diversity score for clusterings. runCRS and
 * subRegionCount should find one centre per dense group of 2-D points. subRegionCount is checked
 * per brickid, and with a custom input column, normalisation and distance function. diversity
 * should set the spread between centroids, weighted by cluster size, against the spread within
 * clusters.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.TestSpark
import org.apache.spark.ml.linalg.Vectors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DensityAndDiversityTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  /** Two groups of 15 points around (0, 0) and (20, 20), each densest at its centre. */
  private val points = {
    // Most offsets sit next to (0, 0), so it is the densest point. The copy shifted by 20 on both
    // axes keeps the two groups far apart, and ids p00 to p29 follow insertion order.
    val group = Seq((0, 0), (1, 0), (-1, 0), (0, 1), (0, -1), (1, 1), (1, -1), (-1, 1), (-1, -1), (2, 0), (-2, 0), (0, 2), (0, -2), (2, 1), (1, 2))
    (group ++ group.map { case (x, y) => (x + 20, y + 20) }).zipWithIndex
      .map { case ((x, y), i) => (f"p$i%02d", Vectors.dense(x, y)) }
  }

  @Test def runCRSFindsOneCentrePerGroup(): Unit = {
    assertEquals(2, new DensityBasedRegionSegmentation().runCRS(points.toDF("productid", "features")))
  }

  @Test def runCRSReadsSparseFeatures(): Unit = {
    // The points are the same but stored as sparse vectors, typed as the Vector supertype so the
    // frame encodes a single vector column.
    val sparse = points.map { case (p, v) => (p, v.toSparse: org.apache.spark.ml.linalg.Vector) }
    assertEquals(2, new DensityBasedRegionSegmentation().runCRS(sparse.toDF("productid", "features")))
  }

  @Test def subRegionCountFindsOneCentrePerGroupInEachBrick(): Unit = {
    val df = points.map { case (p, v) => ("b1", p, v) }.toDF("brickid", "productid", "features")
    // Every point is in brick b1, so the result is one (brickid, count) row.
    val out = new DensityBasedRegionSegmentationVersion2().subRegionCount(df)
    assertEquals(Seq(("b1", 2L)), out.as[(String, Long)].collect().toSeq)
  }

  @Test def subRegionCountHonoursInputColNormalizationAndMetric(): Unit = {
    val df = points.map { case (p, v) => ("b1", p, v) }.toDF("brickid", "productid", "emb")
    // A long accumulator counts calls to the supplied metric, showing that subRegionCount used it.
    val calls = spark.sparkContext.longAccumulator
    val out = new DensityBasedRegionSegmentationVersion2().setInputCol("emb").setNormalization(true)
      .setDistanceMetric((a, b) => { calls.add(1); math.sqrt(Vectors.sqdist(a, b)) }).subRegionCount(df)
    assertEquals(Seq(("b1", 2L)), out.as[(String, Long)].collect().toSeq)
    assertTrue(calls.value > 0)
  }

  @Test def diversityIsCentroidSpreadLessSpreadWithinClusters(): Unit = {
    // The expected 0.5 is the global 2.5 less the local 2 worked out below.
    val df = Seq((0, 0.0, 0.0), (0, 0.0, 2.0), (1, 10.0, 0.0), (1, 10.0, 2.0)).toDF("clusterid", "x", "y")
    // global: centroids 10 apart, weighted 0.5 * 0.5, both halves summed then halved = 2.5;
    // local: per cluster 2 / 2^2 counted twice = 1, for two clusters 2
    assertEquals(0.5, new DiversityBasedOptimalClusterCount().diversity(df, Seq("x", "y")), 1e-6)
  }

  @Test def diversityPairsEachClusterShareWithItsOwnCentroid(): Unit = {
    // clusters of identical points, so the local part is 0; each centroid with its point count
    val df = Seq((2, 0.0, 20.0), (1, 10.0, 0.0), (0, 0.0, 0.0), (1, 10.0, 0.0), (2, 0.0, 20.0), (1, 10.0, 0.0), (3, 5.0, 5.0), (4, 1.0, 1.0))
      .toDF("clusterid", "x", "y").repartition(3)
    val c = Seq((0.0, 0.0, 1), (10.0, 0.0, 3), (0.0, 20.0, 2), (5.0, 5.0, 1), (1.0, 1.0, 1))
    // The expected value sums, over each pair of centroids, their distance times both clusters'
    // point counts, then divides by 64, the square of the 8 rows. The shuffled rows and three
    // partitions check that each count stays with its own centroid.
    val expected = (for (i <- c.indices; j <- i + 1 until c.size) yield math.hypot(c(i)._1 - c(j)._1, c(i)._2 - c(j)._2) * c(i)._3 * c(j)._3).sum / 64
    assertEquals(expected, new DiversityBasedOptimalClusterCount().diversity(df, Seq("x", "y")), 1e-6)
  }
}
