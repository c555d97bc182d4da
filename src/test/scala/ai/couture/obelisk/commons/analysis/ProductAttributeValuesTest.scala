/*
 * Writes a brick table and a product table to the fixed paths ProductAttributeValues.main reads.
 * It then runs main and checks the pipe-delimited CSV export for its column order and its one row.
 */
package ai.couture.obelisk.commons.analysis

import ai.couture.TestSpark
import ai.couture.obelisk.commons.io.{CSVToDF, DFToParquet}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProductAttributeValuesTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def exportsDistinctProductCountsPerBrickAttributeValue(): Unit = {
    DFToParquet.putDF("/data/ecomm/ajio/metadata/BrickDetails", Seq(("b1", "Shirts", "Men")).toDF("P_CODE", "P_NAME", "L1_NAME"))
    DFToParquet.putDF("/data/ecomm/ajio/processed/productsDB",
      Seq(("p1", "b1", "red,", "x"), ("p2", "b1", "red", "y"), ("p3", "b2", "blue", "z")).toDF("productid", "brickid", "colour", "name"))
    ProductAttributeValues.main(Array())
    val out = CSVToDF.getDF("/AnalysisExports/DeepAnalysis/BrickAttributeValueCollection", delimiter = '|')
    assertEquals(Seq("ATTRIBUTE", "ATTVALUE", "BRICKID", "BRICKNAME", "SEGMENT", "POCOUNT", "BRICK_FILTER"), out.columns.toSeq)
    // "red," and "red" count as one value of b1, with POCOUNT 2. p3's brick b2 is not in
    // BrickDetails, and the name column yields no row.
    assertEquals(Seq(Seq("colour", "red", "b1", "Shirts", "Men", "2", "b1_Shirts")), out.collect().map(_.toSeq).toSeq)
  }
}
