/*
 * Writes small sales frames with the DFTo* writers and inspects the result: the folder layout, the
 * rows read back, or the Delta table properties.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import io.delta.tables.DeltaTable
import org.apache.spark.sql.SaveMode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileWritersTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private def sales = Seq(("x", "d1", 1L), ("y", "d1", 2L), ("x", "d2", 3L)).toDF("k", "day", "qty")

  /**
   * Returns the names of the entries directly under a path, including the _SUCCESS marker.
   */
  private def names(path: String): Set[String] = HdfsUtils.getListOfFiles(path).map(_.getName).toSet

  @Test def csvPartitionedOnSeveralColumnsAndAsOneFile(): Unit = {
    val dir = TestSpark.tempDir()
    // Partition columns nest in the order given: day folders first, then k folders inside them.
    DFToCSV.putDFMultiColumnPartition(dir + "/multi", sales, Seq("day", "k"))
    assertEquals(Set("_SUCCESS", "day=d1", "day=d2"), names(dir + "/multi"))
    assertEquals(Set("k=x", "k=y"), names(dir + "/multi/day=d1"))
    // Reading the top folder gathers rows from every nested partition.
    assertEquals(3L, CSVToDF.getDF(dir + "/multi").count())

    // Three input partitions still end as one named file that reads back whole.
    DFToCSV.putDFSingleFile(sales.repartition(3), dir + "/single", "sales.csv")
    assertEquals(3L, CSVToDF.getDF(dir + "/single/sales.csv").count())
  }

  @Test def csvRetriesNestedColumnsOnEveryCall(): Unit = {
    val dir = TestSpark.tempDir()
    val nested = Seq(("x", Seq(1, 2))).toDF("k", "v")
    (1 to 4).foreach(i => DFToCSV.putDF(s"$dir/$i", nested))
    // The array is written as the text "[1, 2]".
    assertEquals("[1, 2]", CSVToDF.getDF(s"$dir/4").head().getString(1))
    // compatibility = "json" writes the array as tab-separated JSON text. k goes into folder
    // names, so v is the first column read back.
    DFToCSV.putDF(s"$dir/json", nested, compatibility = "json", partitionedColumn = "k")
    assertEquals("[1,2]", CSVToDF.getDF(s"$dir/json", delimiter = '\t').head().getString(0))
  }

  @Test def parquetPartitionedOrNot(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/one", sales, partitionedColumn = "day")
    assertEquals(Set("_SUCCESS", "day=d1", "day=d2"), names(dir + "/one"))
    DFToParquet.putDF(dir + "/two", sales, Array("day", "k"), SaveMode.Append)
    // With Append and two partition columns, only k=x has rows for d2.
    assertEquals(Set("k=x"), names(dir + "/two/day=d2"))
    // An array holding one empty name writes without partitioning, keeping all three rows (1+2+3 =
    // 6).
    DFToParquet.putDF(dir + "/none", sales, Array(""))
    assertEquals(6L, ParquetToDF.getDF(dir + "/none").as[(String, String, Long)].collect().map(_._3).sum)
  }

  @Test def textPartitioned(): Unit = {
    val path = TestSpark.tempDir() + "/text"
    // Each text file holds only k, while day becomes the folder names.
    DFToText.putDF(path, sales.select("k", "day"), doPartitionByColumnName = true, partitionedColumn = "day")
    assertEquals(Set("_SUCCESS", "day=d1", "day=d2"), names(path))
    assertEquals(Set("x", "y"), TextToDF.getDF(path + "/day=d1").as[String].collect().toSet)
  }

  @Test def deltaWriteKeepsRetentionProperties(): Unit = {
    val path = TestSpark.tempDir() + "/delta"
    DFToDelta.putDF(path, sales, partitionedColumn = "day", logRetentionDuration = "40 days")
    val props = DeltaTable.forPath(spark, path).detail().select("properties").as[Map[String, String]].head()
    assertEquals(Some("40 days"), props.get("delta.logRetentionDuration"))
    // The deleted-file retention is set to 10 days even though only the log retention was passed.
    assertEquals(Some("10 days"), props.get("delta.deletedFileRetentionDuration"))
    // The mode errorifexists fails because the table already exists.
    assertThrows(classOf[Exception], () => DFToDelta.putDF(path, sales, "errorifexists"))
  }

  @Test def deltaMergeAddsMatchedAndInsertsNew(): Unit = {
    val path = TestSpark.tempDir() + "/merge"
    DFToDelta.putMergeDF(path, sales, Seq("k", "day"), Seq("qty"), partitionedColumn = "day")
    DFToDelta.putMergeDF(path, Seq(("x", "d1", 10L), ("z", "d2", 5L)).toDF("k", "day", "qty"), Seq("k", "day"), Seq("qty"))
    val rows = DeltaToDF.getDF(path).as[(String, String, Long)].collect().toSet
    // Rows matching on k and day add their qty (x,d1: 1+10 = 11), z,d2 is inserted, and unmatched
    // rows stay as they were.
    assertEquals(Set(("x", "d1", 11L), ("y", "d1", 2L), ("x", "d2", 3L), ("z", "d2", 5L)), rows)
    val props = DeltaTable.forPath(spark, path).detail().select("properties").as[Map[String, String]].head()
    // With no retention passed, the log retention is 30 days.
    assertEquals(Some("30 days"), props.get("delta.logRetentionDuration"))
  }
}
