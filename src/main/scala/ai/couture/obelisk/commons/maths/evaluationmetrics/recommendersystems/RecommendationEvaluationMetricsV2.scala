package ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.maths.distancemetrics.DistanceMetrics
import org.apache.spark.mllib.evaluation.{RankingMetrics, RegressionMetrics}
import org.apache.spark.mllib.stat.Statistics
import breeze.linalg.Vector
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions._

import scala.collection.mutable

class RecommendationEvaluationMetricsV2 extends Serializable {

  /**
   * This is filled by evalMetrics, and meanPercentileRanking reads it. Calling that method before
   * evalMetrics leaves it at 0.
   */
  var numRecommendedItems: Int = _
  var recommendedItems: String = _
  var relevantItems: String = _
  var recommendedItemRatings: String = _
  var relevantItemRatings: String = _
  private var itemName = "itemName"
  private var featureName = "features"
  private var distanceMetric: (Vector[String], Vector[String]) => Double =
    (point1: Vector[String], point2: Vector[String]) => DistanceMetrics.jaccardDistanceCategorical(point1, point2)
  private var recommendationAlgo: String = "Algo1"
  private var itemFeatureData: DataFrame = _
  private var recommendationData: DataFrame = _

  def setRecommendationData(recommendationData: DataFrame): this.type = {
    this.recommendationData = recommendationData
    this
  }

  def setAlgorithmName(recommendationAlgo: String): this.type = {
    this.recommendationAlgo = recommendationAlgo
    this
  }

  def setRecommendedItemsColumnName(recommendedItems: String): this.type = {
    this.recommendedItems = recommendedItems
    this
  }

  def setRelevantItemsColumnName(relevantItems: String): this.type = {
    this.relevantItems = relevantItems
    this
  }

  def setRecommendedRatingsColumnName(recommendedItemRatings: String): this.type = {
    this.recommendedItemRatings = recommendedItemRatings
    this
  }

  def setRelevantRatingsColumnName(relevantItemRatings: String): this.type = {
    this.relevantItemRatings = relevantItemRatings
    this
  }

  def setItemColName(itemName: String): this.type = {
    this.itemName = itemName
    this
  }

  def setFeatureColName(featureName: String): this.type = {
    this.featureName = featureName
    this
  }

  def setDistanceMetric(distanceMetric: (Vector[String], Vector[String]) => Double): this.type = {
    this.distanceMetric = distanceMetric
    this
  }

  def setItemFeatureData(itemFeatureData: DataFrame): this.type = {
    this.itemFeatureData = itemFeatureData
    this
  }

