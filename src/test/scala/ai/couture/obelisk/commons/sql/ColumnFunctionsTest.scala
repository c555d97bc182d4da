/*
 * Exercises the column helpers in ColumnFunctions, ColumnValueMapper and DataFrameFunctions on
 * small inline frames. The tests cover struct flattening, array exploding, renaming and
 * case-folding of column names, blank-to-null handling, a row-wise minimum, timestamp UDFs,
 * attribute value mapping, unpivoting, row numbering and schema comparison. Each test builds its
 * own input, so the tests share only the Spark session.
 */
package ai.couture.obelisk.commons.sql

import ai.couture.TestSpark
import org.apache.spark.sql.functions.{col, sum}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ColumnFunctionsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def structToColumnAndArrayExploder(): Unit = {
    // The struct holds its own id field, which collides with the top-level id column.
    val df = spark.sql("select * from values (1, named_struct('a', 2, 'id', 5)), (null, named_struct('a', 3, 'id', 6)) as t(id, s)")
    val flat = ColumnFunctions.structToColumn(df)
    assertEquals(Seq("id", "a"), flat.columns.toSeq)
    // The struct is replaced by its fields, and the colliding id falls back to the struct's value
    // when the top-level one is null: the second row gets 6.
    assertEquals(Set((1, 2), (6, 3)), flat.collect().map(r => (r.getInt(0), r.getInt(1))).toSet)

    val exploded = ColumnFunctions.arrayColumnExploder(Seq((1, Seq("a", "b")), (2, Seq[String]())).toDF("id", "arr"))
    // An empty array still keeps its row, with a null element, so id 2 is not lost.
    assertEquals(Set((1, "a"), (1, "b"), (2, null)), exploded.collect().map(r => (r.getInt(0), r.getString(1))).toSet)
  }

  @Test def renamesAndNullHandling(): Unit = {
    val agg = Seq(("k", 2.0), ("k", 3.0)).toDF("key", "price").groupBy("key").agg(sum("price"))
    // The aggregate column is named sum(price); the map of price to sum turns it back into price,
    // and the key column is then renamed Brick.
    val renamed = agg.transform(ColumnFunctions.renameAggFields(Map("price" -> "sum")))
      .transform(ColumnFunctions.renameMultipleColumns(Map("key" -> "Brick")))
    assertEquals(Seq("Brick", "price"), renamed.columns.toSeq)
    assertEquals(Seq("brick", "price"), ColumnFunctions.lowerColumnNames(renamed).columns.toSeq)
    assertEquals(Seq("BRICK", "PRICE"), ColumnFunctions.upperColumnNames(renamed).columns.toSeq)

    val handled = ColumnFunctions.nullColumnHandler(Seq(("  ", 5), ("x", 6)).toDF("s", "n"))
    // The blank "  " becomes null and the integer column comes back as strings.
    assertEquals(Seq((null, "5"), ("x", "6")), handled.collect().map(r => (r.getString(0), r.getString(1))).toSeq)
  }

  @Test def minOfColumnsSkipsNulls(): Unit = {
    val df = Seq((Some(3), Some(1), None), (None, None, None), (Some(2), None, Some(4))).toDF("a", "b", "c")
    val mins = df.select(ColumnFunctions.minCols(col("a"), col("b"), col("c"))).collect().map(r => Option(r.get(0))).toSeq
    // Nulls are skipped: row 3 gives min(2, 4) = 2, and an all-null row gives null.
    assertEquals(Seq(Some(1), None, Some(2)), mins)
  }

  @Test def timestampUdfs(): Unit = {
    val df = Seq("2024-01-02:13:45:00", "2024-01-02 00:00:00.5", "bad").toDF("ts")
    // The hour UDF only parses the colon-joined form, giving "2024010213". The millis UDF only
    // parses the space-separated form with a fraction. "bad" fails both and yields nulls.
    val out = df.select(ColumnFunctions.timestampToHourUdf(col("ts")), ColumnFunctions.timestampToMillisUdf(col("ts")))
      .collect().map(r => (r.getString(0), r.getString(1))).toSeq
    // 2024-01-02 00:00 at +05:30 is 2024-01-01T18:30Z = 1704133800 epoch seconds
    assertEquals(Seq(("2024010213", null), (null, "1704133800500"), (null, null)), out)
  }

  @Test def mapAttributeValuesUsesTheMappingFile(): Unit = {
    val df = Seq(("navy,blue", "m"), ("red", "l"), ("green", "s")).toDF("colour", "size")
    val mapper = Seq(("colour", "navy,blue", "Navy Blue"), ("colour", "red", "Red"), ("fabric", "ctn", "Cotton"),
      ("size", "s", ""), ("size", "l", null)).toDF("attribute", "source", "target")
    val out = ColumnValueMapper.mapAttributeValues(df, mapper)
    // Only mapping rows whose attribute names a column apply, so fabric is ignored. A value with
    // no mapping keeps its value ("green", "m"). Targets of "" and null are written as they are.
    assertEquals(Seq(("Navy Blue", "m"), ("Red", null), ("green", "")), out.collect().map(r => (r.getString(0), r.getString(1))).toSeq)
  }

  @Test def unpivotRowNumberAndSchemaMatch(): Unit = {
    val df = Seq(("A", 2, 4), ("B", 4, 6)).toDF("id", "val1", "val2")
    // Each input row yields one row per listed column, in input order, with the column name in k
    // and its value in v.
    val unpivoted = df.transform(DataFrameFunctions.unpivot("k", "v", Array("val1", "val2")))
    assertEquals(Seq(("A", "val1", 2), ("A", "val2", 4), ("B", "val1", 4), ("B", "val2", 6)),
      unpivoted.collect().map(r => (r.getString(0), r.getString(1), r.getInt(2))).toSeq)

    val numbered = df.transform(DataFrameFunctions.addRowNumber("rn", doSort = true, sortCols = Array("val2")))
    // The row number is appended as a fourth, long column, ordered by val2 ascending.
    assertEquals(Seq(("A", 1L), ("B", 2L)), numbered.collect().map(r => (r.getString(0), r.getLong(3))).toSeq)

    // Column order does not matter for a match, but a type change from int to long breaks it; the
    // second call passes a StructType instead of a frame.
    assertTrue(DataFrameFunctions.schemaMatches(df, df.select("val2", "id", "val1")))
    assertFalse(DataFrameFunctions.schemaMatches(df.schema, df.withColumn("val1", col("val1").cast("long"))))
  }
}
