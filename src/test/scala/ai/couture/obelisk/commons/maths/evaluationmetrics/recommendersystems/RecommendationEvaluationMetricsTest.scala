package ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems

import ai.couture.TestSpark
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Three users, three items each. Item 1 is relevant to three users, item 2 to two, item 3 to one.
 * A: recommended 1,2,3, relevant 2,1; B: 2,3,1 / 1,3; C: 3,1,2 / 1,2.
 * Rating pairs (9 in all) differ only in A's middle two, errors 1 and -1.
 */
class RecommendationEvaluationMetricsTest {
  import TestSpark.spark.implicits._

  private val users = Seq(
    (Seq(1, 2, 3), Seq(2, 1), Seq(3.0, 2.0, 1.0), Seq(3.0, 1.0, 2.0)),
    (Seq(2, 3, 1), Seq(1, 3), Seq(3.0, 2.0, 1.0), Seq(3.0, 2.0, 1.0)),
    (Seq(3, 1, 2), Seq(1, 2), Seq(1.0, 2.0, 3.0), Seq(1.0, 2.0, 3.0)))

  private def check(expected: Double, actual: Double): Unit = assertEquals(expected, actual, 1e-6)

  // Jaccard of the feature sets: items 1 and 2 share one of three values, item 3 shares none.
  private val features = Seq((1.0, Seq(1.0, 2.0)), (2.0, Seq(2.0, 3.0)), (3.0, Seq(4.0))).toDF("id", "features")

  private val ndcg2 = (1 + 2 * (1 / math.log(3)) / (1 / math.log(2) + 1 / math.log(3))) / 3
  private val ndcg3 = (1 + 2 * (1 / math.log(3) + 1 / math.log(4)) / (1 / math.log(2) + 1 / math.log(3))) / 3

  // Values shared by V1 and V2 (column order of both summaries).
  private def checkCommon(r: Row): Unit = {
    check(2.0 / 9, r.getAs[Double]("meanSquareError"))
    check(math.sqrt(2.0 / 9), r.getAs[Double]("rootMeanSquareError"))
    check(2.0 / 9, r.getAs[Double]("meanAbsoluteError"))
    // MAP: A (1/1 + 2/2) / 2, B and C (1/2 + 2/3) / 2
    check((1 + 2 * 7.0 / 12) / 3, r.getAs[Double]("meanAveragePrecision"))
    // ranks of the pairs (ties averaged): 45 / 54
    check(45.0 / 54, r.getAs[Double]("spearmanCorrelation"))
    // first relevant item at rank 2, 3, 2
    check((0.5 + 1.0 / 3 + 0.5) / 3, r.getAs[Double]("meanReciprocalRank"))
    // pUser 1, 1/2, 0 by position; pGlobal 1/2, 0, -1/2 for items 1, 2, 3; relevant gains: A 1/2 + 1/2, B 1 + 0, C 0
    check(2.0 / 3, r.getAs[Double]("serendipity"))
  }

  @Test def evalMetricsV1(): Unit = {
    val data = users.map { case (a, b, c, d) => (a.map(_.toDouble), b.map(_.toDouble), c, d) }
      .toDF("recommendeditems", "relevantitems", "recommendeditemratings", "relevantitemratings")
    val r = new RecommendationEvalMetrics().setItemFeatureData(features)
      .evalMetrics(data, Array(1, 2), 3).head
    checkCommon(r)
    assertArrayEquals(Array(1.0 / 3, 2.0 / 3), r.getAs[Seq[Double]]("precisionAtDifferentK").toArray, 1e-6)
    assertArrayEquals(Array(1.0 / 6, 2.0 / 3), r.getAs[Seq[Double]]("recallAtDifferentK").toArray, 1e-6)
    assertArrayEquals(Array(1.0 / 3, ndcg2), r.getAs[Seq[Double]]("ndcgAtDifferentK").toArray, 1e-6)
    // all 3 distinct relevant items are recommended
    check(1.0, r.getAs[Double]("coverage"))
    check(1.0, r.getAs[Double]("personalisation"))
    // pairs (1,2), (1,3), (2,3): (1/3 + 0 + 0) / 3 for every user
    check(1.0 / 9, r.getAs[Double]("intraListSimilarity"))
    // 0-based index / 3, summed, / 3: A 1/9, B 1/3, C 1/3
    check(7.0 / 27, r.getAs[Double]("meanPercentileRank"))
  }

  @Test def evalMetricsV2(): Unit = {
    val data = users.map { case (a, b, c, d) => (a.map(_.toString), b.map(_.toString), c, d) }
      .toDF("rec", "rel", "recR", "relR")
    val r = new RecommendationEvaluationMetricsV2().setRecommendationData(data)
      .setRecommendedItemsColumnName("rec").setRelevantItemsColumnName("rel")
      .setRecommendedRatingsColumnName("recR").setRelevantRatingsColumnName("relR").setItemFeatureData(features)
      .evalMetrics(Array(2, 3)).head
    checkCommon(r)
    assertArrayEquals(Array(2.0 / 3, 2.0 / 3), r.getAs[Seq[Double]]("precisionAtDifferentK").toArray, 1e-6)
    assertArrayEquals(Array(2.0 / 3, 1.0), r.getAs[Seq[Double]]("recallAtDifferentK").toArray, 1e-6)
    assertArrayEquals(Array(ndcg2, ndcg3), r.getAs[Seq[Double]]("ndcgAtDifferentK").toArray, 1e-6)
    check(1.0, r.getAs[Double]("coverage"))
    // every pair of users has the same item set
    check(0.0, r.getAs[Double]("personalisation"))
    // numeric string ids, same pairs as V1
    check(1.0 / 9, r.getAs[Double]("intraListSimilarity"))
    // 1-based rank / 3, summed, / 3: A 1/3, B 5/9, C 5/9
    check(13.0 / 27, r.getAs[Double]("meanPercentileRank"))
  }

  // Three users, two items, same list: every pair of users correlates fully.
  @Test def personalisationOfIdenticalListsV1(): Unit =
    check(0.0, new RecommendationEvalMetrics().personalization(Seq.fill(3)(Seq(1.0, 2.0)).toDF("recommendeditems")))

  // Item 3 is relevant to no one. Popularity 1, 2: pGlobal 0, -1; pUser 1, 0; gains A 1, B 2.
  @Test def serendipityWithItemRelevantToNoOne(): Unit = {
    val rows = Seq((Seq(1, 3), Seq(1)), (Seq(2, 3), Seq(2, 1)))
    val v1 = rows.map { case (a, b) => (a.map(_.toDouble), b.map(_.toDouble)) }.toDF("recommendeditems", "relevantitems")
    check(1.5, new RecommendationEvalMetrics().serendipity(v1, 2))
    val v2 = rows.map { case (a, b) => (a.map(_.toString), b.map(_.toString)) }.toDF("rec", "rel")
    check(1.5, new RecommendationEvaluationMetricsV2().setRecommendationData(v2)
      .setRecommendedItemsColumnName("rec").setRelevantItemsColumnName("rel").serendipity(2))
  }
}
