/*
 * Counts, for each attribute column of the processed product table, how many distinct products
 * carry each value within each brick, and exports the counts as one pipe-delimited CSV. Each
 * column is aggregated on its own and collected to the driver into a shared buffer. The buffer is
 * then rebuilt as a DataFrame, joined to brick names and segments, sorted and written. The product
 * table is cached first because it is rescanned once per column.
 */
package ai.couture.obelisk.commons.analysis

import ai.couture.obelisk.commons.io.{ParquetToDF, SparkConfig}
import org.apache.log4j.{Level, LogManager}

import scala.collection.mutable.ListBuffer

object ProductAttributeValues {
  val logManager = LogManager.getRootLogger
  logManager.setLevel(Level.ERROR)
  def main(args: Array[String]): Unit = {


    case class AttributeValueCount(attribute: String, value: String, brickId: String, productCount: Long)
    val attributeValueCounts = new ListBuffer[AttributeValueCount]()

    import org.apache.spark.sql.functions._
    val dropColumns = Array[String]("l1code", "l2code", "ordercount", "returncount", "addtobagcount", "closetcount", "name")
    val brickDetails = ParquetToDF.getDF("/data/ecomm/ajio/metadata/BrickDetails").select("P_CODE", "P_NAME", "L1_NAME").toDF("brickid", "brickname", "tlc")

    val prodAttr = ParquetToDF.getDF("/data/ecomm/ajio/processed/productsDB").drop(dropColumns: _*)
    prodAttr.cache()

    // Distinct product count per brick and value, for every attribute column
    val columns = prodAttr.columns
    // productid and brickid are the grouping keys, so they are skipped; every other column left
    // after the drop becomes an attribute.
    for (column <- columns if (column != "productid") && column != "brickid") {
      logManager.error("running for " + column)
      // Commas are stripped from values before grouping, so "a,b" and "ab" fall into one value.
      attributeValueCounts ++= prodAttr.select("productid", "brickid", column).withColumn(column, regexp_replace(col(column), ",", "")).groupBy("brickid", column)
        .agg(countDistinct("productid").as("count")).withColumn("att", lit(column)).select("att", column, "brickid", "count").collect()
        .map(row => (AttributeValueCount(row.getString(0), row.getString(1), row.getString(2), row.getLong(3))))
    }

    logManager.error("All ran")
    val sparkSession = SparkConfig.getSparkSession
    val sc = SparkConfig.getSparkSession.sparkContext

    // The inner join on brickid drops counts whose brick has no row in BrickDetails; BRICK_FILTER
    // joins id and name with an underscore.
    var finalDF = sparkSession.createDataFrame(sc.parallelize(attributeValueCounts.map(x => (x.attribute, x.value, x.brickId, x.productCount)))).toDF("attribute", "value", "brickid", "productCount").join(brickDetails, Seq("brickid"))
      .withColumn("brickfilter", concat_ws("_", col("brickid"), col("brickname"))).select("attribute", "value", "brickid", "brickname", "tlc", "productCount", "brickfilter")
      .toDF("ATTRIBUTE", "ATTVALUE", "BRICKID", "BRICKNAME", "SEGMENT", "POCOUNT", "BRICK_FILTER")
    finalDF = finalDF.orderBy(asc("attribute"), asc("value"))
    // coalesce(1) yields a single output file, and overwrite replaces any earlier export.
    finalDF.coalesce(1).write.option("delimiter", "|").option("header", "true").mode("overwrite").csv("/AnalysisExports/DeepAnalysis/BrickAttributeValueCollection")

  }
}
