/*
 * Exercises two column-similarity helpers on small frames.
 * SimilarityMeasuresCouture.similarityMatrix returns column pairs with two scores and a
 * similarPairs list. SimilarityMeasureValues.similarityMatrixNew returns matrix entries holding
 * the cosine between columns by index.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SimilarityMeasuresTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def similarityMatrixKeepsPairsAboveBothThresholdsOfEachCall(): Unit = {
    val data = Seq((1, 1, 0), (2, 4, 0), (0, 0, 5), (0, 0, 5)).toDF("x", "y", "z")
    val first = SimilarityMeasuresCouture.similarityMatrix(data, 0.5, 0.5)
    // Only the x–y pair passes both 0.5 thresholds, with scores 0.5 and 0.75. z, nonzero only
    // where x and y are zero, pairs with neither.
    assertEquals(Seq(("x", "y", 0.5, 0.75)), first.as[(String, String, Double, Double, Seq[String])].collect().map(r => (r._1, r._2, r._3, r._4)).toSeq)
    val second = SimilarityMeasuresCouture.similarityMatrix(Seq((1, 1), (2, 2)).toDF("a", "b"), 0.5, 0.5)
    // The second call on new columns returns just their own pair, so nothing from the first call
    // carries over.
    assertEquals(Seq(Seq("a", "b")), second.select("similarPairs").as[Seq[String]].collect().toSeq)
  }

  @Test def similarityMatrixNewGivesColumnCosines(): Unit = {
    val data = Seq((1.0, 2.0, 0.0), (2.0, 4.0, 1.0)).toDF("x", "y", "z")
    val entries = SimilarityMeasureValues.similarityMatrixNew(data).entries.collect()
      .map(e => (e.i, e.j, math.round(e.value * 1000) / 1000.0)).sorted.toSeq
    // Columns x, y and z get indices 0, 1 and 2, and only i<j entries appear. x·y = 2+8 = 10 over
    // √5·√20 = 10 gives 1.0. x·z = 2 over √5 gives 0.894. y·z = 4 over √20 gives 0.894.
    assertEquals(Seq((0L, 1L, 1.0), (0L, 2L, 0.894), (1L, 2L, 0.894)), entries)
  }
}
