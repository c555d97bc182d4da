/*
 * Computes each user's mean gap between distinct order timestamps in the interaction data and
 * writes the result as parquet. The shared vars start null, so load, doTransformations and save
 * must run in that order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object AverageIntervalOrders extends ArgumentsSetterUtils with BaseBlocks {
  var interactionsDF: DataFrame = _
  var AIO: DataFrame = _

  override def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
  }

  override def doTransformations(): Unit = {
    AIO = interactionsDF
      .filter(col("user_id").isNotNull
        && col("product_id").isNotNull
        && col("product_sku_id").isNotNull)
      .filter(col("interaction_type") === "orders")
      .withColumn("ts", col("timestamp"))
      .select("user_id", "ts").distinct()
      .withColumn("prev_ts", lag("ts", 1).over(Window.partitionBy("user_id").orderBy("ts")))
      .withColumn("interval_secs", unix_timestamp(col("ts")) - unix_timestamp(col("prev_ts")))
      .where(col("interval_secs").isNotNull)
      .groupBy("user_id")
      .agg(
        avg("interval_secs").as("avg_order_interval_secs")
      )
      .withColumn("avg_order_interval_days", round(col("avg_order_interval_secs") / 86400, 2))
      .select("user_id", "avg_order_interval_secs", "avg_order_interval_days")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("aio","AIO")(taskConfigs), AIO)
  }
}