  /**
    * Entry method to calculate all the metrics
    * Need to call setters to set the private fields before calling this method
    */
  def evalMetrics(evaluatePositions: Array[Int]): DataFrame = {
    // This takes the list length from the first row only, so every row is assumed to hold the same
    // number of recommendations. Empty data makes head() throw before any metric is computed.
    numRecommendedItems = recommendationData.select(recommendedItems).head().getSeq(0).length
    val spark = SparkConfig.getSparkSession

    import spark.implicits._

    // RankingMetrics expects (predicted ranking, ground truth) in that order. Swapping the two
    // columns would silently score relevant items against recommendations.
    val relevantDocuments = recommendationData.select(recommendedItems, relevantItems)
      .map(r => (r.getAs[scala.collection.mutable.WrappedArray[String]](0).toArray[String],
        r.getAs[scala.collection.mutable.WrappedArray[String]](1).toArray[String])).rdd

    // zip stops at the shorter array, so extra ratings on either side are dropped. The remaining
    // pairs are flattened across all rows into one regression sample.
    val predictionsAndLabels = recommendationData.select(recommendedItemRatings, relevantItemRatings).as[(Array[Double], Array[Double])]
      .flatMap {
        case (leftAr, rightAr) => leftAr.zip(rightAr)
      }.rdd

    val metrics = new RankingMetrics[String](relevantDocuments)
    val regressionMetrics = new RegressionMetrics(predictionsAndLabels)

    val explainedVar = explainedVariance(regressionMetrics)
    println("explainedVar", explainedVar)
    val msError = mse(regressionMetrics)
    println("msError", msError)
    val rmsError = rmse(regressionMetrics)
    println("rmsError", rmsError)
    val mae = meanAbsError(regressionMetrics)
    println("mae", mae)
    val rSq = rSquared(regressionMetrics)
    println("rSquared", rSq)

    val precisionAtDifferentK = evaluatePositions.map(p => precisionAtK(metrics, p))
    var ndcgAtDifferentK = Array.ofDim[Double](evaluatePositions.length)
    val recallAtDifferentK = evaluatePositions.map(p => avgRecall(recommendationData, p, recommendationData.count()))

    // Each position writes the slot of its own index, so the parallel writes never share an index.
    evaluatePositions.zipWithIndex.par.foreach(
      { case (p, i) =>
        ndcgAtDifferentK(i) = normalizedDCG(metrics, p)
      }
    )
    println("precisionAtDifferentK", precisionAtDifferentK.toString())
    println("ndcgAtDifferentK", ndcgAtDifferentK.toString())
    println("recallAtDifferentK", recallAtDifferentK.toString())
    val map = meanAvgPrecision(metrics)
    println("map", map)

    val spearmanCorrelation = Statistics.corr(predictionsAndLabels.map(_._1), predictionsAndLabels.map(_._2), "spearman")

    println("spearmanCorrelation", spearmanCorrelation)
    val coverageVal = coverage(recommendationData)

    println("coverageVal", coverageVal)
    val personalisation = personalization(recommendationData)

    println("personalisation", personalisation)
    val intraListSim = intraListSimilarity(recommendationData)

    println("intraListSim", intraListSim)
    val serendipityVal = serendipity(numRecommendedItems)

    println("serendipityVal", serendipityVal)
    val mrr = meanReciprocalRank(recommendationData)

    println("mrr", mrr)
    val mpr = meanPercentileRanking(recommendationData)


    println("mpr", mpr)
    Seq(evaluationMetricV2(recommendationAlgo,
      msError,
      rmsError,
      mae,
      rSq,
      explainedVar,
      precisionAtDifferentK,
      recallAtDifferentK,
      ndcgAtDifferentK,
      map,
      spearmanCorrelation,
      coverageVal,
      personalisation,
      intraListSim,
      serendipityVal,
      mrr,
      mpr)).toDF()
  }

  def normalizedDCG(metrics: RankingMetrics[String], k: Int): Double = {
    metrics.ndcgAt(k)
  }

  /*
  *
  *
  * Catalog Coverage: % of items that can ever actually be recommended
  * TO calculate take the unique items from both recommended and relevant  and divide by the unique items of relevant items
  *should be same for all users
  *
  */
  def coverage(data: DataFrame): Double = {
    // explode drops rows whose array is empty or null. Duplicates are removed before the lists are
    // collected to the driver.
    val recommendedItemSet = data.select(recommendedItems).withColumn(recommendedItems, explode(col(recommendedItems))).dropDuplicates().collect().map(_.getString(0))
    val relevantItemSet = data.select(relevantItems).withColumn(relevantItems, explode(col(relevantItems))).dropDuplicates().collect().map(_.getString(0))
    (recommendedItemSet.toSet.intersect(relevantItemSet.toSet).toSeq.length) / (relevantItemSet.length).toDouble
  }

  /**
    * Method to evaluate Mean square error
    */
  def mse(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.meanSquaredError
  }

  /**
    * Method to evaluate Root mean square error
    */
  def rmse(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.rootMeanSquaredError
  }

  /**
    * Method to evaluate Mean absolute error
    */
  def meanAbsError(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.meanAbsoluteError
  }

  /**
    * Method to evaluate R Squared
    */
  def rSquared(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.r2
  }

  /**
    * Method to evaluate Explained Variance
    */
  def explainedVariance(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.explainedVariance
  }

  /**
    * Precision@K: the number of truly relevant recommended items as a proportion of the number of items recommended.
    */
  def precisionAtK(metrics: RankingMetrics[String], k: Int): Double = {
    metrics.precisionAt(k)
  }

  /**
    * Mean Average Precision
    */
  def meanAvgPrecision(metrics: RankingMetrics[String]): Double = {
    metrics.meanAveragePrecision
  }

