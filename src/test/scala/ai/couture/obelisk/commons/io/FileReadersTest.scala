/*
 * Exercises the file reader objects. Each test writes data with a matching writer or with Spark
 * itself into a fresh temp folder, then reads it back through getDF with the options under test.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileReadersTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private def people = Seq(("a", 1), ("b", 2), ("c", 3)).toDF("name", "age")

  /**
   * Writes text straight to the path, creating parent folders.
   */
  private def writeText(path: String, text: String): Unit = HdfsUtils.writePlainText(text, path)

  @Test def csvWithHeaderDelimiterSchemaAndInference(): Unit = {
    val path = TestSpark.tempDir() + "/p.csv"
    writeText(path, "name;age\na;1\nb;2\na;1\n")
    // The header gives the column names, the repeated "a;1" row is dropped, and inferSchema makes
    // age an integer.
    val inferred = CSVToDF.getDF(path, doDropDuplicates = true, delimiter = ';', inferSchema = true)
    assertEquals(IntegerType, inferred.schema("age").dataType)
    assertEquals(Set(("a", 1), ("b", 2)), inferred.as[(String, Int)].collect().toSet)
    val schema = StructType(Seq(StructField("n", StringType), StructField("k", StringType)))
    // A given schema renames columns by position while the header line is still skipped, so the
    // first row is the data row a,1 as strings.
    assertEquals(Seq("a", "1"), CSVToDF.getDF(path, delimiter = ';', schema = schema).head().toSeq)
    // Without the header flag, the header line comes back as the first data row.
    assertEquals(Seq("name", "age"), CSVToDF.getDF(path, containsHeader = false, delimiter = ';').head().toSeq)
  }

  @Test def missingPathsFailWithTheirCodes(): Unit = {
    val missing = TestSpark.tempDir() + "/none"
    // f is by-name, so the read only runs inside assertThrows.
    def message(f: => Any): String = assertThrows(classOf[Exception], () => f).getMessage
    // A single missing path gives code CTR101 and an array of paths gives CTR102, except Avro,
    // which reports CTR102 for a single path too.
    assertTrue(message(CSVToDF.getDF(missing)).startsWith("CTR101"))
    assertTrue(message(CSVToDF.getDF(Array(missing))).startsWith("CTR102"))
    assertTrue(message(ParquetToDF.getDF(missing)).startsWith("CTR101"))
    assertTrue(message(ParquetToDF.getDF(Array(missing))).startsWith("CTR102"))
    assertTrue(message(AvroToDF.getDF(missing)).startsWith("CTR102"))
    assertTrue(message(ORCToDF.getDF(missing)).startsWith("CTR101"))
    assertTrue(message(TextToDF.getDF(missing)).startsWith("CTR101"))
    assertTrue(message(JsonToDF.getDF(missing)).startsWith("CTR101"))
    assertTrue(message(XMLToDF.getDF(missing, "r", "p")).startsWith("CTR101"))
  }

  @Test def parquetFolderSchemaBasePathDefaultSchemaAndSeveralPaths(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/t", people.withColumn("x", lit("p")), partitionedColumn = "age")
    assertEquals(3L, ParquetToDF.getDF(dir + "/t").count())
    val nameOnly = StructType(Seq(StructField("name", StringType)))
    // A schema lacking age still returns age, added back from the partition folder names.
    assertEquals(Seq("name", "age"), ParquetToDF.getDF(dir + "/t", schema = nameOnly).columns.toSeq)
    val part = ParquetToDF.getDF(dir + "/t/age=2", basePath = dir + "/t")
    // basePath keeps the partition column when reading one partition folder, placed after the data
    // columns.
    assertEquals(Seq(("b", "p", 2)), part.as[(String, String, Int)].collect().toSeq)
    assertEquals(Seq("name", "age"), ParquetToDF.getDF(dir + "/t/age=2", schema = nameOnly, basePath = dir + "/t").columns.toSeq)
    HdfsUtils.createPath(dir + "/empty")
    // An empty folder returns an empty frame with defaultSchema.
    val empty = ParquetToDF.getDF(dir + "/empty", defaultSchema = nameOnly)
    assertEquals(nameOnly, empty.schema)
    assertEquals(0L, empty.count())
    assertEquals(2L, ParquetToDF.getDF(Array(dir + "/t/age=1", dir + "/t/age=3")).count())
    // getDFValidFiles skips the missing path and reads only age=1.
    assertEquals(1L, ParquetToDF.getDFValidFiles(Array(dir + "/t/age=1", dir + "/none")).count())
  }

  @Test def orcAvroJsonAndTextRoundTrips(): Unit = {
    val dir = TestSpark.tempDir()
    DFToORC.putDF(dir + "/orc", people)
    assertEquals(6, ORCToDF.getDF(dir + "/orc").as[(String, Int)].collect().map(_._2).sum)
    // With inferSchema, the ORC array read skips the missing folder and returns the 3 rows.
    assertEquals(3L, ORCToDF.getDF(Array(dir + "/orc", dir + "/none"), inferSchema = true).count())

    people.write.format("avro").save(dir + "/avro")
    assertEquals(Set("a", "b", "c"), AvroToDF.getDF(dir + "/avro").as[(String, Int)].collect().map(_._1).toSet)

    DFToJSON.putDF(dir + "/json", people)
    val json = JsonToDF.getDF(dir + "/json")
    // JSON inference types the ages as Long.
    assertEquals(Set(("a", 1L), ("b", 2L), ("c", 3L)), json.select("name", "age").as[(String, Long)].collect().toSet)
    // numPartitions sets the partition count of the result.
    assertEquals(3, JsonToDF.getDF(dir + "/json", numPartitions = 3).rdd.getNumPartitions)

    DFToText.putDF(dir + "/text", people.select("name").union(Seq("a").toDF("name")))
    // The union adds a second "a", which doDropDuplicates removes.
    assertEquals(Seq("a", "b", "c"), TextToDF.getDF(dir + "/text", doDropDuplicates = true).as[String].collect().sorted.toSeq)
    // A frame with two columns is rejected when written as text.
    assertThrows(classOf[IllegalArgumentException], () => DFToText.putDF(dir + "/text2", people))
  }

  @Test def xmlRoundTrip(): Unit = {
    val path = TestSpark.tempDir() + "/xml"
    DFToXML.putDF(path, people, "people", "person")
    val read = XMLToDF.getDF(path, "people", "person")
    assertEquals(Set(("a", 1L), ("b", 2L), ("c", 3L)), read.select("name", "age").as[(String, Long)].collect().toSet)
    // Turning inference off reads age as a string.
    assertEquals(StringType, XMLToDF.getDF(path, "people", "person", inferSchema = false).schema("age").dataType)
  }

  @Test def excelWithDataAddress(): Unit = {
    val path = TestSpark.tempDir() + "/book.xlsx"
    people.write.format("com.crealytics.spark.excel").option("header", "true")
      .option("dataAddress", "'Sheet1'!B2").save(path)
    val read = ExcelToDF.getDF(path, dataAddress = "'Sheet1'!B2", inferSchema = true)
    assertEquals(Seq("name", "age"), read.columns.toSeq)
    assertEquals(Seq("a", "b", "c"), read.collect().map(_.getString(0)).toSeq)
    // Age is parsed through its string form, since its numeric type after inference is not pinned
    // here.
    assertEquals(3.0, read.collect().map(_.get(1).toString.toDouble).max)
  }

  @Test def deltaLatestFilterAndVersion(): Unit = {
    val path = TestSpark.tempDir() + "/delta"
    DFToDelta.putDF(path, people)
    // The second write appends one row, creating a second table version.
    DFToDelta.putDF(path, Seq(("d", 4)).toDF("name", "age"), "append")
    assertEquals(4L, DeltaToDF.getDF(path).count())
    // The filter pair is a column name and a value.
    assertEquals(Seq("d"), DeltaToDF.getDF(path, Some(("age", "4"))).as[(String, Int)].collect().map(_._1).toSeq)
    // Version 0 is the first write, before the append.
    assertEquals(3L, DeltaToDF.getDF(path, 0L).count())
    assertTrue(assertThrows(classOf[Exception], () => DeltaToDF.getDF(path, 7L)).getMessage.contains("version 7"))
    // Unlike the other readers, a missing Delta path is not reported with a CTR code.
    assertTrue(assertThrows(classOf[Exception], () => DeltaToDF.getDF(path + "x")).getMessage.startsWith("Path does not exist"))
  }
}
