/*
 * Computes each user's average purchase-bag value from interaction and product data read as
 * parquet. The three methods share state through the vars: load fills both input frames,
 * doTransformations builds ABV from them, and save writes ABV out, so they must run in that order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, collect_set, sum}

object AverageBagValue extends ArgumentsSetterUtils with BaseBlocks{

  var interactionsDF:DataFrame = _
  var productInfoDF:DataFrame = _
  var ABV:DataFrame = _

  def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
    productInfoDF = ParquetToDF.getDF(setInputPath("product_info")(taskConfigs))
  }

  def doTransformations(): Unit = {
    val interactionsProductInfoJoinedData = interactionsDF.join(productInfoDF,interactionsDF("product_id") === productInfoDF("itemid"),"inner")
    // A bag is the set of purchase rows sharing user_id and timestamp, and its value is the sum of
    // mrp. For example, items at 500 and 300 in one bag and 400 in another give an average of 600.
    ABV = interactionsProductInfoJoinedData.filter(col("interaction_type") === "new_purchase").
      groupBy("user_id","timestamp").
      agg(collect_set("product_id")
        .as("products_in_bag"),sum("mrp").as("bag_value"))
      .groupBy("user_id")
      .agg(avg("bag_value").as("avg_bag_value"))
  }

  def save(): Unit ={
    DFToParquet.putDF(setOutputPath("abv", "ABV")(taskConfigs), ABV)
  }
}
