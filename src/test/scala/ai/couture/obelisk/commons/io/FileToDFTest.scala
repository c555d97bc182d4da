/*
 * FileToDF.getDF picks a reader from the path's extension, or, for a folder, from the extension of
 * the files inside. These tests cover single files, folders, and a folder mixing two kinds.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import org.apache.spark.sql.types.IntegerType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileToDFTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private def people = Seq(("a", 1), ("b", 2)).toDF("name", "age")

  @Test def readsFilesByExtension(): Unit = {
    val dir = TestSpark.tempDir()
    HdfsUtils.writePlainText("name,age\na,1\nb,2\n", dir + "/p.csv")
    val csv = FileToDF.getDF(dir + "/p.csv", inferSchema = true)
    assertEquals(IntegerType, csv.schema("age").dataType)
    HdfsUtils.writePlainText("name\tage\na\t1\n", dir + "/p.tsv")
    // The delimiter is passed for a .tsv file, and the header row is skipped, leaving a,1.
    assertEquals(Seq("a", "1"), FileToDF.getDF(dir + "/p.tsv", delimiter = '\t').head().toSeq)
    people.write.format("com.crealytics.spark.excel").option("header", "true").option("dataAddress", "'S'!C3").save(dir + "/p.xlsx")
    // The dataAddress option reaches the Excel reader, so the table at C3 is found.
    val excel = FileToDF.getDF(dir + "/p.xlsx", dataAddress = "'S'!C3")
    assertEquals(Seq("name", "age"), excel.columns.toSeq)
    assertEquals(Seq("a", "b"), excel.collect().map(_.getString(0)).toSeq)
    HdfsUtils.writePlainText("<ROWS><ROW><name>a</name></ROW><ROW><name>b</name></ROW></ROWS>", dir + "/p.xml")
    // XML under ROWS/ROW tags is read with no tags passed, giving one name column.
    assertEquals(Seq("a", "b"), FileToDF.getDF(dir + "/p.xml").as[String].collect().toSeq)
  }

  @Test def readsFolderOfOneExtensionAndRejectsMixed(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/pq", people)
    assertEquals(Set(("a", 1), ("b", 2)), FileToDF.getDF(dir + "/pq").as[(String, Int)].collect().toSet)
    DFToORC.putDF(dir + "/orc", people)
    // A folder with no extension in its name is read according to the files it holds.
    assertEquals(2L, FileToDF.getDF(dir + "/orc").count())
    DFToORC.putDF(dir + "/dup.orc", people.union(people.limit(1)))
    assertEquals(2L, FileToDF.getDF(dir + "/dup.orc", doDropDuplicates = true).count())
    // A given schema limits the columns read.
    assertEquals(Seq("name"), FileToDF.getDF(dir + "/dup.orc", schema = people.select("name").schema).columns.toSeq)
    DFToParquet.putDF(dir + "/byAge", people, partitionedColumn = "age")
    assertEquals(Set(("a", 1), ("b", 2)), FileToDF.getDF(dir + "/byAge").as[(String, Int)].collect().toSet)
    spark.sparkContext.parallelize(Seq("a", "b"), 2).saveAsTextFile(dir + "/lines")
    // Part files without an extension are read as text lines.
    assertEquals(Seq("a", "b"), FileToDF.getDF(dir + "/lines").as[String].collect().sorted.toSeq)
    HdfsUtils.writePlainText("name,age\na,1\n", dir + "/mixed/a.csv")
    HdfsUtils.writePlainText("x\n", dir + "/mixed/b.txt")
    // Mixing .csv and .txt files in one folder is rejected with CTR101.
    assertTrue(assertThrows(classOf[Exception], () => FileToDF.getDF(dir + "/mixed")).getMessage.startsWith("CTR101"))
  }
}
