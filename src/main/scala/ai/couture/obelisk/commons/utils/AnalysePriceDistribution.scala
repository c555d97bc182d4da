package ai.couture.obelisk.commons.utils

import org.apache.spark.sql._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.SparkConfig._
import ai.couture.obelisk.commons.io.DFToParquet._
import ai.couture.obelisk.commons.io.ParquetToDF._

import scala.collection.mutable

/**
 * Identify the price range for each category.
 * The results are stored under the temporary price bucket path,
 * where each listing will have an assigned price bucket
 *
 * E.g
 * listing1 belongs to Watches category which is brick 49
 * listing1 has price range of $100 to $200. Thus,
 *
 * listing1 will have
 * priceBucket = x
 */
class AnalysePriceDistribution {
  // these are the column names in the input parquet
  // users of this class can call the respective set functions
  // to define these values
  private var brickColumn = ""
  private var itemColumn = ""
  private var priceColumn = ""

  def setBrickColumn(brick: String): this.type = {
    this.brickColumn = brick
    this
  }

  def setItemColumn(item: String): this.type = {
    this.itemColumn = item
    this
  }

  def setPriceColumn(price: String): this.type = {
    this.priceColumn = price
    this
  }

  def getPriceBucketInfo(outputPath: String, data: DataFrame, temporaryPriceBucketFilename: String,
                         quantilePoints: Array[Double] = Array(0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9)) = {
    // The bucketing UDF takes a Double, so any other price type is rejected here before any output
    // is written.
    require(data.schema(priceColumn).dataType == DoubleType, s"$priceColumn column has to be of type double")

    // Each brick is written below this path and read back with a wildcard, so leftovers from an
    // earlier run would be merged in.
    HdfsUtils.delete(s"$outputPath/$temporaryPriceBucketFilename")

    var pbList: mutable.ListBuffer[Row] = mutable.ListBuffer()
    val bricksList: Iterable[String] = data.select(brickColumn).dropDuplicates().collect().map(_.getString(0))

    bricksList.foreach { brick =>
      // Non-positive prices are excluded from both the cut points and the bucketed output.
      var dfBrick = data.filter(col(brickColumn) === brick && col(priceColumn) > 0).select(itemColumn, priceColumn)

      // A relative error of 0 asks for exact quantiles.
      val pdArray = dfBrick.stat.approxQuantile(priceColumn, quantilePoints, 0)
      // The cut points (nine by default) padded with 0 and Double.MaxValue give boundaries indexed
      // 0 to quantilePoints.length + 1; bucket i spans boundary i to i+1.
      val pdArrayNew = Array(0.0) ++ pdArray ++ Array(Double.MaxValue)
      val pbList_brick = pdArrayNew.zipWithIndex.map(x => (x._1, x._2, brick))
      val pbList_brick_rows = pbList_brick.map(x => Row(x._1, x._2, x._3))
      pbList ++= pbList_brick_rows

      dfBrick = dfBrick
        .transform(assignPriceBucket(pdArray))
        .drop(priceColumn)
      putDF(s"$outputPath/$temporaryPriceBucketFilename/$brick", dfBrick)
    }

    val priceCategory = getDF(s"$outputPath/$temporaryPriceBucketFilename/*")

    val spark = getSparkSession
    import spark.implicits._

    val priceRange = pbList.map(
      row => (row.getDouble(0), row.getInt(1), row.getString(2))
    )
      .toDF(priceColumn, PRICEBUCKET, brickColumn)

    val priceWindow = Window.partitionBy(brickColumn).orderBy(priceColumn)
    val priceRangeResult = priceRange
      .withColumn("pricenext", lead(priceColumn, 1).over(priceWindow))
      .filter(col(PRICEBUCKET) =!= quantilePoints.length + 1)
      .withColumn("pricerange", concat(col(priceColumn), lit("-"), col("pricenext")))
      .select(brickColumn, PRICEBUCKET, "pricerange")
      .orderBy(brickColumn, PRICEBUCKET)

    (priceCategory, priceRangeResult)
  }

  private def assignPriceBucket(priceDistributionArray: Array[Double])(df: DataFrame): DataFrame = {
    val assignBucketUDF = udf { p: Double =>
      var i: Int = 0
      // The bucket is the count of cut points at or below p. With cuts 10, 20, …, 90: p=5 gives 0,
      // p=20 gives 2, p=95 gives 9.
      while (i < priceDistributionArray.length && (p - priceDistributionArray(i) >= 0)) {
        i = i + 1
      }
      i
    }

    df.withColumn(PRICEBUCKET, assignBucketUDF(col(priceColumn)))
  }
}
