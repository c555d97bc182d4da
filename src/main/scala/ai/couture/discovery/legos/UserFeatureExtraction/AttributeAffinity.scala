/*
 * Builds, for each user, a list of affinity scores toward the values of one product attribute
 * column, from weighted and time-decayed interaction counts. load reads interactions and product
 * info from Parquet, doTransformations joins them on product_id equal to itemid and aggregates
 * scores, and save writes the result. The steps share state through the object's fields, so they
 * must run in the order setArguments, load, doTransformations, save.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AttributeAffinity extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Filled by load and doTransformations, and each stays null until its step runs.
   */
  var interactionsDF: DataFrame = _
  var productInfoDF: DataFrame = _
  var attributeAffinityDF: DataFrame = _

  // ----- Weights for each interaction type -----
  val weightsMap: Map[String, Int] = Map(
    "product_views" -> -1,
    "product_clicks" -> 5,
    "add_to_cart" -> 8,
    "wishlist" -> 7,
    "orders" -> 10,
    "new_purchase" -> 10,
    "return" -> -5,
    "exchange" -> -3
  )

  // Decay factor for time-based weighting
  val lambda: Double = 0.05

  /**
   * Set by setArguments, it names the product column grouped on and the suffix of the output
   * column.
   */
  var attributeColName: String = ""
  /**
   * Built in doTransformations from attributeColName, and read by save for the output path.
   */
  var outputName: String = ""

  override def setArguments(): Unit = {
    attributeColName = setArgument("attribute_col_name", "brandname")
  }

  override def load(): Unit = {
    interactionsDF = ParquetToDF.getDF(setInputPath("interactions")(taskConfigs))
    productInfoDF = ParquetToDF.getDF(setInputPath("product_info")(taskConfigs))
  }

  /**
   * Each row scores interaction_count times the mapped weight times exp(-0.05 times whole weeks
   * since date), and types missing from the map weigh 0. For example, 2 add_to_cart events 3 weeks
   * ago give 2 × 8 × exp(-0.15) ≈ 13.77. Scores are summed per user and attribute value, rounded
   * to 2 decimals, and collected into one list per user.
   */
  override def doTransformations(): Unit = {
    val spark = interactionsDF.sparkSession
    import spark.implicits._

    outputName = s"attribute_affinity_$attributeColName"

    // Broadcast weight map for UDF use
    val broadcastWeightsMap = spark.sparkContext.broadcast(weightsMap)

    // UDFs
    val getWeight = udf((interactionType: String) =>
      broadcastWeightsMap.value.getOrElse(interactionType, 0)
    )

    // decay function
    val expDecay = udf((weeksAgo: Long) => math.exp(-lambda * weeksAgo))

    // Join interactions with product metadata
    val joinedDF = interactionsDF.join(productInfoDF,
      interactionsDF("product_id") === productInfoDF("itemid"),
      "inner"
    )

    // Filter valid rows & apply weights and decay
    val scoredDF = joinedDF
      .filter(
        (col("user_id").isNotNull) &&
          (col(attributeColName).isNotNull) &&
          (col("interaction_count") =!= 0)
      )
      .withColumn("weight", getWeight(col("interaction_type")))
      // compute how many weeks ago the interaction occurred and apply exponential decay
      .withColumn("weeks_ago", floor(datediff(current_date(), col("date")) / 7))
      .withColumn("decay", expDecay(col("weeks_ago")))
      .withColumn("raw_score", col("interaction_count") * col("weight"))
      .withColumn("decayed_score", col("raw_score") * col("decay"))

    // Aggregate decayed score per user-attribute
    attributeAffinityDF = scoredDF
      .groupBy(col("user_id"), col(attributeColName))
      .agg(sum(col("decayed_score")).as("total_weighted_score"))
      .withColumn("attribute_affinity_struct", struct(
        col(attributeColName).as("attribute"),
        round(col("total_weighted_score"), 2).as("affinity_score")
      ))
      .groupBy("user_id")
      .agg(
        collect_list(col("attribute_affinity_struct"))
          .as(s"${outputName}")
      )
  }

  override def save(): Unit = {
    // With the default brandname, the capitalized output name is Attribute_affinity_brandname.
    DFToParquet.putDF(
      setOutputPath(
        "affinity",
        s"${outputName.capitalize}")(taskConfigs),
      attributeAffinityDF
    )
  }
}
