/*
 * Computes, for each user, the summed booked_rev of new_purchase interactions whose user, product
 * and SKU also appear in a return interaction. The interactions are read in load into a shared
 * field, and doTransformations fills TVOR. That means load must run before doTransformations,
 * which must run before save.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TotalValueOfReturn extends ArgumentsSetterUtils with BaseBlocks{

  var interactionsDF : DataFrame = _
  var TVOR : DataFrame = _

  override def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
  }

  override def doTransformations(): Unit = {
    // Rows with any null key are dropped on both sides before the inner join. Duplicate keys
    // multiply the rows. For example, two returns and purchases of 100 and 50 for one SKU give
    // four rows, so the user sums to 300. booked_rev comes only from the purchase side.
    TVOR = interactionsDF.filter(col("user_id").isNotNull && col("product_id").isNotNull && col("product_sku_id").isNotNull)
      .filter(col("interaction_type") === "return")
      .select("user_id","product_id","product_sku_id")
      .join(interactionsDF.filter(col("user_id").isNotNull && col("product_id").isNotNull && col("product_sku_id").isNotNull).filter(col("interaction_type") === "new_purchase"),Seq("user_id","product_id","product_sku_id"),"inner")
      .select("user_id","product_id","product_sku_id","booked_rev")
      .groupBy("user_id")
      .agg(sum("booked_rev").as("total_value_of_return"))
  }

  override def save(): Unit = {
  DFToParquet.putDF(setOutputPath("tvor","TVOR")(taskConfigs),TVOR)
  }
}
