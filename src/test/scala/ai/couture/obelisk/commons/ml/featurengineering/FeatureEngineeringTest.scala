package ai.couture.obelisk.commons.ml.featurengineering

import ai.couture.TestSpark
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FeatureEngineeringTest {
  import TestSpark.spark.implicits._

  // Group A varies only in f1, group B only in f0; group C has no training rows.
  @Test def discardRedundantFeaturesKeepsVaryingOnes(): Unit = {
    val train = Seq(("A", Seq(1.0, 5.0)), ("A", Seq(1.0, 7.0)), ("B", Seq(1.0, 2.0)), ("B", Seq(3.0, 2.0))).toDF("g", "f")
    val test = Seq(("A", Seq(2.0, 9.0)), ("C", Seq(1.0, 1.0))).toDF("g", "f")
    val (tr, te) = new DiscardRedundantFeatures(0.1, "valid", "g").getValidFeatureVectorPerGroup(train, test, "f")
    assertEquals(Set(("A", Seq(5.0)), ("A", Seq(7.0)), ("B", Seq(1.0)), ("B", Seq(3.0))), tr.as[(String, Seq[Double])].collect().toSet)
    assertEquals(Set(("A", Seq(9.0)), ("C", Seq())), te.as[(String, Seq[Double])].collect().toSet)
  }

  // Group keys (1, 12) and (11, 2) must not merge: the first varies in f0, the second in f1.
  @Test def discardRedundantFeaturesKeepsMultiColumnGroupsApart(): Unit = {
    val train = Seq((1, 12, Seq(1.0, 5.0)), (1, 12, Seq(3.0, 5.0)), (11, 2, Seq(1.0, 5.0)), (11, 2, Seq(1.0, 7.0))).toDF("a", "b", "f")
    val (tr, _) = new DiscardRedundantFeatures(0.1, "valid", "a", "b").getValidFeatureVectorPerGroup(train, train, "f")
    assertEquals(Set((1, 12, Seq(1.0)), (1, 12, Seq(3.0)), (11, 2, Seq(5.0)), (11, 2, Seq(7.0))), tr.as[(Int, Int, Seq[Double])].collect().toSet)
  }

  @Test def minMaxScalerFitsOnBothSets(): Unit = {
    val train = Seq(0.0, 10.0).map(x => Tuple1(Vectors.dense(x))).toDF("f")
    val test = Seq(5.0, 20.0).map(x => Tuple1(Vectors.dense(x))).toDF("f")
    val (tr, te) = new FeatureScaling("f", "scaled").standardScaler(train, test)
    assertEquals(Seq(0.0, 0.5), tr.select("scaled").collect().map(_.getAs[Vector](0)(0)).toSeq)
    assertEquals(Seq(0.25, 1.0), te.select("scaled").collect().map(_.getAs[Vector](0)(0)).toSeq)
  }

  /**
   * Training up to 2024-01-31, hold-out after it.
   * u1: 2024-01-01 20 (2 items), 2024-01-05 30 + 10 (3 items), 2024-01-11 50 (1 item); hold-out 100;
   * 500 after the observation end date (dropped).
   * u2: an order before the start date (dropped), 100 on 01-10, 60 on 01-20, a return of 60 on 01-25; hold-out 10.
   * u3: one training order only, so it has no row.
   */
  @Test def rfmPerUser(): Unit = {
    val orders = Seq(("u1", "2024-01-01", 10.0, 2), ("u1", "2024-01-05", 30.0, 1), ("u1", "2024-01-05", 5.0, 2),
      ("u1", "2024-01-11", 50.0, 1), ("u1", "2024-02-10", 25.0, 4), ("u1", "2024-03-05", 500.0, 1),
      ("u2", "2023-12-01", 999.0, 1), ("u2", "2024-01-10", 100.0, 1), ("u2", "2024-01-20", 60.0, 1),
      ("u2", "2024-01-25", 60.0, -1), ("u2", "2024-02-01", 10.0, 1),
      ("u3", "2024-01-15", 10.0, 1), ("u3", "2024-02-02", 10.0, 1)).toDF("user", "date", "price", "qty")
    val rfm = new GetUserOrdersRFM().setUserOrderData(orders).setUserIDColumn("user").setOrderDataColumn("date")
      .setUnitPriceColumn("price").setQuantityColumn("qty").setDateFormat("yyyy-MM-dd")
      .setObservationStartDate("2024-01-01").setHoldOutEndDate("2024-01-31").setObservationEndDate("2024-02-29")
      .getRFM().orderBy("user").collect()
    assertEquals(Seq("u1", "u2"), rfm.map(_.getAs[String]("user")).toSeq)
    val u1 = rfm(0)
    assertEquals(10, u1.getAs[Int]("recency"))
    assertEquals(110.0, u1.getAs[Double]("monetary_dnn"))
    // non-first order days: (40 + 50) / 2
    assertEquals(45.0, u1.getAs[Double]("monetary_btyd"))
    assertEquals(3L, u1.getAs[Long]("frequency_dnn"))
    assertEquals(2L, u1.getAs[Long]("frequency_btyd"))
    assertEquals(2L, u1.getAs[Long]("frequency_btyd_clipped"))
    // first order 2024-01-01 to the end of training 2024-01-31
    assertEquals(30, u1.getAs[Int]("T"))
    assertEquals(3L, u1.getAs[Long]("cnt_orders"))
    assertEquals(3.33, u1.getAs[Double]("time_between"))
    assertEquals(36.67, u1.getAs[Double]("avg_basket_value"))
    assertEquals(2.0, u1.getAs[Double]("avg_basket_size"))
    assertEquals(0, u1.getAs[Int]("has_returned"))
    assertEquals(100.0, u1.getAs[Double]("target_monetary_clipped"))
    assertEquals(210.0, u1.getAs[Double]("target_monetary"))
    val u2 = rfm(1)
    assertEquals(1L, u2.getAs[Long]("cnt_returns"))
    assertEquals(1, u2.getAs[Int]("has_returned"))
    assertEquals(100.0, u2.getAs[Double]("monetary_dnn"))
  }
}