  def avgRecall(data: DataFrame, k: Int, dataCount: Long): Double = {
    val df = data.withColumn("recall", recallUDF(col(recommendedItems), col(relevantItems), lit(k)))
    (df.select("recall").rdd.map(_.getDouble(0)).sum()) / dataCount
  }

  //Recall@k measures the proportion of positive items that are ranked in the top k. For example if a user has 2 positive items and the recommender returns the top 3 items where there is only 1 of the positive item. Then the recall measure would be 50%.
  private[this] def recallUDF = {
    udf[Double, mutable.WrappedArray[String], mutable.WrappedArray[String], Int] { (a, b, k) =>
      // slice clamps when k exceeds the list length. Duplicate relevant items count in the
      // denominator but only once in the numerator. An empty relevant list yields NaN.
      b.toSet.intersect(a.slice(0, k).toSet).toArray.length / b.length.toDouble
    }
  }

  /**
    *
    *
    * Mean reciprocal rank (MRR)
    * only looks at the highest ranked relevant document (regardless if the user looked at it or not) which could be a potential downside depending on the purpose of the recommender system
    *
    */
  def meanReciprocalRank(recommendedUserItemData: DataFrame): Double = {
    // Only the first relevant item of each row is used, and an empty relevant array throws.
    val trueRecommendableItems = recommendedUserItemData.select(relevantItems).rdd.collect().map(r => r.getAs[mutable.WrappedArray[String]](0).toArray).map(x => x(0))
    val recommendedItemLists = recommendedUserItemData.select(recommendedItems).collect().map(r => r.getAs[mutable.WrappedArray[String]](0).toArray)
    val reciprocalRanks = trueRecommendableItems.indices.map { i =>
      if (recommendedItemLists(i).contains(trueRecommendableItems(i)))
        // The rank is 1-based. An item at index 2 scores 1 / 3.
        1.0 / (recommendedItemLists(i).indexOf(trueRecommendableItems(i)) + 1)
      else 0.0
    }
    reciprocalRanks.sum / reciprocalRanks.length
  }

  val getJaccardDistance = udf[Double, mutable.WrappedArray[String], mutable.WrappedArray[String]] { (array1, array2) => {
    DistanceMetrics.jaccardDistanceCategorical(Vector(array1.array), Vector(array2.array))
  }
  }

  /**
    * Based on purchase history or rating data for all users, calculate the similarity for the items
    * recommended to each user.
    * After computing the similarity of items for each pair of users,
    * average all of these similarities to derive an overall personalization score.
    * A high score indicates that the recommendations are very different from one another.
    * A score closer to zero indicates that the recommendations made to the users are very similar.
    */
  def personalization(data: DataFrame): Double = {
    val data1 = data.select(col(recommendedItems).as(s"${recommendedItems}1"))
    val data2 = data.select(col(recommendedItems).as(s"${recommendedItems}2"))

    // The cross join pairs every row with every row, itself included. For n rows that is n * n
    // pairs, and the self-pairs add zero distances to the mean.
    val joinData = data1.crossJoin(data2)
    // The column holds the value of jaccardDistanceCategorical for each pair, one minus intersection
    // over union, so the score is its mean.
    joinData.withColumn("jacccardianSimilarity", getJaccardDistance(col(s"${recommendedItems}1"), col(s"${recommendedItems}2")))
      .agg(mean("jacccardianSimilarity")).head().getDouble(0)
  }

  /**
    * Mean percentile ranking averaged over all rows
    */
  def meanPercentileRanking(data: DataFrame): Double = {
    var df = data
    df = df.withColumn("mpr", mprUser(numRecommendedItems)(col(recommendedItems), col(relevantItems)))
    df.select("mpr").agg(sum("mpr")).head().getDouble(0) / df.count()
  }

  def mprUser(numRecommendedItems: Int): UserDefinedFunction = {
    udf[Double, mutable.WrappedArray[String], mutable.WrappedArray[String]] { (recommendedItems, commonItems) => {
      commonItems.map(x => (recommendedItems.indexOf(x) + 1) / (numRecommendedItems.toDouble)).sum / numRecommendedItems
    }
    }
  }

