/*
 * Reads scored user interactions, flattens each user's affinity array for one configurable
 * attribute into user, value and score rows, fits an ALS model on them and keeps the top N
 * predicted attribute values per user. State passes between steps through the object's vars.
 * setArguments must run first, then load fills scoredDF, doTransformations fills recommendations,
 * and save writes them out.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.ml.feature.StringIndexer
import org.apache.spark.ml.recommendation.ALS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object AttributeRecommendation extends ArgumentsSetterUtils with BaseBlocks {

  var scoredDF: DataFrame = _
  var attributeColName: String = _
  var topN: Int = _
  var recommendations: DataFrame = _

  override def setArguments(): Unit = {
    attributeColName = setArgument("attribute_col_name", "brandname")
    topN = setArgument("top_n", "10").toInt
  }

  def load(): Unit = {
    scoredDF = ParquetToDF.getDF(setInputPath("scored_interactions"))
  }

  def doTransformations(): Unit = {

    // Explode drops users whose affinity array is null or empty, so those users get no
    // recommendations.
    val explodedDF = scoredDF
      .withColumn("exploded_affinity", explode(col(s"attribute_affinity_$attributeColName")))
      .withColumn(attributeColName, col("exploded_affinity.attribute"))
      .withColumn("score", col("exploded_affinity.affinity_score"))
      .select("user_id", attributeColName, "score")

    // ALS needs numeric ids, so index users and attribute values first
    val userIndexer = new StringIndexer().setInputCol("user_id").setOutputCol("userIndex").fit(explodedDF)
    val attrIndexer = new StringIndexer().setInputCol(attributeColName).setOutputCol("attributeIndex").fit(explodedDF)

    // StringIndexer emits double indices, ordered by frequency with 0 the most frequent, so they
    // are cast to the int ids ALS expects.
    val indexedDF = attrIndexer.transform(userIndexer.transform(explodedDF))
      .select(
        col("userIndex").cast("int").alias("user"),
        col("attributeIndex").cast("int").alias("item"),
        col("score").cast("float").alias("rating"))

    // Rank 3 gives each user and value three latent factors, and nonnegative factors keep
    // predicted scores from being built out of negative weights.
    val als = new ALS()
      .setUserCol("user")
      .setItemCol("item")
      .setRatingCol("rating")
      .setRank(3)
      .setMaxIter(10)
      .setRegParam(0.1)
      .setColdStartStrategy("drop")
      .setImplicitPrefs(false)
      .setNonnegative(true)

    val model = als.fit(indexedDF)
    // Each user gets an array of up to topN item and rating structs, sorted by predicted rating.
    val rawRecs = model.recommendForAllUsers(topN)

    val explodedRecs = rawRecs
      .withColumn("rec", explode(col("recommendations")))
      .select(
        col("user").alias("userIndex"),
        col("rec.item").alias("attributeIndex"),
        col("rec.rating").alias("score"))

    val spark = explodedDF.sparkSession
    import spark.implicits._

    // map the indices back to the original labels
    val userMapping = spark.createDataset(userIndexer.labelsArray.head.zipWithIndex)
      .toDF("user_id", "userIndex")
      .withColumn("userIndex", col("userIndex").cast("int"))

    // zipWithIndex turns each label's position into the index the indexer gave it, so labels
    // Array("a", "b") map a to 0 and b to 1.
    val attrMapping = spark.createDataset(attrIndexer.labelsArray.head.zipWithIndex)
      .toDF(attributeColName, "attributeIndex")
      .withColumn("attributeIndex", col("attributeIndex").cast("int"))

    recommendations = explodedRecs
      .join(userMapping, Seq("userIndex"), "left")
      .join(attrMapping, Seq("attributeIndex"), "left")
      .select("user_id", attributeColName, "score")

  }

  def save(): Unit = {
    // With the default attribute the output name is brandname_recommendations.
    DFToParquet.putDF(setOutputPath("recommendations", s"${attributeColName}_recommendations"), recommendations)
  }

}
