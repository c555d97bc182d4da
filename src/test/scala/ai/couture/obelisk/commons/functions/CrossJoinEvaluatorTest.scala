/*
 * Checks CrossJoinEvaluator's topN and topN2 on small float-array tables. It covers Euclidean and
 * custom distances in ASC order, dotcosine and dot scores, the brick and bucket limits on which
 * rows meet, a second table of other ids, and the rejection of other column types. rows sorts by
 * id and then neighbour and reads both id columns as longs, so Int ids come back as Long.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import ai.couture.obelisk.commons.maths.OrderingStyle
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CrossJoinEvaluatorTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private def rows(df: DataFrame) =
    df.orderBy("id", "simid").collect().map(r => (r.getLong(0), r.getLong(1), r.getFloat(2))).toSeq

  private def evaluator() = new CrossJoinEvaluator[Array[Float]]().setIDColumn("id").setFeaturesColumn("features")

  @Test def topNNearestWithinBricksEuclideanAndTopN2(): Unit = {
    val items = Seq((1L, "b1", Array(0f, 0f)), (2L, "b1", Array(3f, 4f)), (3L, "b1", Array(0f, 1f)), (4L, "b2", Array(0f, 2f)))
      .toDF("id", "brick", "features")
    val knn = evaluator().setBrickColumn("brick").setOrder(OrderingStyle.ASC)
    // In b1, 1 to 3 is 1 and 1 to 2 is 5, while 2 to 3 is sqrt(9 + 9). id 4 is alone in b2 and
    // gets no row.
    assertEquals(Seq((1L, 3L, 1f), (2L, 3L, math.sqrt(18).toFloat), (3L, 1L, 1f)), rows(knn.topN(1, items)))
    val manhattan = (x: Array[Float], y: Array[Float]) => x.zip(y).map { case (a, b) => math.abs(a - b) }.sum
    // The Manhattan distance from (3,4) to (0,1) is 3 + 3 = 6.
    assertEquals(Seq((1L, 3L, 1f), (2L, 3L, 6f), (3L, 1L, 1f)), rows(knn.topN2(1, items, manhattan)))
  }

  @Test def topNDotCosineAgainstAnotherTableWithoutBricks(): Unit = {
    val items = Seq((1, Array(3f, 4f)), (2, Array(4f, 3f))).toDF("id", "features")
    val users = Seq((10, Array(1f, 0f)), (11, Array(0f, 1f))).toDF("id", "features")
    val out = evaluator().setDistanceFunction("dotcosine").topN(1, items, users)
    // (3,4) scores 0.6 against (1,0) and 0.8 against (0,1), and (4,3) scores the reverse.
    assertEquals(Seq((1L, 11L, 0.8f), (2L, 10L, 0.8f)), rows(out))
  }

  // Cosine compares only rows of one brick and, with a bucket range, of near buckets.
  @Test def topNDotCosineWithinBricksAndBuckets(): Unit = {
    val items = Seq((1L, "b1", 0L, Array(1f, 0f)), (2L, "b1", 0L, Array(3f, 1f)), (3L, "b2", 0L, Array(1f, -0.1f)),
      (4L, "b1", 9L, Array(1f, 0.1f))).toDF("id", "brick", "day", "features")
    def pairs(e: CrossJoinEvaluator[Array[Float]]) = rows(e.setDistanceFunction("dotcosine").topN(1, items)).map(r => (r._1, r._2))
    // Within b1, 1 to 4 scores about 0.995, above 1 to 2 at about 0.949; 2 to 4 scores about
    // 0.975. Item 3 is alone in b2.
    assertEquals(Seq((1L, 4L), (2L, 4L), (4L, 1L)), pairs(evaluator().setBrickColumn("brick")))
    // With a range of 1, day 9 is too far from day 0, so item 4 meets no one.
    assertEquals(Seq((1L, 2L), (2L, 1L)), pairs(evaluator().setBrickColumn("brick").setBucketConsideration("day", 1)))
    // Without bricks, 1 to 3 scores about 0.995 and 2 to 1 about 0.949, above 2 to 3 at about
    // 0.912; item 4 is still alone.
    assertEquals(Seq((1L, 3L), (2L, 1L), (3L, 1L)), pairs(evaluator().setBucketConsideration("day", 1)))
  }

  @Test def topNAgainstAnotherTableScoresEqualIDs(): Unit = {
    val items = Seq((1, Array(1f, 0f)), (2, Array(0f, 1f))).toDF("id", "features")
    val users = Seq((1, Array(2f, 0f)), (2, Array(1f, 1f))).toDF("id", "features")
    val out = evaluator().setDistanceFunction("dotcosine").topN(1, items, users)
    // The same id across the two tables is still scored: item 1 gets 1, and (0,1) against (1,1)
    // gets sqrt(0.5).
    assertEquals(Seq((1L, 1L, 1f), (2L, 2L, math.sqrt(0.5).toFloat)), rows(out))
  }

  @Test def topNBlasDotWithinBucketRange(): Unit = {
    val items = Seq((1L, 0L, Array(1f, 0f)), (2L, 1L, Array(2f, 0f)), (3L, 5L, Array(3f, 0f))).toDF("id", "day", "features")
    val out = evaluator().setDistanceFunction("dot").setBucketConsideration("day", 1).topN(2, items)
    // Item 3 on day 5 is out of range, so even with topN 2 each item finds only its one neighbour,
    // at 1·2 = 2.
    assertEquals(Seq((1L, 2L, 2f), (2L, 1L, 2f)), rows(out))
  }

  @Test def topNRejectsOtherColumnTypes(): Unit = {
    val doubles = Seq((1L, Array(1.0, 0.0))).toDF("id", "features")
    val e = assertThrows(classOf[IllegalArgumentException], () => evaluator().topN(1, doubles))
    // An array of doubles fails on the features column, and string ids fail on the ID column.
    assertTrue(e.getMessage.contains("CTR105: Column (features)"))
    val stringIDs = Seq(("a", Array(1f))).toDF("id", "features")
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => evaluator().topN(1, stringIDs)).getMessage.contains("CTR105: Column (ID)"))
  }
}
