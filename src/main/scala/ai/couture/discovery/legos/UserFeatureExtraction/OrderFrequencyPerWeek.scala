package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object OrderFrequencyPerWeek extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Set by load and doTransformations, so call load, doTransformations, then save.
   */
  var interactionsDF, OFPW: DataFrame = _

  def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions"))
  }

  /**
   * Orders are distinct (user_id, timestamp) pairs, so items bought at one timestamp count once.
   * Weekofyear is ISO-based, so the year is the ISO week's year: 2024-12-30 is in week 1 of 2025. Active_weeks is
   * never zero; 6 orders over 3 weeks give 2.0.
   */
  def doTransformations(): Unit = {

    // Filter necessary data: user_id, product_id & product_sku_id
    OFPW = interactionsDF
      .filter(col("user_id").isNotNull && col("product_id").isNotNull && col(colName = "product_sku_id").isNotNull)
      .filter(col("interaction_type") === "orders")
      .select("user_id", "timestamp").dropDuplicates()
      .withColumn("ts", col("timestamp"))
      .withColumn("year", expr("extract(YEAROFWEEK FROM ts)"))
      .withColumn("week", weekofyear(col("ts")))
      .groupBy("user_id")
      .agg(
        countDistinct(concat_ws("-", col("year"), col("week"))).as("active_weeks"),
        count("*").as("total_orders")
      )
      .withColumn("avg_orders_per_week", col("total_orders") / col("active_weeks"))
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("opfw", "OFPW"), OFPW)
  }

}
