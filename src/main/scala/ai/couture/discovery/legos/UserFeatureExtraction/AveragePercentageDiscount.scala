/*
 * Computes each user's average percentage discount. load reads interactions and product info,
 * doTransformations inner-joins them on product id and averages a per-row discount for each user,
 * and save writes that table. The steps share state through the vars, so they must run in that
 * order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{avg, col, when}

object AveragePercentageDiscount extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDF: DataFrame = _
  var productInfoDF: DataFrame = _
  var APD: DataFrame = _
  override def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
    productInfoDF = ParquetToDF.getDF(setInputPath("product_info")(taskConfigs))
  }
  override def doTransformations(): Unit = {
    val interactionsProductInfoJoinedData = interactionsDF.join(productInfoDF, interactionsDF("product_id") === productInfoDF("itemid"), "inner")
    // Discount is (1 - booked_rev / mrp) * 100, so booked_rev 750 against mrp 1000 gives 25. A
    // null or zero mrp gives a null discount, which avg skips, so a user with no usable rows gets
    // a null avg_discount.
    APD = interactionsProductInfoJoinedData.filter(col("user_id").isNotNull && col("product_id").isNotNull && col("product_sku_id").isNotNull)
      .select("user_id", "product_id", "product_sku_id", "booked_rev", "mrp").withColumn(
        "discount",
        when(col("mrp").isNotNull && col("booked_rev").isNotNull && col("mrp") =!= 0,
          (functions.lit(1.0) - (col("booked_rev").cast("double") / col("mrp").cast("double"))) * 100
        ).otherwise(null)
      ).groupBy("user_id")
      .agg(
        avg("discount").as("avg_discount")
      ).select("user_id","avg_discount")

  }
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("apd", "APD")(taskConfigs), APD)
  }
}