  /**
    * Mean over users of the mean of one minus the distance metric of each pair of recommended items, as in V1.
    * Item ids must be numeric strings, and setItemFeatureData must be called first.
    */
  def intraListSimilarity(data: DataFrame): Double = {
    val pairWiseItemSimilarity = new RecommendationEvalMetrics().setDistanceMetric(distanceMetric).pairwiseItemDistance(itemFeatureData)
    val df = data.withColumn("pairWiseItems", pairWiseItemUDF(col(recommendedItems).cast("array<double>")))
    df.select(intraListSimilarityUDF(pairWiseItemSimilarity)(col("pairWiseItems"))).collect().map(_.getDouble(0)).sum / df.count()
  }

  def intraListSimilarityUDF(pairWiseItemSimilarity: scala.collection.mutable.Map[(Double, Double), Double]): UserDefinedFunction = {
    udf((a: mutable.WrappedArray[Row]) => {
      val len = a.length
      len match {
        // An empty list returns 0 instead of dividing by zero.
        case 0 => 0D
        case _ => {
          // Map apply throws if an item pair has no precomputed similarity.
          val t = a.map(r => (r.getDouble(0), r.getDouble(1))).map(x => pairWiseItemSimilarity(x)).sum
          t / len

        }
      }
    }
    )
  }

  /**
    * Item serodipity reveals when a system is successful at producing recommendations that have not been rated by the user but that are positively rated
    */
  def serendipity(numRecommendedItems: Int): Double = {
    // Items are ranked by how many rows list them as relevant, most frequent first.
    var generalRelevancyOfItems = recommendationData.withColumn(relevantItems, explode(col(relevantItems))).groupBy(relevantItems).agg(count(relevantItems).as("c" + relevantItems)).orderBy("c" + relevantItems).collect().map(r => (r.getString(0), r.getLong(1))).toArray.sortBy(_._2).reverse.map(_._1)

    val df = recommendationData.withColumn("serependity", serendipityUDF(col(recommendedItems), lit(generalRelevancyOfItems), col(relevantItems), lit(numRecommendedItems)))
    df.select("serependity").collect().map(r => r.getDouble(0)).sum / recommendationData.count()
  }

  private[this] def serendipityUDF = {
    udf[Double, mutable.WrappedArray[String], mutable.WrappedArray[String], mutable.WrappedArray[String], Int]((recommendedItems, generalRelevancyOfItems, relevantItems, numRecommendedItems: Int) => {
      val totalItems = generalRelevancyOfItems.length
      val relevancy = recommendedItems.map(x => relevantItems.contains(x)).map(x => if (x) 1D else 0D)
      // A numRecommendedItems of 1 makes this 0.0 / 0, which is NaN.
      val pUser = recommendedItems.indices.map(x => (numRecommendedItems - x - 1).toDouble / (numRecommendedItems - 1))
      // Global rank is the item's 1-based position in the popularity list. A recommended item that
      // never appears as relevant gets 0, and its relevancy of 0 cancels its term.
      val itemToProdGlobalMap = recommendedItems.zip(recommendedItems.map(generalRelevancyOfItems.zipWithIndex.map { case (x, y) => (x, y + 1) }.toMap.withDefaultValue(0)))
      val pGlobal = itemToProdGlobalMap.map(_._2).map(x => (totalItems - x - 1).toDouble / (totalItems - 1))
      // Only relevant items add to the sum, each by the non-negative gap between its user and
      // global scores.
      pUser.zip(pGlobal).map { case (x, y) => math.max(x - y, 0) }.zip(relevancy).map { case (x, y) => x * y }.sum
    })
  }


  def commonItems: UserDefinedFunction = {
    udf[Array[Any], mutable.WrappedArray[Any], mutable.WrappedArray[Any]] { (a, b) => {
      // Only distinct common values are returned, and Set gives no ordering.
      a.toSet.intersect(b.toSet).toArray
    }
    }
  }

  private[this] def pairWiseItemUDF = {
    udf[Array[(Double, Double)], mutable.WrappedArray[Double]] { a => {
      // Duplicates collapse in the set, so each unordered pair of distinct values appears once.
      a.toSet.subsets.filter(x => x.toSeq.length == 2).toArray.map(x => (x.head, x.last))

    }
    }
  }
}
