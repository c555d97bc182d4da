/*
 * Checks KProtoTypesAlgo.run on one numeric and one categorical column, and checks
 * SilhouetteDistance.silhouetteScore against fixed centroids. run tries each k given and should
 * keep the k with the better silhouette. It writes user assignments and cluster centres as parquet
 * under temp/KProtoClustering in the base folder.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.TestSpark
import org.clustering4ever.math.distances.mixt.HammingAndEuclidean
import org.clustering4ever.vectors.MixedVector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class KProtoTypesAlgoTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def runKeepsTheBestKBySilhouetteAndWritesTheClusters(): Unit = {
    val df = Seq((1, "a", 0.0, 1), (2, "b", 0.5, 1), (3, "c", 1.0, 1), (4, "d", 10.0, 2), (5, "e", 10.5, 2), (6, "f", 11.0, 2))
      .toDF("id", "user", "x", "colour")
    val base = TestSpark.tempDir()
    // x is numeric and colour is categorical. The ks 3 and 2 are tried, and the groups around 0.5
    // and 10.5 should win with k 2, with rows keyed by id and carrying user.
    KProtoTypesAlgo.run(Seq("x"), Seq("colour"), df, Seq(3, 2), base, "id", "user")
    val clusters = spark.read.parquet(s"$base/temp/KProtoClustering/userClusters")
    assertEquals(Seq("id", "clusterFeatures", "clusterid", "user"), clusters.columns.toSeq)
    val ids = clusters.orderBy("id").select("clusterid", "user").as[(String, String)].collect()
    assertEquals(Seq("a", "b", "c", "d", "e", "f"), ids.map(_._2).toSeq)
    assertEquals(2, ids.map(_._1).distinct.length)
    assertTrue(ids.take(3).map(_._1).distinct.length == 1 && ids.drop(3).map(_._1).distinct.length == 1)
    val centers = spark.read.parquet(s"$base/temp/KProtoClustering/clusterCenters").orderBy("x").select("x", "colour").as[(Double, Double)].collect()
    // Each centre holds its group's mean x, 0.5 or 10.5, and the colour shared within that group,
    // read back as doubles.
    assertEquals(Seq((0.5, 1.0), (10.5, 2.0)), centers.toSeq)
  }

  @Test def silhouetteAgainstCentroids(): Unit = {
    val centers = Map(0 -> MixedVector(Array(0), Array(0.0)), 1 -> MixedVector(Array(0), Array(10.0)))
    val points = spark.sparkContext.parallelize(Seq(0 -> MixedVector(Array(0), Array(1.0)), 1 -> MixedVector(Array(1), Array(10.0))))
    // (9 - 1) / 9 for the first point, (11 - 1) / 11 for the second (one category differs from both centres)
    assertEquals((8.0 / 9 + 10.0 / 11) / 2, SilhouetteDistance.silhouetteScore(points, centers, new HammingAndEuclidean(0.0, true)), 1e-9)
  }
}
