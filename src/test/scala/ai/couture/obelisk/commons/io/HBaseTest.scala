/*
 * Round-trips data through HBase. DFToHBase writes either by table name or by a catalog from
 * HBaseUtils.generateCatalog, and HBaseToDF reads by catalog. saveDelta copies rows stamped within
 * a time window into a parquet history folder and reloads it when the catalog's columns change.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import ai.couture.obelisk.commons.utils.{HBaseTable, TableLoadStyle}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Runs against the standalone HBase that .ci/hbase.sh starts (hbase-site.xml on the test classpath). */
class HBaseTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * Flattens each row to "a|b|c" form, sorted by its first column, so null cells show as "null".
   */
  private def rows(df: DataFrame): Seq[String] = df.orderBy(df.columns(0)).collect().map(_.mkString("|")).toSeq

  @Test def writeThenReadBack(): Unit = {
    // Writing by table name uses the first column as row key, as the read below with id as key
    // shows.
    DFToHBase.putDF(Seq(("1", "a1", "b1"), ("2", "a2", null)).toDF("id", "a", "b"), "hb_rw")
    // This catalog covers only a, so row 3 gets no b cell.
    DFToHBase.putDF(HBaseUtils.generateCatalog("id", Array("a"), "hb_rw"), Seq(("3", "a3")).toDF("id", "a"))
    val back = HBaseToDF.getDF(HBaseUtils.generateCatalog("id", Array("a", "b"), "hb_rw"))
    // Missing b cells read back as null.
    assertEquals(Seq("1|a1|b1", "2|a2|null", "3|a3|null"), rows(back))
    // a catalog of the row key alone
    assertEquals(Seq("1", "2", "3"), rows(HBaseToDF.getDF(HBaseUtils.generateCatalog("id", Array(), "hb_rw"))))
    assertThrows(classOf[Exception], () => HBaseToDF.getDF(HBaseUtils.generateCatalog("id", Array("a"), "no_such_table")))
  }

  @Test def tableUtilities(): Unit = {
    // Names here carry an etl namespace, while putDF below takes the bare name and its data lands
    // in etl:hb_utils.
    HBaseUtils.createTable("etl:hb_utils")
    assertTrue(HBaseUtils.tableExists("etl:hb_utils"))
    assertFalse(HBaseUtils.tableExists("etl:hb_missing"))
    val df = Seq(("k1", "x1", "y1"), ("k2", "x2", "y2")).toDF("key", "x", "y")
    DFToHBase.putDF(df, "hb_utils")
    assertEquals(Seq("x", "y"), HBaseUtils.getColumnNames("etl:hb_utils").toSeq.sorted)
    // Rows are deleted by the keys of the frame passed, here k1.
    HBaseUtils.deleteRows("etl:hb_utils", df.filter("key = 'k1'"))
    assertEquals(Seq("k2|x2|y2"), rows(HBaseToDF.getDF(HBaseUtils.generateCatalog("key", Array("x", "y"), "hb_utils"))))
  }

  @Test def saveDeltaReadsATimeWindowAndAppends(): Unit = {
    val catalog = HBaseUtils.generateCatalog("id", Array("v"), "hb_delta")
    val history = TestSpark.tempDir() + "/history"
    val t0 = System.currentTimeMillis()
    DFToHBase.putDF(catalog, Seq(("1", "old")).toDF("id", "v"))
    // The sleeps keep t1 strictly between the timestamps of the two writes.
    Thread.sleep(20)
    val t1 = System.currentTimeMillis()
    Thread.sleep(20)
    DFToHBase.putDF(catalog, Seq(("2", "new")).toDF("id", "v"))
    val table = new HBaseTable(catalog, "id", TableLoadStyle.APPEND)
    val tag: DataFrame => DataFrame = _.withColumn("src", lit("hbase"))
    // The window from t0 to t1 holds only row 1, and the transformation adds src to each loaded
    // row.
    assertTrue(HBaseToDF.saveDelta(table, t0.toString, t1.toString, history, initialTransformation = tag))
    assertEquals(Seq("1|old|hbase"), rows(ParquetToDF.getDF(history)))
    // The next window appends row 2 to the existing history.
    assertTrue(HBaseToDF.saveDelta(table, t1.toString, (System.currentTimeMillis() + 1).toString, history, false, tag))
    assertEquals(Seq("1|old|hbase", "2|new|hbase"), rows(ParquetToDF.getDF(history)))
  }

  @Test def saveDeltaReloadsOnSchemaMismatchWithTheTransformation(): Unit = {
    DFToHBase.putDF(Seq(("1", "a1", "b1")).toDF("id", "a", "b"), "hb_reload")
    val history = TestSpark.tempDir() + "/history"
    val tag: DataFrame => DataFrame = _.withColumn("src", lit("hbase"))
    val end = (System.currentTimeMillis() + 1).toString
    // The first load writes id, a and src.
    HBaseToDF.saveDelta(new HBaseTable(HBaseUtils.generateCatalog("id", Array("a"), "hb_reload"), "id"), "0", end, history,
      initialTransformation = tag)
    // The wider catalog differs from the history's schema, so the history is rebuilt, now
    // including b.
    assertTrue(HBaseToDF.saveDelta(new HBaseTable(HBaseUtils.generateCatalog("id", Array("a", "b"), "hb_reload"), "id"),
      "0", end, history, initialTransformation = tag))
    assertEquals(Seq("1|a1|b1|hbase"), rows(ParquetToDF.getDF(history).select("id", "a", "b", "src")))
    // With reloading off, the same mismatch makes saveDelta return false.
    assertFalse(HBaseToDF.saveDelta(new HBaseTable(HBaseUtils.generateCatalog("id", Array("a"), "hb_reload"), "id"),
      "0", end, history, loadIfSchemaMismatches = false))
  }
}
