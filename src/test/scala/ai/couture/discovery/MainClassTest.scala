/*
 * Each test writes interactions, and product info where the task needs it, under its own directory
 * of a temporary base. It then runs MainClass.main with the JSON a caller passes and reads back
 * the parquet the task leaves under out. Expected values are worked by hand from the rows written,
 * so a change to a task's formula shows up as a numeric mismatch. byUser turns an output into a
 * user_id to value map, and the affinity tests share one fixed input set.
 */
package ai.couture.discovery

import java.sql.Timestamp
import java.time.LocalDateTime

import ai.couture.TestSpark
import org.apache.spark.sql.functions.{col, collect_list, struct, to_date}
import org.apache.spark.sql.{DataFrame, Row}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Each user-feature task run through MainClass.main with its JSON argument, on data written here. */
class MainClassTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * JUnit creates a test instance per method by default, and each test also uses its own
   * subdirectory, so no output lands on another test's files.
   */
  private val base = TestSpark.tempDir()

  /** Writes the interactions parquet: (user, product, sku, type, count, booked_rev, timestamp). */
  private def interactions(dir: String, rows: (String, String, String, String, Int, Double, String)*): Unit =
    // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form; the date column is taken from that
    // timestamp.
    rows.map(r => (r._1, r._2, r._3, r._4, r._5, r._6, Timestamp.valueOf(r._7))).toDF(
      "user_id", "product_id", "product_sku_id", "interaction_type", "interaction_count", "booked_rev", "timestamp")
      .withColumn("date", to_date(col("timestamp")))
      .write.parquet(s"$base/$dir/interactions")

  private def productInfo(dir: String): Unit =
    // p1 costs 100 with brand A and p2 costs 300 with brand B; they share l2code L2a but differ in
    // l1code and brick, which the category and brand tests count on.
    Seq(("p1", 100.0, "A", "L1a", "L2a", "B1"), ("p2", 300.0, "B", "L1b", "L2a", "B2"))
      .toDF("itemid", "mrp", "brandname", "l1code", "l2code", "brickname")
      .write.parquet(s"$base/$dir/product_info")

  /** Runs the task as its users do and reads back its output, written under `dir`/out by its default name. */
  private def run(method: String, dir: String, inputs: Map[String, String], output: String,
                  args: Map[String, String] = Map.empty): DataFrame = {
    // Argument values are strings, as with "top_n" -> "1"; the output dictionary is left empty.
    val json = Serialization.write(Map(
      "method_id" -> method,
      "method_args_dict" -> args,
      "input_base_dir_path" -> s"$base/$dir",
      "output_base_dir_path" -> s"$base/$dir/out",
      "input_filenames_dict" -> inputs,
      "output_filenames_dict" -> Map.empty[String, String]))(DefaultFormats)
    MainClass.main(Array(json))
    spark.read.parquet(s"$base/$dir/out/$output")
  }

  private def byUser(df: DataFrame, column: String): Map[String, Any] =
    // getAs[Any] keeps a missing value as null in the map; a repeated user_id keeps only its last
    // row.
    df.collect().map(r => r.getAs[String]("user_id") -> r.getAs[Any](column)).toMap

  private val onInteractions = Map("interactions" -> "interactions")
  private val withProducts = onInteractions + ("product_info" -> "product_info")

  @Test def lifeTimeOrderValueSubtractsReturns(): Unit = {
    interactions("ltov",
      ("u1", "p1", "s1", "new_purchase", 1, 500.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "return", 1, 200.0, "2024-03-05 10:00:00"),
      ("u1", "p2", "s2", "product_views", 1, 900.0, "2024-03-05 10:00:00"))
    // 500 bought less 200 returned gives 300; the product_views row's 900 is not counted.
    assertEquals(Map("u1" -> 300.0), byUser(run("LifeTimeOrderValue", "ltov", onInteractions, "LTOV"), "lifetime_order_value"))
  }

  @Test def totalNoOfReturnsCountsReturnRows(): Unit = {
    interactions("tnor",
      ("u1", "p1", "s1", "return", 1, 10.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "return", 1, 10.0, "2024-03-02 10:00:00"),
      ("u2", "p2", "s2", "new_purchase", 1, 10.0, "2024-03-02 10:00:00"))
    // u2 has no return and gets no row at all; the count comes back as a Long.
    assertEquals(Map("u1" -> 2L), byUser(run("TotalNoOfReturns", "tnor", onInteractions, "TNOR"), "total_no_of_returns"))
  }

  @Test def averageBagValueAveragesBagsByTimestamp(): Unit = {
    interactions("abv",
      ("u1", "p1", "s1", "new_purchase", 1, 0.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "new_purchase", 1, 0.0, "2024-03-02 10:00:00"),
      ("u1", "p1", "s1", "new_purchase", 1, 0.0, "2024-03-03 10:00:00"),
      ("u1", "p2", "s2", "new_purchase", 1, 0.0, "2024-03-03 10:00:00"))
    productInfo("abv")
    // The bags are grouped by timestamp: 03-01 holds p1 at 100, 03-02 holds p2 at 300, and 03-03
    // holds both at 400. booked_rev is 0 throughout, so the values come from mrp.
    val avg = byUser(run("AverageBagValue", "abv", withProducts, "ABV"), "avg_bag_value")("u1").asInstanceOf[Double]
    assertEquals((100.0 + 300.0 + 400.0) / 3, avg, 1e-9)
  }

  @Test def totalValueOfReturnSumsReturnedPurchases(): Unit = {
    interactions("tvor",
      ("u1", "p1", "s1", "new_purchase", 1, 500.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "new_purchase", 1, 250.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "return", 1, 250.0, "2024-03-04 10:00:00"),
      ("u2", "p1", "s1", "new_purchase", 1, 500.0, "2024-03-01 10:00:00"))
    // Only u1's return of p2 counts (250); u2 returned nothing and gets no row.
    assertEquals(Map("u1" -> 250.0), byUser(run("TotalValueOfReturn", "tvor", onInteractions, "TVOR"), "total_value_of_return"))
  }

  @Test def averagePercentageDiscountIsPercentOffMrp(): Unit = {
    interactions("apd",
      ("u1", "p1", "s1", "new_purchase", 1, 75.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "new_purchase", 1, 300.0, "2024-03-01 10:00:00"))
    productInfo("apd")
    // p1 paid 75 of an mrp of 100, a 25% discount, and p2 paid its full 300, a 0% discount, so the
    // mean is 12.5.
    assertEquals(Map("u1" -> 12.5), byUser(run("AveragePercentageDiscount", "apd", withProducts, "APD"), "avg_discount"))
  }

  @Test def averageCartToCheckoutTimeInHoursAndDays(): Unit = {
    interactions("actct",
      ("u1", "p1", "s1", "add_to_cart", 1, 0.0, "2024-03-01 08:30:00"),
      ("u1", "p1", "s1", "new_purchase", 1, 100.0, "2024-03-01 10:00:00"))
    val out = run("AverageCartToCheckoutTime", "actct", onInteractions, "ACTCT").collect().head
    // 08:30 to 10:00 is 1.5 hours.
    assertEquals(1.5, out.getAs[Double]("avg_cart_to_checkout_hours"), 1e-9)
    // 1.5 / 24 = 0.0625, which the task reports as 0.06.
    assertEquals(0.06, out.getAs[Double]("avg_cart_to_checkout_days"), 1e-9)
  }

  @Test def totalNoOfCategoriesCountsDistinctCodes(): Unit = {
    interactions("tnoc",
      ("u1", "p1", "s1", "product_views", 1, 0.0, "2024-03-01 10:00:00"),
      ("u1", "p2", "s2", "product_views", 2, 0.0, "2024-03-01 10:00:00"),
      ("u2", "p2", "s2", "product_views", 0, 0.0, "2024-03-01 10:00:00"))
    productInfo("tnoc")
    val rows = run("TotalNoOfCategories", "tnoc", withProducts, "TNOC").collect()
    // u2's only row has interaction_count 0, so u2 gets no row.
    assertEquals(1, rows.length)
    // u1 touched p1 and p2, giving L1a and L1b (2), L2a (1) and bricks B1 and B2 (2).
    assertEquals(Seq(2, 1, 2), Seq("num_l1codes_purchased", "num_l2codes_purchased", "num_bricks_purchased").map(rows.head.getAs[Int]))
  }

  @Test def averageIntervalOrdersBetweenDistinctOrders(): Unit = {
    interactions("aio",
      ("u1", "p1", "s1", "orders", 1, 0.0, "2024-03-01 00:00:00"),
      ("u1", "p2", "s2", "orders", 1, 0.0, "2024-03-01 00:00:00"),
      ("u1", "p2", "s2", "orders", 1, 0.0, "2024-03-02 12:00:00"),
      ("u2", "p2", "s2", "orders", 1, 0.0, "2024-03-02 12:00:00"))
    // u1's two rows at 03-01 00:00 form one order, and the next order comes 1.5 days later. u2 has
    // a single order and gets no row.
    assertEquals(Map("u1" -> 1.5), byUser(run("AverageIntervalOrders", "aio", onInteractions, "AIO"), "avg_order_interval_days"))
  }

  @Test def orderFrequencyPerWeekUsesTheYearOfTheIsoWeek(): Unit = {
    // 2024-12-30 and 2024-12-31 are in ISO week 1 of 2025, 2024-01-02 in week 1 of 2024.
    interactions("ofpw",
      ("u1", "p1", "s1", "orders", 1, 0.0, "2024-01-02 10:00:00"),
      ("u1", "p1", "s1", "orders", 1, 0.0, "2024-12-30 10:00:00"),
      ("u1", "p2", "s2", "orders", 1, 0.0, "2024-12-31 10:00:00"))
    val out = run("OrderFrequencyPerWeek", "ofpw", onInteractions, "OFPW").collect().head
    // The weeks are 2024-W01 and 2025-W01, so 2. Pairing the ISO week with the calendar year would
    // merge 2024-12-30 into 2024's week 1 and give 1.
    assertEquals(2L, out.getAs[Long]("active_weeks"))
    // 3 orders over 2 active weeks.
    assertEquals(1.5, out.getAs[Double]("avg_orders_per_week"), 1e-9)
  }

  private def affinityInput(dir: String): Unit = {
    // All five rows share one timestamp, the current time to the second.
    val today = Timestamp.valueOf(LocalDateTime.now().withNano(0)).toString
    interactions(dir,
      ("u1", "p1", "s1", "add_to_cart", 3, 0.0, today),
      ("u1", "p2", "s2", "product_views", 2, 0.0, today),
      ("u2", "p2", "s2", "orders", 1, 0.0, today),
      ("u3", "p1", "s1", "product_clicks", 1, 0.0, today),
      ("u3", "p2", "s2", "wishlist", 1, 0.0, today))
    productInfo(dir)
  }

  @Test def attributeAffinityWeighsInteractionsPerBrand(): Unit = {
    affinityInput("aff")
    val out = run("AttributeAffinity", "aff", withProducts, "Attribute_affinity_brandname", Map("attribute_col_name" -> "brandname"))
    val u1 = out.filter(col("user_id") === "u1").collect().head
      .getAs[Seq[Row]]("attribute_affinity_brandname").map(r => r.getString(0) -> r.getDouble(1)).toMap
    // u1's three add_to_cart rows on a brand A product score 24, and its two product_views rows on
    // a brand B product score -2.
    assertEquals(Map("A" -> 24.0, "B" -> -2.0), u1)
  }

  @Test def attributeRecommendationReadsAffinityOutput(): Unit = {
    affinityInput("rec")
    // No attribute_col_name is passed, yet the output is read as Attribute_affinity_brandname.
    run("AttributeAffinity", "rec", withProducts, "Attribute_affinity_brandname")
    // top_n 1 with three scored users gives exactly one row per user.
    val recs = run("AttributeRecommendation", "rec", Map("scored_interactions" -> "out/Attribute_affinity_brandname"), "brandname_recommendations", Map("top_n" -> "1"))
      .collect()
    assertEquals(Set("u1", "u2", "u3"), recs.map(_.getAs[String]("user_id")).toSet)
    assertEquals(3, recs.length)
    assertTrue(recs.forall(r => Set("A", "B").contains(r.getAs[String]("brandname"))))
  }

  /**
   * 1200 users alternate between A and B with scores from 1 to 7; the test checks that every one
   * of them comes out with a recommendation.
   */
  @Test def attributeRecommendationTrainsOnEveryAffinityRow(): Unit = {
    (1 to 1200).map(i => (s"u$i", if (i % 2 == 0) "A" else "B", i % 7 + 1.0)).toDF("user_id", "attribute", "affinity_score")
      .groupBy("user_id").agg(collect_list(struct("attribute", "affinity_score")).as("attribute_affinity_brandname"))
      .write.parquet(s"$base/recall/features/aff")
    val recs = run("AttributeRecommendation", "recall", Map("scored_interactions" -> "features/aff"), "brandname_recommendations", Map("top_n" -> "1"))
    assertEquals(1200L, recs.select("user_id").distinct().count())
  }

  @Test def unionAllFeaturesOuterJoinsEveryFile(): Unit = {
    Seq(("u1", 1.0), ("u2", 2.0)).toDF("user_id", "a").write.parquet(s"$base/union/features/a")
    Seq(("u1", 10L), ("u3", 30L)).toDF("user_id", "b").write.parquet(s"$base/union/features/b")
    // user_features_files names a directory; each subdirectory, here a and b, is one feature
    // table.
    val out = run("UnionAllFeatures", "union", Map("user_features_files" -> "features"), "unioned_features")
    // The join is outer, so u3 has no a and u2 has no b, and both read back as null.
    assertEquals(Map("u1" -> 1.0, "u2" -> 2.0, "u3" -> null), byUser(out, "a"))
    assertEquals(Map("u1" -> 10L, "u2" -> null, "u3" -> 30L), byUser(out, "b"))
  }

  @Test def unknownMethodIdRunsNothing(): Unit = {
    interactions("none", ("u1", "p1", "s1", "orders", 1, 0.0, "2024-03-01 10:00:00"))
    // "lifetimeordervalue" differs in case from "LifeTimeOrderValue", and output_filenames_dict is
    // left out.
    val json = s"""{"method_id": "lifetimeordervalue", "method_args_dict": {}, "input_base_dir_path": "$base/none",
                  |"output_base_dir_path": "$base/none/out", "input_filenames_dict": {"interactions": "interactions"}}""".stripMargin
    MainClass.main(Array(json))
    // No task ran, so out was never created.
    assertFalse(new java.io.File(s"$base/none/out").exists())
  }
}
