/*
 * Runs MostCommonValue as a UDAF, StratifiedTrainTestSplitter on a two-label column, and
 * AutoExplodeDF on top-level structs. The AutoExplodeDF tests cover plain, 30-field, and array- or
 * decimal-bearing structs. Each test checks either grouped results or the flattened column names
 * and values.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import org.apache.spark.sql.functions.{col, struct, udaf}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FunctionsUtilitiesTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def mostCommonValueIsTheModePerGroup(): Unit = {
    val df = Seq(("g1", "a"), ("g1", "b"), ("g1", "a"), ("g2", "c")).toDF("g", "v")
    val mode = udaf(new MostCommonValue)
    // In g1, "a" appears twice against one "b"; g2's only value is "c".
    assertEquals(Seq(("g1", "a"), ("g2", "c")), df.groupBy("g").agg(mode(col("v"))).orderBy("g").as[(String, String)].collect().toSeq)
  }

  @Test def stratifiedSplitKeepsTheRatioPerLabel(): Unit = {
    val df = Seq(1.0, 1.0, 1.0, 1.0, 0.0, 0.0).toDF("label")
    val out = new StratifiedTrainTestSplitter().setData(df).setSplitColumnName("label").setPredictLabelColumnName("isTrain")
      .setTrainRatio(0.5).split()
    // A ratio of 0.5 of four 1.0 rows gives 2, and of two 0.0 rows gives 1.
    assertEquals(Seq((0.0, 1L), (1.0, 2L)),
      out.filter(col("isTrain")).groupBy("label").count().orderBy("label").as[(Double, Long)].collect().toSeq)
  }

  @Test def autoExplodeFlattensTopLevelStructs(): Unit = {
    val df = Seq((1, "x", 2.0)).toDF("id", "a", "b").select(col("id"), struct("a", "b").as("addr"))
    val out = new AutoExplodeDF().autoExplodeDF(df)
    // Each struct field becomes a column named parent_field, in field order.
    assertEquals(Seq("id", "addr_a", "addr_b"), out.columns.toSeq)
    assertEquals((1, "x", 2.0), out.as[(Int, String, Double)].head())
  }

  @Test def autoExplodeKeepsEveryFieldOfAWideStruct(): Unit = {
    val names = (1 to 30).map(i => s"f$i")
    val df = spark.range(1).select(struct(names.map(n => col("id").as(n)): _*).as("s"))
    // All 30 fields are kept, in order, under the s_ prefix.
    assertEquals(names.map("s_" + _), new AutoExplodeDF().autoExplodeDF(df).columns.toSeq)
  }

  @Test def autoExplodeReadsStructsHoldingArraysAndDecimals(): Unit = {
    val df = Seq((Seq("t"), 1, BigDecimal(2), 3)).toDF("tags", "n", "price", "qty")
      .select(struct("tags", "n").as("info"), struct("price", "qty").as("line"))
    // Array and decimal fields are flattened by name like any other field.
    assertEquals(Seq("info_tags", "info_n", "line_price", "line_qty"), new AutoExplodeDF().autoExplodeDF(df).columns.toSeq)
  }
}
