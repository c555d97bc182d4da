/*
 * Computes each user's net lifetime order value from the interactions table. load reads it,
 * doTransformations sums booked revenue per user, and save writes the result, with the vars
 * carrying data between these ordered steps.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum, when}

object LifeTimeOrderValue extends ArgumentsSetterUtils with BaseBlocks {

  var interactionsDF: DataFrame = _
  var LTOV: DataFrame = _

  override def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Only purchases and returns count, and returns are negated, so a 500 purchase and a 200
    // return give 300. Rows with a null booked_rev add nothing to the sum.
    LTOV = interactionsDF.filter(col("user_id").isNotNull && col("product_id").isNotNull && col("product_sku_id").isNotNull)
      .filter(col("interaction_type") === "new_purchase" || col("interaction_type") === "return")
      .withColumn(
        "actual_price",
        when(col("interaction_type") === "return", -col("booked_rev")).otherwise(col("booked_rev"))
      ).groupBy("user_id")
      .agg(
        sum("actual_price").as("lifetime_order_value")
      )
  }
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("ltov", "LTOV")(taskConfigs), LTOV)
  }
}
