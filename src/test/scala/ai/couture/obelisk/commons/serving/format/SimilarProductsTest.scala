/*
 * Checks that the serving-format builders cast and pick columns into fixed schemas.
 * Similar-product rows keep three columns, with string ids and a double score. Product-attribute
 * rows are widened to twenty columns, with defaults for the ones the input lacks.
 */
package ai.couture.obelisk.commons.serving.format

import ai.couture.TestSpark
import org.apache.spark.sql.types.{DoubleType, StringType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SimilarProductsTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def buildsTheStandardSchemas(): Unit = {
    // The input has an int id, a string score and an extra column "other", which the builder
    // drops.
    val sp = SimilarProducts.buildSimilarProductsDF(Seq((1, "p2", "0.5", "x")).toDF("productskuid", "simproductskuid", "score", "other"))
    assertEquals(Seq("productskuid", "simproductskuid", "score"), sp.columns.toSeq)
    assertEquals(StringType, sp.schema("productskuid").dataType)
    val row = sp.first()
    assertEquals(("1", "p2", 0.5), (row.getAs[String]("productskuid"), row.getAs[String]("simproductskuid"), row.getAs[Double]("score")))

    val pa = SimilarProducts.buildProductAttributesDF(Seq(("p1", "100")).toDF("productskuid", "mrp"))
    assertEquals(20, pa.columns.length)
    assertEquals(Seq("productskuid", "productcode", "productname"), pa.columns.take(3).toSeq)
    assertEquals(DoubleType, pa.schema("mrp").dataType)
    val r = pa.first()
    // The "100" mrp is cast to 100.0, while the absent sp and brandname default to 0.0 and the
    // empty string.
    assertEquals((100.0, 0.0, ""), (r.getAs[Double]("mrp"), r.getAs[Double]("sp"), r.getAs[String]("brandname")))
  }
}
