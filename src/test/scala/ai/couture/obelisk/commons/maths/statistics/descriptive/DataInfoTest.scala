/*
 * Writes small files in CSV, TSV, parquet and Excel format into a temporary folder, and checks the
 * per-table row that DataInfo reports. Read by the tests, that row holds the path, format, row
 * count, column count, size, and columns whose values are all distinct. getAllTableInfo returns
 * that frame and a table list whose entries begin with the path. getTableInfo and
 * getShortTableInfo are then checked on one CSV file. The last test checks that each file keeps
 * its own counts, and that a folder with no supported file still gets a row.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive

import java.nio.file.{Files, Paths}

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DataInfoTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def tableInfoGivesRowsColumnsSizeAndKeys(): Unit = {
    val dir = TestSpark.tempDir()
    // The name column repeats "x", so only id qualifies as a key.
    Files.write(Paths.get(dir, "a.csv"), "id,name\n1,x\n2,x\n3,y\n".getBytes)
    // two rows of 600 KB each: 1 MB
    Files.write(Paths.get(dir, "big.csv"), ("id,blob\n1," + "a" * 600000 + "\n2," + "b" * 600000 + "\n").getBytes)
    Seq((1, "a"), (2, "a")).toDF("k", "v").write.parquet(s"$dir/b.parquet")

    val info = new DataInfo()
    val (all, tables) = info.getAllTableInfo(dir)
    // Rows are keyed by the last path segment, so the temp folder's name doesn't matter.
    val rows = all.collect().map(r => r.getString(0).split("/").last -> r).toMap
    assertEquals(Set("a.csv", "big.csv", "b.parquet"), rows.keySet)
    val a = rows("a.csv")
    assertEquals(("csv", 3L, 2L, Seq("id"), 1), (a.getString(1), a.getLong(2), a.getLong(3), a.getAs[Seq[String]](5), a.getInt(6)))
    // The size column is 0 for a file of a few bytes, against 1 for the 1.2-million-byte file.
    assertEquals(0L, a.getLong(4))
    val b = rows("b.parquet")
    assertEquals(("parquet", 2L, 2L, Seq("k")), (b.getString(1), b.getLong(2), b.getLong(3), b.getAs[Seq[String]](5)))
    val big = rows("big.csv")
    assertEquals(1L, big.getLong(4))
    // Every id and every blob is distinct, so both columns are keys.
    assertEquals(Set("id", "blob"), big.getAs[Seq[String]](5).toSet)

    val aPath = tables.map(_._1).find(_.endsWith("a.csv")).get
    // getTableInfo for a.csv yields 3 rows, matching its row count.
    assertEquals(3, info.getTableInfo(dir, aPath).count())

    // The short form starts with the bare file name and drops the format.
    val short = info.getShortTableInfo(info.getTableInfo(dir, aPath), aPath).head
    assertEquals(("a.csv", 3L, 2L, Seq("id")), (short.getString(0), short.getLong(1), short.getLong(2), short.getAs[Seq[String]](3)))
  }

  @Test def tableInfoReadsTsvAndExcelFiles(): Unit = {
    val dir = TestSpark.tempDir()
    Files.write(Paths.get(dir, "t.tsv"), "id\tname\n1\tx\n2\ty\n".getBytes)
    // The Excel file is written through the spark-excel data source with a header row.
    Seq((1, "x"), (2, "y")).toDF("id", "name").write.format("com.crealytics.spark.excel").option("header", "true").save(s"$dir/x.xlsx")
    val rows = new DataInfo().getAllTableInfo(dir)._1.collect().map(r => r.getString(0).split("/").last -> (r.getString(1), r.getLong(2), r.getLong(3))).toMap
    assertEquals(Map("t.tsv" -> ("tsv", 2L, 2L), "x.xlsx" -> ("xlsx", 2L, 2L)), rows)
  }

  @Test def tableInfoKeepsEachFileWithItsOwnTable(): Unit = {
    val dir = TestSpark.tempDir()
    Files.write(Paths.get(dir, "a.csv"), "id\n1\n2\n3\n".getBytes)
    // a folder without a supported file gets an empty table
    Files.createDirectory(Paths.get(dir, "m"))
    Files.write(Paths.get(dir, "m", "notes.txt"), "x".getBytes)
    Files.write(Paths.get(dir, "z.csv"), "id\n1\n".getBytes)
    // Column 2 holds the row counts; folder m gets 0.
    val rows = new DataInfo().getAllTableInfo(dir)._1.collect().map(r => r.getString(0).split("/").last -> r.getLong(2)).toMap
    assertEquals(Map("a.csv" -> 3L, "m" -> 0L, "z.csv" -> 1L), rows)
  }
}
