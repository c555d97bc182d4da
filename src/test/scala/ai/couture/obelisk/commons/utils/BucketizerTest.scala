/*
 * Checks the bucketing helpers, each working per group. Bucketizer gives each id a bucket index
 * and leaves a null value without one. OverlappingBuckets slides a window of a set size over
 * sorted values, so neighbouring buckets share a member. AnalysePriceDistribution cuts prices at
 * quantile points. QuantileDiscretizer groups values into number ranges with each value's share in
 * its range.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BucketizerTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def bucketifyGivesNullBucketForNullValueAndRejectsBadSettings(): Unit = {
    val df = Seq(("a", "g", Some(10.0)), ("b", "g", None), ("c", "g", Some(30.0))).toDF("id", "brick", "price")
    // One bucket: both priced rows land in bucket 0, while the row with a null price gets a null
    // bucket rather than being dropped.
    val (category, _) = new Bucketizer().setGroupColumn("brick").setIdColumn("id").setInputColumn("price")
      .setNumberOfBuckets(1).bucketify(df)
    assertEquals(Map("a" -> Some(0), "b" -> None, "c" -> Some(0)),
      category.collect().map(r => r.getAs[String]("id") -> Option(r.getAs[Integer]("bucket")).map(_.toInt)).toMap)

    assertThrows(classOf[IllegalArgumentException], () => new Bucketizer().setNumberOfBuckets(0))
    // Using the id column as the input column raises IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () =>
      new Bucketizer().setGroupColumn("brick").setIdColumn("id").setInputColumn("id").setNumberOfBuckets(2).bucketify(df))
  }

  @Test def overlappingBuckets(): Unit = {
    val df = Seq(("g", "a", 1), ("g", "b", 2), ("g", "c", 3), ("g", "d", 4)).toDF("brick", "id", "price")
    val ob = new OverlappingBuckets().setGroupColumn("brick").setIdColumn("id").setInputColumn("price")
    // A window of 2 over prices 1 to 4 gives buckets numbered from 1, each sharing its top id with
    // the next. Ranges are labelled low-high.
    val (buckets, ranges) = ob.setWithinBucketCount(2).bucketify(df)
    assertEquals(Set((1, "a"), (1, "b"), (2, "b"), (2, "c"), (3, "c"), (3, "d")),
      buckets.collect().map(r => (r.getAs[Int]("bucket"), r.getAs[String]("id"))).toSet)
    assertEquals(Set((1, "1-2"), (2, "2-3"), (3, "3-4")), ranges.collect().map(r => (r.getInt(1), r.getString(2))).toSet)

    val (_, single) = ob.setWithinBucketCount(1).bucketify(df.filter("id = 'c'"))
    // A single row forms one bucket whose range label has equal ends.
    assertEquals(Seq((1, "3-3")), single.collect().map(r => (r.getInt(1), r.getString(2))).toSeq)
  }

  @Test def priceBucketInfoFollowsQuantilePoints(): Unit = {
    val df = Seq(("i1", "b1", 10.0), ("i2", "b1", 20.0), ("i3", "b1", 30.0), ("i4", "b1", 40.0), ("i5", "b1", 0.0)).toDF("item", "brick", "price")
    // Cutting at the 0.5 quantile gives ranges 0.0-20.0 and 20.0 up to Double.MaxValue. Price 20.0
    // falls into bucket 1, and i5, priced 0, gets no item bucket.
    val (category, range) = new AnalysePriceDistribution().setBrickColumn("brick").setItemColumn("item").setPriceColumn("price")
      .getPriceBucketInfo(TestSpark.tempDir(), df, "pb", Array(0.5))
    assertEquals(Map("i1" -> 0, "i2" -> 1, "i3" -> 1, "i4" -> 1),
      category.collect().map(r => r.getAs[String]("item") -> r.getAs[Int]("pricebucket")).toMap)
    assertEquals(Seq((0, "0.0-20.0"), (1, "20.0-" + Double.MaxValue)), range.collect().map(r => (r.getInt(1), r.getString(2))).toSeq)
  }

  @Test def quantileDiscretizerGroupsValuesByRange(): Unit = {
    val df = Seq((1.0, "a"), (2.0, "a"), (3.0, "b"), (4.0, "b"), (4.0, "c")).toDF("price", "brand")
    val out = new QuantileDiscretizer(numberColumn = "price", valueColumn = "brand").getBucketWiseValues(df)
    val byLow = out.collect().map(r => r.getSeq[Double](0).head -> r.getSeq[Seq[String]](1).map(_.toList).toSet).toMap
    // Prices 1 and 2 form one range keyed by 1.0, held wholly by brand a. Prices 3 and 4 form
    // another, where b has two of three rows (0.667) and c one (0.333), shares rounded to three
    // places.
    assertEquals(Map(1.0 -> Set(List("a", "1.0")), 3.0 -> Set(List("b", "0.667"), List("c", "0.333"))), byLow)
  }
}
