/*
 * Checks FieldFunctions cleaning and bucketing. Price strings lose currency marks and thousands
 * separators, and discounts become a percentage. Prices are split into buckets per group, and
 * string columns are standardized, lowercased or nulled.
 */
package ai.couture.obelisk.commons.sql

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FieldFunctionsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def dataCleaningCleansPricesAndDiscounts(): Unit = {
    val df = Seq(("1", "Rs. 1,299", "Rs 475 off (80% off)"), ("2", "800", "100"), ("3", "₹ 500", "(20% off)"),
      ("4", "900", "Rs 475 off 80% off"), ("5", "Rs 2,400", "Rs 1,200 off"), ("6", "Rs. 600", "Rs. 200 off")).toDF("id", "price", "discount")
    // An explicit "N% off" gives the percent directly. An amount alone gives amount / (price +
    // amount) × 100: row 2 is 100/900 × 100, row 5 is 1200/3600 × 100 and row 6 is 200/800 × 100 =
    // 25.
    val out = FieldFunctions.dataCleaning(df).select("id", "price", "discountpercent").collect()
      .map(r => r.getString(0) -> (r.getString(1), r.getString(2))).toMap
    assertEquals(("1299", "80"), out("1"))
    assertEquals("800", out("2")._1)
    assertEquals(100.0 / 900 * 100, out("2")._2.toDouble, 1e-9)
    assertEquals(("500", "20"), out("3"))
    assertEquals(("900", "80"), out("4"))
    assertEquals(100.0 / 3, out("5")._2.toDouble, 1e-9)
    assertEquals(25.0, out("6")._2.toDouble, 1e-9)
  }

  @Test def derivePriceBucketBucketsEachGroup(): Unit = {
    val df = Seq(("a", "g", 10.0), ("b", "g", 20.0), ("c", "g", 30.0), ("d", "g", 40.0), ("e", "h", 5.0))
      .toDF("id", "brick", "price")
    // With two buckets, group g puts 10 and 20 in bucket 0 and 30 and 40 in bucket 1. Each range
    // label runs from the previous bucket's top price (0 for the first) to the bucket's own top.
    // The single-row group h only gets bucket 0.
    val (category, range) = FieldFunctions.derivePriceBucket("brick", "id", "price", "bucket", "range", 2)(df)
    assertEquals(Map("a" -> 0, "b" -> 0, "c" -> 1, "d" -> 1, "e" -> 0),
      category.collect().map(r => r.getAs[String]("id") -> r.getAs[Int]("bucket")).toMap)
    assertEquals(Set(("g", 0, "0.0-20.0"), ("g", 1, "20.0-40.0"), ("h", 0, "0.0-5.0")),
      range.collect().map(r => (r.getString(0), r.getInt(1), r.getString(2))).toSet)
  }

  @Test def standardizeLowerAndNullValues(): Unit = {
    val df = Seq((" Men's T Shirt ", "NA", 1), ("Top", "-", 2), ("  ", "x", 3)).toDF("name", "tag", "n")
    // Standardizing trims, lowercases and replaces each run of non-alphanumerics with a hyphen, so
    // the blank name becomes "". Lowercasing alone keeps the spaces.
    assertEquals(Seq("men-s-t-shirt", "top", ""),
      df.transform(FieldFunctions.standardizeColumnValues(Seq("name"))).collect().map(_.getString(0)).toSeq)
    assertEquals(Seq(" men's t shirt ", "top", "  "),
      df.transform(FieldFunctions.lowerColumnValues(Seq("name"))).collect().map(_.getString(0)).toSeq)
    // Every listed token becomes null, whichever column it is in.
    assertEquals(Seq(null, null, "x"),
      df.transform(FieldFunctions.nullPropagator(Array("NA", "-"))).collect().map(_.getString(1)).toSeq)
    // Only the blank value becomes null; other values are left untouched.
    assertEquals(Seq(" Men's T Shirt ", "Top", null),
      FieldFunctions.nullColumnHandler(df).collect().map(_.getString(0)).toSeq)
  }
}
