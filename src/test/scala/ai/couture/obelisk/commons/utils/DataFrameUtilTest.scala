/*
 * Checks DataFrame helpers: min-max and standard scaling over the whole frame or within groups,
 * and counting duplicate keys with an optional distinct count. It also checks an outer comparison
 * of two frames by key, casting one frame to another's schema including nested struct fields, and
 * filling a target schema with defaults. The fixture has group g with values 1, 2, 3 and group h
 * with 5 and 9.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataFrameUtilTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  private val df = Seq(("g", 1, 1.0), ("g", 2, 2.0), ("g", 3, 3.0), ("h", 5, 5.0), ("h", 9, 9.0)).toDF("grp", "n", "x")

  /**
   * Sorts (group, value) pairs so the assertions do not depend on row order.
   */
  private def values(d: org.apache.spark.sql.DataFrame, c: String) =
    d.select("grp", c).collect().map(r => (r.getString(0), r.getDouble(1))).toSeq.sorted

  @Test def scalersGlobalAndPerGroup(): Unit = {
    val std = df.filter("grp = 'g'").transform(DataFrameUtil.standardScaler(Seq("x")))
    // Values 1, 2, 3 have mean 2 and sample standard deviation 1, giving -1, 0, 1.
    assertEquals(Seq(-1.0, 0.0, 1.0), std.collect().map(_.getAs[Double]("x")).toSeq.sorted)
    val minMax = df.filter("grp = 'g'").transform(DataFrameUtil.minMaxScaler(Seq("n", "x")))
    assertEquals(Seq(0.0, 0.5, 1.0), minMax.collect().map(_.getAs[Double]("n")).toSeq.sorted)
    assertEquals(Seq(0.0, 0.5, 1.0), minMax.collect().map(_.getAs[Double]("x")).toSeq.sorted)

    val groupMinMax = df.transform(DataFrameUtil.minMaxScaler(Array("x"), Array("grp")))
    assertEquals(Seq("grp", "n", "x"), groupMinMax.columns.toSeq)
    // Per group h's 5 and 9 map to 0 and 1, and the column list is unchanged, so no helper columns
    // remain.
    assertEquals(Seq(("g", 0.0), ("g", 0.5), ("g", 1.0), ("h", 0.0), ("h", 1.0)), values(groupMinMax, "x"))
    val groupStd = df.transform(DataFrameUtil.standardScaler(Array("x"), Array("grp")))
    val s = math.sqrt(8)
    // Group h has mean 7 and squared deviations 4 + 4 = 8 over n-1 = 1, so the std is √8 and the
    // values are ±2/√8.
    assertEquals(Seq(("g", -1.0), ("g", 0.0), ("g", 1.0), ("h", -2 / s), ("h", 2 / s)), values(groupStd, "x"))
  }

  @Test def describeDuplicatesAndCompareDFs(): Unit = {
    val d = Seq(("1", "a"), ("1", "a"), ("1", "b"), ("2", "c")).toDF("id", "v")
    // Counts rows per key: id 1 appears three times, id 2 once.
    assertEquals(Seq(("1", 3L), ("2", 1L)), DataFrameUtil.describeDuplicates(d, "id").collect().map(r => (r.getString(0), r.getLong(1))).toSeq)
    val withAgg = DataFrameUtil.describeDuplicates(d, "id", "v").first()
    // Naming v also adds unique_count_v: id 1 has a, a, b, so 2 distinct values.
    assertEquals(("1", 3, 2), (withAgg.getAs[String]("id"), withAgg.getAs[Int]("count"), withAgg.getAs[Int]("unique_count_v")))

    val cmp = DataFrameUtil.compareDFs(Seq(("1", "a"), ("2", "b")).toDF("id", "v"), Seq(("1", "A"), ("3", "c")).toDF("id", "v"), "id", Seq("v"))
    assertEquals(Seq("id", "v_old", "v"), cmp.columns.toSeq)
    // The join is full outer on id: the first frame's values are suffixed _old, and a key missing
    // on one side gets null there.
    assertEquals(Set(("1", "a", "A"), ("2", "b", null), ("3", null, "c")),
      cmp.collect().map(r => (r.getString(0), r.getString(1), r.getString(2))).toSet)
    // This call form, with 1 where the key is given, raises ObeliskException.
    assertThrows(classOf[ai.couture.obelisk.commons.ObeliskException], () => DataFrameUtil.compareDFs(d, d, 1, "v"))
  }

  @Test def standardiseSchemaCastsTopLevelAndNestedColumns(): Unit = {
    val typed = spark.sql("select 1 as id, named_struct('a', 2, 'b', 'x') as s")
    val raw = spark.sql("select '7' as id, named_struct('a', '8', 'b', 'y') as s")
    val out = DataFrameUtil.standardiseSchema(typed, raw)
    assertEquals(IntegerType, out.schema("id").dataType)
    assertEquals(Seq("a" -> IntegerType, "b" -> StringType), out.schema("s").dataType.asInstanceOf[StructType].map(f => f.name -> f.dataType))
    val r = out.first()
    // The strings "7" and "8", including the one nested in s, are cast to the typed frame's
    // IntegerType.
    assertEquals((7, 8, "y"), (r.getInt(0), r.getStruct(1).getInt(0), r.getStruct(1).getString(1)))
  }

  @Test def addColumnsWithDefault(): Unit = {
    val schema = StructType(Seq(StructField("id", StringType), StructField("n", IntegerType), StructField("ok", BooleanType),
      StructField("tags", ArrayType(StringType)), StructField("pairs", ArrayType(StructType(Seq(StructField("k", StringType)))))))
    val out = Seq(("1", "drop")).toDF("id", "other").transform(DataFrameUtil.addColumnsWithDefault(schema))
    assertEquals(schema.map(f => (f.name, f.dataType)), out.schema.map(f => (f.name, f.dataType)))
    val r = out.first()
    // Columns follow the target schema: id keeps its value, other is dropped, n gets 0, ok gets
    // false and both arrays are empty.
    assertEquals(("1", 0, false, 0, 0), (r.getString(0), r.getInt(1), r.getBoolean(2), r.getSeq(3).size, r.getSeq(4).size))
    // A map column has no default and raises IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () =>
      Seq("1").toDF("id").transform(DataFrameUtil.addColumnsWithDefault(StructType(Seq(StructField("m", MapType(StringType, StringType)))))))
  }
}
