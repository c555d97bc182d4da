/*
 * Covers SimilarityScores. The ordinal and categorical UDFs take two string arrays plus a weight
 * array per row, and scoreCosine works on plain int arrays. The price and colour scorers are
 * curried, so each takes a DataFrame and returns it with one named score column added.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class SimilarityScoresTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def ordinalCategoricalAndCosineScores(): Unit = {
    val row = Seq((Seq("2", "0"), Seq("3", "5"), Seq("red", "", "m"), Seq("red", "", "l"))).toDF("o1", "o2", "c1", "c2")
      .select(SimilarityScores.scoreOrdinalUDF(col("o1"), col("o2"), typedLit(Seq(1.0, 1.0))),
        SimilarityScores.scoreCategoricalUDF(col("c1"), col("c2"), typedLit(Seq(2.0, 1.0, 1.0)))).head()
    // The ordinal score of these two weighted arrays is expected to be 1 − √0.75 ≈ 0.134.
    assertEquals(1 - math.sqrt(0.75), row.getDouble(0), 1e-9)
    assertEquals(0.5, row.getDouble(1), 1e-9)
    // (3,4)·(4,3) = 24 and both norms are 5, so the cosine is 24/25 = 0.96.
    assertEquals(0.96, SimilarityScores.scoreCosine(mutable.WrappedArray.make[Int](Array(3, 4)), mutable.WrappedArray.make[Int](Array(4, 3))), 1e-9)
  }

  @Test def priceAndColourOrdinalScores(): Unit = {
    val df = Seq((Some(100.0), Some(150.0), Seq(0.0, 0.0, 0.0), Seq(100.0, 0.0, 0.0)), (None, Some(1.0), null, Seq(1.0, 1.0, 1.0)))
      .toDF("p1", "p2", "c1", "c2")
    // The price scorer runs first and its output feeds the colour scorer, so both columns sit on
    // one frame.
    val out = SimilarityScores.getScoreOrdinalColor(col("c1"), col("c2"), "colour")(
      SimilarityScores.getScoreOrdinalPrice(col("p1"), col("p2"), 200, "price")(df))
    // Prices 100 and 150 with range 200 give 0.75, matching 1 − 50/200. The second row has no
    // first price and a null colour array, and scores 0.5 on both.
    assertEquals(Seq((0.75, 0.58), (0.5, 0.5)), out.select("price", "colour").as[(Double, Double)].collect().toSeq)
  }

  private def typedLit(v: Seq[Double]) = org.apache.spark.sql.functions.typedLit(v)
}
