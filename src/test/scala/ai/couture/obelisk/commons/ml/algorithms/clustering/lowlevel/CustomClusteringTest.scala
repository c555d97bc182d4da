/*
 * Checks CustomClustering.customClustering for the k-means, random and heuristic types, and that
 * an unknown type is rejected. Cluster ids come back as strings of the form s1#cluster#, with the
 * scenario name given as an argument. k-means also writes a summary with one row per tried k under
 * the base path's global/s1 folder.
 */
package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.TestSpark
import org.apache.spark.ml.linalg.Vectors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CustomClusteringTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def kMeansPutsEachGroupInItsOwnCluster(): Unit = {
    val data = Seq(("u1", Vectors.dense(0, 0)), ("u2", Vectors.dense(0, 1)), ("u3", Vectors.dense(10, 10)), ("u4", Vectors.dense(10, 11)))
      .toDF("userid", "features")
    val base = TestSpark.tempDir() + "/"
    // k-means reads the vector frame. The user-feature frame and the trailing column-name array
    // stay null, and 2 and 3 are the ks it tries.
    val out = CustomClustering.customClustering(data, null, 2, "k-means", 10, base, Array(2, 3), 1, 1e-4, 2, "s1", null)
    val clusters = out.orderBy("userid").as[(String, String)].collect().map(_._2)
    // Cluster indices can only run from 0 to 2, because k is at most 3.
    assertTrue(clusters.forall(c => c.matches("s1#[0-2]#")), clusters.mkString(","))
    assertEquals(clusters(0), clusters(1))
    assertEquals(clusters(2), clusters(3))
    assertNotEquals(clusters(0), clusters(2))
    val summary = spark.read.parquet(s"${base}global/s1/summary").orderBy("k").as[(Int, Double)].collect()
    assertEquals(Seq(2, 3), summary.map(_._1).toSeq)
    // The summary row for k = 2 holds 1.0 in its second column for these two well-separated pairs.
    assertEquals(1.0, summary(0)._2, 1e-9)
  }

  @Test def randomAndHeuristicClustersAndUnknownType(): Unit = {
    val data = Seq(("u1", Vectors.dense(0, 0)), ("u2", Vectors.dense(1, 1))).toDF("userid", "features")
    // Random assignment needs only the frame and a cluster count of 3. Each user lands in one of
    // s1#0#, s1#1# or s1#2#.
    val random = CustomClustering.customClustering(data, null, 3, "random", 0, null, null, 1, 0, 0, "s1", null)
    assertEquals(Seq("userid", "clusterid"), random.columns.toSeq)
    assertTrue(random.as[(String, String)].collect().forall(r => Set("s1#0#", "s1#1#", "s1#2#").contains(r._2)))

    val userFeatures = Seq(("u1", 0.9, 0.1), ("u2", 0.2, 0.7)).toDF("userid", "f1", "f2")
    // Heuristic mode reads the user-feature frame and names each user's cluster after the listed
    // column with the larger value: u1 has f1 0.9, and u2 has f2 0.7.
    val heuristic = CustomClustering.customClustering(null, userFeatures, 0, "heuristic", 0, null, null, 1, 0, 0, "s1", Array("f1", "f2"))
    assertEquals(Seq(("u1", "s1#f1#"), ("u2", "s1#f2#")), heuristic.orderBy("userid").as[(String, String)].collect().toSeq)

    // Any type name outside the handled ones throws IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => CustomClustering.customClustering(data, null, 2, "dbscan", 0, null, null, 1, 0, 0, "s1", null))
  }
}
