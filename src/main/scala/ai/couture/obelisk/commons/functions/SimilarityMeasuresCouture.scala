package ai.couture.obelisk.commons.functions

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object SimilarityMeasuresCouture {

  val spark: SparkSession = SparkConfig.getSparkSession
  import spark.implicits._

  /**
    * similarityMatrix(data: DataFrame, commonThreshold: Double, similarityThreshold: Double)
    * This function calculates the similarity value/score of all the possible pair of attributes or features,
    * present in the DataFrame and returns the pair of attributes satisfying commonThreshold
    * and similarityThreshold constraints
    * @param data : org.apache.spark.sql.DataFrame
    * @param commonThreshold : Double
    * @param similarityThreshold : Double
    * @return : org.apache.spark.sql.DataFrame
    */

  case class featureSimilarity(f1: String, f2: String, confidence: Double, similarity: Double)

  val simiValuesArray = scala.collection.mutable.ArrayBuffer.empty[featureSimilarity]

  def similarityMatrix(data: DataFrame, commonThreshold: Double, similarityThreshold: Double): DataFrame = {
    simiValuesArray.clear()

    val dataCount = data.count()
    val features = data.columns
    val featuresLength = features.length

    // Only pairs with j > i are scored, so each unordered pair is compared once and no feature
    // with itself.
    for (i <- features.indices) {
      for (j <- i + 1 until featuresLength) {
        val feature1 = features(i)
        val feature2 = features(j)
        val df = data.select(feature1, feature2).filter(col(feature1) > 0 || col(feature2) > 0)
        val dfCount = df.count().toDouble

        // Share of all rows where at least one of the two features is positive; 30 of 100 rows
        // gives 0.3.
        val confi = dfCount / dataCount

        if (confi >= commonThreshold && dfCount > 0) {
          // Per row, the gap divided by the larger value; for non-negative values each term lies
          // in [0, 1], e.g. 2 and 5 give 0.6.
          val disti = df.withColumn("dist", abs(col(feature2) - col(feature1)) /
            when(col(feature1) > col(feature2), col(feature1)).otherwise(col(feature2)))
            .agg(sum(col("dist")).as("distance")).head().getDouble(0)

          // One minus the mean distance over the kept rows, so identical values give 1; the
          // dfCount > 0 check keeps this from dividing by zero.
          val similarityScore = 1 - (disti / dfCount)

          println("simiValue: ", similarityScore)

          if (similarityScore >= similarityThreshold) {

            println(featureSimilarity(feature1, feature2, confi, similarityScore))
            simiValuesArray += featureSimilarity(feature1, feature2, confi, similarityScore)
            println("SIMICOUNT: ", simiValuesArray.length)
          }

        }
      }
    }

    val rdd = spark.sparkContext.parallelize(simiValuesArray.map(x => (x.f1, x.f2, x.confidence, x.similarity)))
    rdd.toDF("feature1", "feature2", "confidence", "similarity")
      .withColumn("similarPairs", array(col("feature1"), col("feature2")))
  }
}
