/*
 * Brings arbitrary DataFrames into two fixed column layouts, one for similarity scores between
 * product SKUs and one for product attributes. Both public builders pass their input and a schema
 * to one private routine, which casts the columns that are present, fills in the missing ones and
 * selects the result in schema order.
 */
package ai.couture.obelisk.commons.serving.format

import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, functions => F}

/**
  * Formats to the desired Schema for Similar Products data sources
  */
object SimilarProducts {

  private val similarProductsSchema = new StructType(Array(
    StructField("productskuid", StringType),
    StructField("simproductskuid", StringType),
    StructField("score", DoubleType)
  ))

  /**
   * This is the layout for buildProductAttributesDF: price, discount and quantity fields are
   * doubles, and the rest are strings.
   */
  private val productAttributesSchema = new StructType(Array(
    StructField("productskuid", StringType),
    StructField("productcode", StringType),
    StructField("productname", StringType),
    StructField("productdescription", StringType),
    StructField("productqualifier", StringType),
    StructField("producturl", StringType),
    StructField("productimageurl", StringType),
    StructField("productthumbnailimageurl", StringType),
    StructField("mrp", DoubleType),
    StructField("sp", DoubleType),
    StructField("discountamount", DoubleType),
    StructField("discountpercentage", DoubleType),
    StructField("categoryid", StringType),
    StructField("categoryname", StringType),
    StructField("storeproductid", StringType),
    StructField("brandname", StringType),
    StructField("brandid", StringType),
    StructField("availablequantity", DoubleType),
    StructField("availableskuoptions", StringType),
    StructField("couponstatus", StringType)
  ))

  def buildSimilarProductsDF(sp: DataFrame): DataFrame = buildStandardDF(sp, similarProductsSchema)

  def buildProductAttributesDF(pa: DataFrame): DataFrame = buildStandardDF(pa, productAttributesSchema)

  private def buildStandardDF(df: DataFrame, standardSchema: StructType) = {
    // Presence is decided by exact name equality between the input columns and the schema field
    // names.
    val existingColumns = df.columns.toSet
    val allColumns = standardSchema.fields.map(_.name).toSet
    // withColumn on an existing name replaces that column, so the cast step changes types without
    // adding columns. For example, a string "12.5" in mrp becomes 12.5.
    var out = df
    (allColumns intersect existingColumns).foreach(c => out = out.withColumn(standardSchema(c).name, F.col(standardSchema(c).name).cast(standardSchema(c).dataType)))
    (allColumns diff existingColumns).foreach(c => {
      // Missing columns get a non-null default, so an absent score reads 0.0 rather than null, and
      // an absent productname reads "".
      standardSchema(c).dataType match {
        case StringType => out = out.withColumn(c, F.lit(""))
        case DoubleType => out = out.withColumn(c, F.lit(0d))
        // Both schemas hold only StringType and DoubleType fields, so neither builder reaches this
        // branch.
        case _ => ;
      }
    })
    // Only the schema's columns are kept, in schema order, so any extra input columns are dropped.
    out.select(standardSchema.fieldNames.map(F.col): _*)
  }


}
