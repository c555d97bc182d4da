/*
 * Builds per-user category breadth: interactions joined to product info, zero-count rows dropped,
 * then each user's distinct l1code, l2code and brickname values with their counts, saved as
 * parquet. load, doTransformations and save share the object's vars, so they must run in that
 * order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TotalNoOfCategories extends ArgumentsSetterUtils with BaseBlocks {
  var interactionsDF: DataFrame = _
  var productInfoDF : DataFrame = _
  var TNOC          : DataFrame = _

  def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
    productInfoDF = ParquetToDF.getDF(setInputPath("product_info")(taskConfigs))
  }

  def doTransformations(): Unit = {
    // The inner join drops interactions whose product_id matches no itemid, so those products add
    // nothing to any set.
    val interactionsProductInfoJoinedData = interactionsDF.join(productInfoDF,
      interactionsDF("product_id") === productInfoDF("itemid") ,
      joinType = "inner")

    TNOC = interactionsProductInfoJoinedData.select("user_id" , "l1code" , "l2code" , "brickname" , "interaction_count")
      .filter(col("interaction_count") =!= 0)
      .groupBy("user_id")
      .agg(
        collect_set("l1code").as("l1codes_purchases"),
        collect_set("l2code").as("l2codes_purchases"),
        collect_set("brickname").as("bricks_purchased")
      )
      .withColumn("num_l1codes_purchased", size(col("l1codes_purchases")))
      .withColumn("num_l2codes_purchased", size(col("l2codes_purchases")))
      .withColumn("num_bricks_purchased", size(col("bricks_purchased")))
      .select("user_id", "l1codes_purchases", "l2codes_purchases", "bricks_purchased",
        "num_l1codes_purchased", "num_l2codes_purchased", "num_bricks_purchased")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("tnoc","TNOC")(taskConfigs), TNOC)
  }
}
