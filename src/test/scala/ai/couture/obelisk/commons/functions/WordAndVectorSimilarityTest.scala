/*
 * Tests the two getSimilarItems helpers. WordSimilarity links items through shared word rows, and
 * VectorSimilarity links items of the same group through the cosine of their vectors.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WordAndVectorSimilarityTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * Sorts by every column so the collected rows compare in a fixed order. The third value stays
   * untyped because it is a count in one test and a cosine in the other.
   */
  private def rows(df: DataFrame) = df.orderBy(df.columns.map(df(_)): _*).collect().map(r => (r.getInt(0), r.getInt(1), r.get(2))).toSeq

  @Test def wordSimilarityKeepsTheItemsSharingMostWords(): Unit = {
    val data = Seq((1, 10), (1, 11), (2, 10), (2, 11), (3, 10), (4, 12)).toDF("item", "word")
    val out = new WordSimilarity().setItemColumn("item").setWordColumn("word").getSimilarItems(data, 4, 1)
    // Items 1 and 2 share two words. Item 3 shares one with each, but 1 and 2 keep only each
    // other, their best match. Item 4 shares nothing.
    assertEquals(Seq((1, 2, 2), (2, 1, 2), (3, 1, 1), (3, 2, 1)), rows(out))
  }

  @Test def vectorSimilarityScoresByCosineWithinGroups(): Unit = {
    val data = Seq((1, 1, Seq(1.0, 0.0)), (2, 1, Seq(1.0, 1.0)), (3, 1, Seq(0.0, 1.0)), (4, 2, Seq(1.0, 0.0)))
      .toDF("item", "group", "vector")
    val out = new VectorSimilarity().setItemColumn("item").setVectorColumn("vector").setSimilarGroupLevelColumn("group")
      .getSimilarItems(data, 4, 1)
    val c = math.round(1e6 / math.sqrt(2)) / 1e6
    // Within group 1, (1,0)·(1,1) and (1,1)·(0,1) each give 1/√2 ≈ 0.707107. (1,0) and (0,1) score
    // 0 and are absent, and item 4 is alone in group 2.
    assertEquals(Seq((1, 2, c), (2, 1, c), (2, 3, c), (3, 2, c)),
      rows(out).map { case (i, s, v) => (i, s, math.round(v.asInstanceOf[Double] * 1e6) / 1e6) })
  }
}
