/*
 * Feeds JSON exports, laid out in day folders of hour-stamped files, to JsonToDF's delta loaders
 * and checks the parquet history each leaves. saveDelta merges or appends by key using a timestamp
 * column. saveDeltaB2B also handles schema changes, dumps and delta-only loads, and
 * saveDelta_withDatePartition splits history by creation date. Calls on one history path depend on
 * the earlier calls, so their order matters.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import ai.couture.obelisk.commons.utils.{DateTimeUtil, HybrisTable, TableLoadStyle}
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

class JsonToDFDeltaTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  // saveDelta sets these on the shared session; put them back for the other tests.
  @AfterEach def restore(): Unit = {
    spark.conf.set("spark.sql.shuffle.partitions", "2")
    LogManager.getRootLogger.setLevel(Level.WARN)
  }

  /**
   * Maps source JSON field names to output column names.
   */
  private val catalog = Map("PK_RAW" -> "pk", "VAL" -> "val", "TS" -> "ts")

  private def rows(path: String): Set[(Long, String)] =
    ParquetToDF.getDF(path).select("pk", "val").as[(Long, String)].collect().toSet

  /**
   * Two day folders: the first holds key 1 at ts 1 and 2 and key 2 at ts 1, the second holds key 2
   * at ts 3 and key 3.
   */
  private def source(): String = {
    val src = TestSpark.tempDir()
    HdfsUtils.writePlainText(Seq("""{"PK_RAW":1,"VAL":"a","TS":1}""", """{"PK_RAW":1,"VAL":"b","TS":2}""",
      """{"PK_RAW":2,"VAL":"c","TS":1}""").mkString("\n"), src + "/20240101/2024010110_a.json")
    HdfsUtils.writePlainText(Seq("""{"PK_RAW":2,"VAL":"d","TS":3}""", """{"PK_RAW":3,"VAL":"e","TS":1}""").mkString("\n"),
      src + "/20240102/2024010205_b.json")
    src
  }

  @Test def saveDeltaFirstLoadThenUpdateOrAppend(): Unit = {
    val src = source()
    val dir = TestSpark.tempDir()
    val update = new HybrisTable(catalog, "t", "pk", TableLoadStyle.UPDATE, "", "ts")
    // The first window takes only the first folder, where key 1 keeps b, its ts 2 record, over a.
    assertTrue(JsonToDF.saveDelta(update, "2024010100", "2024010200", dir + "/u", src))
    assertEquals(Set((1L, "b"), (2L, "c")), rows(dir + "/u"))
    assertTrue(JsonToDF.saveDelta(update, "2024010200", "2024010300", dir + "/u", src))
    // Key 2's ts 3 record d replaces c, and key 3 is added.
    assertEquals(Set((1L, "b"), (2L, "d"), (3L, "e")), rows(dir + "/u"))
    // A window with no files still returns true.
    assertTrue(JsonToDF.saveDelta(update, "2024010300", "2024010400", dir + "/u", src))

    val append = new HybrisTable(catalog, "t", "pk", TableLoadStyle.APPEND, "", "ts")
    JsonToDF.saveDelta(append, "2024010100", "2024010200", dir + "/a", src)
    JsonToDF.saveDelta(append, "2024010200", "2024010300", dir + "/a", src)
    // Four rows rather than five records remain, as each window keeps one record per key:
    // (1,b),(2,c) and then (2,d),(3,e), so key 2 appears twice.
    assertEquals(4L, ParquetToDF.getDF(dir + "/a").count())
  }

  @Test def saveDeltaB2BReplacesHistoryOnSchemaChange(): Unit = {
    val src = source()
    // The third day adds key 3 with an EXTRA field.
    HdfsUtils.writePlainText("""{"PK":3,"VAL":"f","MODIFIEDTS":5,"EXTRA":"x"}""", src + "/20240103/2024010301_c.json")
    val history = TestSpark.tempDir() + "/h"
    val small = Map("PK" -> "pk", "VAL" -> "val", "MODIFIEDTS" -> "modifiedts")
    HdfsUtils.writePlainText("""{"PK":1,"VAL":"a","MODIFIEDTS":1}""", src + "/20240101/2024010111_m.json")
    // After these steps, only the new file with key 1 remains before the third day's folder.
    HdfsUtils.delete(src + "/20240101/2024010110_a.json")
    HdfsUtils.delete(src + "/20240102")
    val first = new HybrisTable(small, "t", "pk", TableLoadStyle.UPDATE)
    // loadOnlyDelta with no dump builds the history from the window's files alone.
    assertTrue(JsonToDF.saveDeltaB2B(first, "2024010100", "2024010200", history, src, "", loadOnlyDelta = true))
    assertEquals(Set((1L, "a")), rows(history))
    val wider = new HybrisTable(small + ("EXTRA" -> "extra"), "t", "pk", TableLoadStyle.UPDATE)
    // The catalog gains extra, so the schema no longer matches, yet the result still holds both
    // keys, one row each.
    assertTrue(JsonToDF.saveDeltaB2B(wider, "2024010300", "2024010400", history, src, ""))
    assertEquals(Set((1L, "a"), (3L, "f")), rows(history))
    assertEquals(2L, ParquetToDF.getDF(history).count())
    assertTrue(JsonToDF.saveDeltaB2B(first, "2024010300", "2024010400", history, src, ""))
    // Returning to the narrow catalog drops extra from the history again.
    assertEquals(Seq("modifiedts", "pk", "val"), ParquetToDF.getDF(history).columns.sorted.toSeq)
  }

  @Test def saveDeltaB2BFirstLoadWithoutSourceFilesWritesTheDump(): Unit = {
    val dump = TestSpark.tempDir() + "/dump"
    Seq((1L, "a", 1L)).toDF("pk", "val", "modifiedts").write.parquet(dump)
    val history = TestSpark.tempDir() + "/h"
    val table = new HybrisTable(Map("PK" -> "pk", "VAL" -> "val", "MODIFIEDTS" -> "modifiedts"), "t", "pk", TableLoadStyle.UPDATE)
    // The source folder is empty, so the first load writes the dump's rows.
    assertTrue(JsonToDF.saveDeltaB2B(table, "2024010100", "2024010200", history, TestSpark.tempDir(), dump))
    assertEquals(Set((1L, "a")), rows(history))
    val deltaOnly = TestSpark.tempDir() + "/h2"
    assertTrue(JsonToDF.saveDeltaB2B(table, "2024010100", "2024010200", deltaOnly, TestSpark.tempDir(), "", loadOnlyDelta = true))
    // With loadOnlyDelta, no dump and no files, it returns true and writes nothing.
    assertFalse(HdfsUtils.existPath(deltaOnly))
  }

  @Test def saveDeltaWithDatePartitionUpdatesRecentDays(): Unit = {
    val today = DateTimeUtil.getCurrentDate()
    val src = TestSpark.tempDir()
    // Each record has a creation time today, so every row lands in one date folder.
    def json(pk: Int, v: String, ts: Int) = s"""{"PK_RAW":$pk,"VAL":"$v","TS":$ts,"CREATEDTS":"$today 10:00:00"}"""
    HdfsUtils.writePlainText(json(1, "a", 1) + "\n" + json(2, "b", 1), src + "/20240101/2024010110_a.json")
    HdfsUtils.writePlainText(json(2, "c", 2) + "\n" + json(3, "d", 2), src + "/20240102/2024010205_b.json")
    val table = new HybrisTable(catalog + ("CREATEDTS" -> "CREATEDTS"), "t", "pk", TableLoadStyle.UPDATE, "", "ts")
    val history = TestSpark.tempDir() + "/h"
    assertTrue(JsonToDF.saveDelta_withDatePartition(table, "2024010100", "2024010200", history, src))
    // Only the partition for today exists besides _SUCCESS.
    assertEquals(Set(s"date=$today"), HdfsUtils.getListOfFiles(history).map(_.getName).toSet - "_SUCCESS")
    assertTrue(JsonToDF.saveDelta_withDatePartition(table, "2024010200", "2024010300", history, src))
    // The second window updates key 2 to c and adds key 3 within that date partition.
    assertEquals(Set((1L, "a"), (2L, "c"), (3L, "d")), rows(history))
  }
}
