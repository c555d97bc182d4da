/*
 * Reads interaction events from Parquet, pairs each user's cart additions with their purchases of
 * the same product, averages the elapsed time per user and writes the result back to Parquet. The
 * two fields carry state between steps, so load, doTransformations and save must run in that
 * order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, round, unix_timestamp}

object AverageCartToCheckoutTime extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDF: DataFrame = _
  var ACTCT : DataFrame = _

  def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions"))
  }

  // Per user, the average time between adding a product to the cart and purchasing it
  def doTransformations(): Unit = {
    // The inner join pairs every cart event with every purchase of the same user and product, so
    // two carts and one purchase yield two pairs. For example, a 5400 second gap becomes 1.5 hours
    // and 0.06 days, and these rounded values are what get averaged.
    ACTCT = interactionsDF
      .filter(col("interaction_type") === "add_to_cart")
      .select("user_id", "product_id", "timestamp")
      .withColumnRenamed("timestamp", "cart_time")
      .join(
        interactionsDF
          .filter(col("interaction_type") === "new_purchase")
          .select("user_id", "product_id", "timestamp")
          .withColumnRenamed("timestamp", "purchase_time"),
        Seq("user_id", "product_id"),
        "inner")
      .withColumn("cart_to_checkout_secs", unix_timestamp(col("purchase_time")) - unix_timestamp(col("cart_time")))
      .withColumn("cart_to_checkout_hours", round(col("cart_to_checkout_secs") / 3600.0, 2))
      .withColumn("cart_to_checkout_days", round(col("cart_to_checkout_secs") / (24 * 3600.0), 2))
      .select("user_id", "product_id", "cart_time", "purchase_time", "cart_to_checkout_hours", "cart_to_checkout_days")
      .groupBy("user_id")
      .agg(
        avg("cart_to_checkout_hours").as("avg_cart_to_checkout_hours"),
        avg("cart_to_checkout_days").as("avg_cart_to_checkout_days")
      )
  }

  def save(): Unit = {
    // ACTCT is null here unless doTransformations has already run.
    DFToParquet.putDF(setOutputPath("actct", "ACTCT"), ACTCT)
  }

}
