/*
 * Checks the join, union and delta-merge helpers. Two joins fill null columns, one from another
 * frame and one from other rows with the same key. Salted joins spread a skewed key over several
 * salts yet match each pair once. The unions work across frames whose columns differ, and the
 * merges let delta rows replace source rows by key.
 */
package ai.couture.obelisk.commons.sql

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JoinFunctionsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def nullFillingJoins(): Unit = {
    val df1 = Seq(("1", null), ("2", "b"), ("3", null)).toDF("id", "brand")
    val df2 = Seq(("1", "a"), ("1", "a"), ("2", "z")).toDF("pid", "brand2")
    val crossFilled = df1.transform(JoinFunctions.dfCrossLeftJoin(df2, "brand", "id", "brand2", "pid"))
    // Id 1 is filled with "a" and id 3, with no match, stays null. Id 2 keeps its own "b" even
    // though df2 has "z" for it.
    assertEquals(Set(("1", "a"), ("2", "b"), ("3", null)), crossFilled.collect().map(r => (r.getString(0), r.getString(1))).toSet)

    val self = Seq(("s1", null: String), ("s1", "a"), ("s2", null)).toDF("sku", "brand")
      .transform(JoinFunctions.dfSelfLeftJoin("brand", "sku"))
    // Both s1 rows end up with "a", taken from the s1 row that has one. s2 has no brand anywhere
    // and stays null. All three rows remain.
    assertEquals(Seq(("s1", "a"), ("s1", "a"), ("s2", null)),
      self.select("sku", "brand").collect().map(r => (r.getString(0), r.getString(1))).toSeq.sortBy(_._1))
  }

  @Test def saltedJoinsMatchEachPairOnce(): Unit = {
    // Key a has six rows, making it the skewed key. Key c has no build row, so the inner join
    // drops it.
    val df = Seq(("a", 1), ("a", 2), ("a", 3), ("a", 4), ("a", 5), ("a", 6), ("b", 7), ("c", 8)).toDF("k", "v")
    val build = Seq(("a", "A"), ("b", "B")).toDF("k", "w")
    val expected = Seq(("a", 1, "A"), ("a", 2, "A"), ("a", 3, "A"), ("a", 4, "A"), ("a", 5, "A"), ("a", 6, "A"), ("b", 7, "B"))
    // Each salted join gets its own scratch path under the test's temp directory.
    val tmp = TestSpark.tempDir() + "/"
    // Both sides carry k, so the result is read through df("k"). Comparing sorted sequences proves
    // each of the seven pairs appears exactly once across the three salts.
    val joined = JoinFunctions.saltedJoin(df, build, df("k") === build("k"), "inner", 3, tmp)
    assertEquals(expected, joined.select(df("k"), col("v"), col("w")).collect().map(r => (r.getString(0), r.getInt(1), r.getString(2))).toSeq.sortBy(_._2))

    val b2 = build.withColumnRenamed("k", "bk")
    // This variant takes the two key column names separately, so the build key is renamed bk. It
    // runs with two salts and a separate path.
    val joinedV2 = JoinFunctions.saltedJoinV2(df, b2, col("k") === col("bk"), "inner", 2, tmp + "v2", "k", "bk")
    assertEquals(expected, joinedV2.select("k", "v", "w").collect().map(r => (r.getString(0), r.getInt(1), r.getString(2))).toSeq.sortBy(_._2))
  }

  @Test def unionFunctions(): Unit = {
    val old = Seq(("1", "x"), ("2", null)).toDF("id", "v")
    val nw = Seq(("1", "y"), ("3", "z")).toDF("id", "v")
    // Columns of the first frame come first, then the new ones; cells a frame lacks are null.
    val unified = UnionFunctions.unifyDifferentColumnTables(old, Seq(("9", 1)).toDF("id", "n"))
    assertEquals(Seq("id", "v", "n"), unified.columns.toSeq)
    assertEquals(Set(("1", "x", null), ("2", null, null), ("9", null, 1)),
      unified.collect().map(r => (r.getString(0), r.getString(1), r.get(2))).toSet)
    // With a fill value, only missing cells become "NA". The null already in old stays null.
    assertEquals(Set(("1", "x", "NA"), ("2", null, "NA"), ("9", "NA", "1")), UnionFunctions.unifyDifferentColumnTables(old,
      Seq(("9", "1")).toDF("id", "n"), "NA").collect().map(r => (r.getString(0), r.getString(1), r.getString(2))).toSet)

    // Columns are matched by name, not position, and an empty first frame still yields the second
    // frame's rows.
    assertEquals(2, UnionFunctions.union(old.limit(0), nw.select("v", "id")).count())
    assertEquals(Set(("1", "x"), ("2", null), ("1", "y"), ("3", "z")),
      UnionFunctions.union(old, nw.select("v", "id")).collect().map(r => (r.getString(0), r.getString(1))).toSet)
    // customUnion keeps every old row and adds new rows only for unseen ids, so id 1 keeps "x".
    assertEquals(Set(("1", "x"), ("2", null), ("3", "z")),
      UnionFunctions.customUnion(old, nw, "id", "v").collect().map(r => (r.getString(0), r.getString(1))).toSet)
    // updateDataframe replaces rows by the key columns, so id 1 becomes "y".
    assertEquals(Set(("1", "y"), ("2", null), ("3", "z")),
      UnionFunctions.updateDataframe(old, nw, Seq("id")).collect().map(r => (r.getString(0), r.getString(1))).toSet)
    // Only columns present in both frames are kept.
    assertEquals(Seq("id"), UnionFunctions.unionOnCommonColumns(old, Seq(("4", 1)).toDF("id", "n")).columns.toSeq)
  }

  @Test def mergeTablesDeltaWinsAndLatestRowPerKey(): Unit = {
    val source = Seq(("1", "a", 10), ("2", "b", 10)).toDF("id", "v", "ts")
    val delta = Seq(("2", "B", 5), ("3", "c", 5)).toDF("id", "v", "ts")
    assertEquals(Set(("1", "a"), ("2", "B"), ("3", "c")),
      DeltaUpdateFunctions.mergeTables(source, delta, "id").collect().map(r => (r.getString(0), r.getString(1))).toSet)

    // With ts given, the latest row per key wins, so id 2 keeps the source "b". The delta-only
    // extra column is null on source rows.
    val latest = DeltaUpdateFunctions.mergeTables(source, delta.withColumn("extra", col("v")), "id", "ts")
    assertEquals(Set(("1", "a", null), ("2", "b", null), ("3", "c", "c")),
      latest.collect().map(r => (r.getAs[String]("id"), r.getAs[String]("v"), r.getAs[String]("extra"))).toSet)
  }
}
