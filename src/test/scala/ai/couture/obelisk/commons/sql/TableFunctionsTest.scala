/*
 * Checks column-name normalisation. removeAndUnifyCol strips punctuation, spaces and case from
 * names and merges columns that collapse to the same name by taking the non-null value. It also
 * drops the é column. columnNameMapper renames columns from a mapper.csv read under
 * Constants.COLUMN_MAPPER_PATH.
 */
package ai.couture.obelisk.commons.sql

import java.io.File
import java.nio.file.{Files, Paths}

import ai.couture.TestSpark
import ai.couture.obelisk.commons.Constants
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TableFunctionsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def removeAndUnifyColMergesAndRenames(): Unit = {
    val df = Seq(("a", null, "n", "z"), (null, "b", "m", "z")).toDF("Product.Name", "productname", "Brand Name", "é")
    val out = df.transform(TableFunctions.removeAndUnifyCol())
    assertEquals(Set("productname", "brandname"), out.columns.toSet)
    // Row 1 takes "a" from Product.Name and row 2 takes "b" from productname.
    assertEquals(Set(("a", "n"), ("b", "m")), out.select("productname", "brandname").collect().map(r => (r.getString(0), r.getString(1))).toSet)
  }

  @Test def columnNameMapperReadsTheMapperCsv(): Unit = {
    val dir = new File(Constants.COLUMN_MAPPER_PATH)
    Files.createDirectories(dir.toPath)
    // The CSV has an old,new header and two mappings. The finally block deletes the directory so
    // the file does not outlive the test.
    Files.write(Paths.get(dir.getPath, "mapper.csv"), "old,new\nprod_name,productname\ncolour,color\n".getBytes)
    try {
      val df = Seq(("a", null, "red"), (null, "b", "blue")).toDF("prod_name", "productname", "colour")
      val out = TableFunctions.columnNameMapper(df)
      assertEquals(Set("productname", "color"), out.columns.toSet)
      // prod_name is renamed onto the existing productname, and the two merge row by row into the
      // non-null value.
      assertEquals(Set(("a", "red"), ("b", "blue")), out.select("productname", "color").collect().map(r => (r.getString(0), r.getString(1))).toSet)
    } finally FileUtils.deleteDirectory(dir)
  }
}
