/*
 * Counts each user's return interactions and saves the totals as parquet; load, doTransformations
 * and save share the vars and must run in that order.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object TotalNoOfReturns extends ArgumentsSetterUtils with BaseBlocks {
  var interactionsDF: DataFrame = _
  var TNOR          : DataFrame = _

  def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
  }

  def doTransformations(): Unit = {
    TNOR = interactionsDF
      .filter(col("user_id").isNotNull && col("product_id").isNotNull && col("product_sku_id").isNotNull)
      .filter(col("interaction_type").equalTo("return"))
      .groupBy("user_id")
      // Number of return interactions per user
      .count()
      .withColumnRenamed("count", "total_no_of_returns")
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("tnor","TNOR")(taskConfigs), TNOR)
  }

}
