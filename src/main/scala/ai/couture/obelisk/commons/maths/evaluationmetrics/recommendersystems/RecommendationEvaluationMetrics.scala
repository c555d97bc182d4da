package ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.maths.distancemetrics.DistanceMetrics
import org.apache.spark.SparkContext
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.ml.stat.Correlation
import org.apache.spark.mllib.evaluation.{RankingMetrics, RegressionMetrics}
import org.apache.spark.mllib.linalg.Matrices
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}
import scala.collection.JavaConverters._

/**
 * The three array fields are positional and line up with the k values passed to evalMetrics.
 */
case class evaluationMetric(recommendationAlgorithm: String,
                            meanSquareError: Double,
                            rootMeanSquareError: Double,
                            meanAbsoluteError: Double,
                            rSquared: Double,
                            explainedVariance: Double,
                            precisionAtDifferentK: Array[Double],
                            recallAtDifferentK: Array[Double],
                            ndcgAtDifferentK: Array[Double],
                            meanAveragePrecision: Double,
                            spearmanCorrelation: Double,
                            coverage: Double,
                            personalisation: Double,
                            intraListSimilarity: Double,
                            serendipity: Double,
                            meanReciprocalRank: Double,
                            meanPercentileRank: Double)

class RecommendationEvalMetrics() extends Serializable {
  private var recommendationAlgo = "ALS"
  private var colNames = Array("recommendeditems", "relevantitems", "recommendeditemratings", "relevantitemratings")
  private var itemName = "itemName"
  private var featureName = "features"
  /**
   * Defaults to Jaccard distance over categorical feature values.
   */
  private var distanceMetric : (breeze.linalg.Vector[String],breeze.linalg.Vector[String])=> Double = (point1: breeze.linalg.Vector[String], point2: breeze.linalg.Vector[String]) => DistanceMetrics.jaccardDistanceCategorical(point1, point2)
  private var itemFeatureData : DataFrame = _

  var numRecommendedItems = 5

  /**
   * Correlation.corr needs an ml Vector column, so the plain array column is wrapped as a dense
   * vector.
   */
  val convertUDF: UserDefinedFunction = udf((array : Seq[Double]) => { Vectors.dense(array.toArray)})

  /**
   * These fields are resynchronised only through setColNames. Assigning colNames alone would leave
   * them stale.
   */
  var recommendeditems = colNames(0)
  var relevantitems = colNames(1)
  var recommendeditemratings = colNames(2)
  var relevantitemratings = colNames(3)

  def setAlgorithmName(recommendationAlgo: String): RecommendationEvalMetrics.this.type = {
    this.recommendationAlgo = recommendationAlgo
    this
  }

  /**
   * The array must hold at least four names in this order: recommended items, relevant items,
   * recommended ratings, relevant ratings.
   */
  def setColNames(colNames: Array[String]): RecommendationEvalMetrics.this.type = {
    this.colNames = colNames
    this.recommendeditems = colNames(0)
    this.relevantitems = colNames(1)
    this.recommendeditemratings = colNames(2)
    this.relevantitemratings = colNames(3)
    this
  }

  def setItemColName(itemName: String): RecommendationEvalMetrics.this.type = {
    this.itemName = itemName
    this
  }

  def setFeatureColName(featureName: String): RecommendationEvalMetrics.this.type = {
    this.featureName = featureName
    this
  }

  def setDistanceMetric(distanceMetric : (breeze.linalg.Vector[String],breeze.linalg.Vector[String])=> Double ): RecommendationEvalMetrics.this.type = {
    this.distanceMetric = distanceMetric
    this
  }

  /**
   * Must be set before intraListSimilarity is called, since the field starts out null.
   */
  def setItemFeatureData(itemFeatureData : DataFrame): RecommendationEvalMetrics.this.type = {
    this.itemFeatureData = itemFeatureData
    this
  }

  def evalMetrics(recommendationData: DataFrame, firstKRecommendations: Array[Int], numRecommendedItems: Int): DataFrame = {
    val spark = SparkConfig.getSparkSession
    this.numRecommendedItems = numRecommendedItems

    // Import implicits for converting RDD to DataFrame
    import spark.implicits._

    // RankingMetrics reads each row as (predicted ranking, ground-truth items), so the recommended
    // array's order is the ranking.
    val relevantDocuments = recommendationData.select(recommendeditems, relevantitems).rdd.map(r =>
      (r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray,
        r.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray)
    )

    val merged = recommendationData.select(recommendeditemratings, relevantitemratings)
    // Zip pairs each recommended rating with the relevant rating at the same position and drops
    // the tail of the longer array. RegressionMetrics therefore sees one (prediction, observation)
    // pair per shared position.
    val predictionsAndLabels = merged.as[(Array[Double],Array[Double])].flatMap{t =>
      (t._1.zip(t._2))
    }.rdd

    // Instantiate metrics object
    val metrics = new RankingMetrics[Double](relevantDocuments)
    val regressionMetrics: RegressionMetrics = new RegressionMetrics(predictionsAndLabels)

    val explainedVar = explainedVariance(regressionMetrics)
    val mse = this.mse(regressionMetrics)
    val rmse = this.rmse(regressionMetrics)
    val mae = meanAbsError(regressionMetrics)
    val rSq = rSquared(regressionMetrics)
    var precisionAtDifferentK = Array[Double]()
    var ndcgAtDifferentK = Array[Double]()
    var recallAtDifferentK = Array[Double]()

    for (k <- firstKRecommendations) {
      // Each entry lines up by position with firstKRecommendations.
      precisionAtDifferentK ++= Array(precisionAtK(metrics, k))
      ndcgAtDifferentK ++= Array(normalizedDCG(metrics, k))
      // Each k starts a separate Spark job and collects one recall value per row to the driver.
      recallAtDifferentK ++= Array(avgRecall(recommendationData.select(recommendeditems, relevantitems), k))
    }
    val map = meanAvgPrecision(metrics)
    val spearmanCorrelation = Statistics.corr(predictionsAndLabels.map(_._1), predictionsAndLabels.map(_._2), "spearman")
    val coverageVal = coverage(recommendationData)
    val personalisation =  this.personalization(recommendationData)
    val intraListSim = intraListSimilarity(recommendationData)
    val serendipityVal = serendipity(recommendationData, numRecommendedItems)
    val mrr = meanReciprocalRank(recommendationData)
    val mpr = meanPercentileRanking(recommendationData)

    // Construct DataFrame from a sequence
    Seq(evaluationMetric(recommendationAlgo, mse, rmse, mae,
      rSq, explainedVar, precisionAtDifferentK, recallAtDifferentK, ndcgAtDifferentK, map, spearmanCorrelation, coverageVal, personalisation, intraListSim, serendipityVal, mrr,mpr))
      .toDF()
  }

  /**
    * Returns the mean squared error, a measure of how much the predictions made by the
    * model deviate from the values in the data.
    *
    * @param regressionMetrics
    * @return
    */
  def mse(regressionMetrics: RegressionMetrics): Double = {
    return regressionMetrics.meanSquaredError

  }

  /**
    * Returns the root mean squared error, which is defined as the square root of
    * the mean squared error.
    *
    * @param regressionMetrics
    * @return
    */
  def rmse(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.rootMeanSquaredError
  }

  /**
    * Returns the mean absolute error, which is a risk metric corresponding to the
    * expected value of the absolute error loss or l1-norm loss.
    *
    * @param regressionMetrics
    * @return
    */
  def meanAbsError(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.meanAbsoluteError
  }

  /**
    * Returns R^2^, the coefficient of determination. It is a measure of how well the model
    * fits the data.
    *
    * @param regressionMetrics
    * @return
    */
  def rSquared(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.r2
  }

  /**
    * Returns the variance score: 1 - variance(error) / variance(actual)
    *
    * @param regressionMetrics
    * @return
    */
  def explainedVariance(regressionMetrics: RegressionMetrics): Double = {
    regressionMetrics.explainedVariance
  }

  /**
    * Compute the average precision of all the queries, truncated at ranking position k.
    *
    * If for a query, the ranking algorithm returns n (n is less than k) results, the precision value
    * will be computed as #(relevant items retrieved) / k. This formula also applies when the size
    * of the ground truth set is less than k.
    *
    * If a query has an empty ground truth set, zero will be used as precision together with
    * a log warning.
    *
    * @param k the position to compute the truncated precision, must be positive
    * @return the average precision at the first k ranking positions
    */
  def precisionAtK(metrics: RankingMetrics[Double], k: Int): Double = {
    metrics.precisionAt(k)
  }

  /**
    * Returns the mean average precision (MAP) of all the queries.
    * If a query has an empty ground truth set, the average precision will be zero and
    * a log warning is generated.
    */
  def meanAvgPrecision(metrics: RankingMetrics[Double]): Double = {
    metrics.meanAveragePrecision
  }

  /**
    * Calculates the average recall of the dataframe column-wise.
    *
    *
    * @param data The columns should be of storing the recommended and the relevant items respectively
    * @param k The top 'k' documents to consider.
    * @return
    */
  def avgRecall(data: DataFrame, k: Int): Double = {
    // Every row carries equal weight in the average, whatever the length of its relevant list.
    val df = data.withColumn("recall", recallUDF(col(recommendeditems), col(relevantitems), lit(k)))
    (df.select("recall").collect.map(r => r.getDouble(0)).sum) / df.count()
  }

  // Returns a udf that calculates the recall@K for k specified at runtime.
  private[this] def recallUDF = udf((  recommendedItems: collection.mutable.WrappedArray[Double],
                                       relevantItems: collection.mutable.WrappedArray[Double],
                                       k: Int) => relevantItems.toSet.intersect(recommendedItems.slice(0, k).toSet).toArray.length.toDouble / relevantItems.length)

  def normalizedDCG(metrics: RankingMetrics[Double], k: Int): Double = {
    //For legacy reasons the actual exponential form is not used in this metric.
    // This does not change the ordering of the items, but could affect the results
    // in cases where there is some partial but not complete ranking of the items.
    metrics.ndcgAt(k)
  }

  /**
    * The reciprocal rank is the multiplicative inverse of the rank of the first correct answer.
    *
    * Example: For the first relevant result at position '3' the reciprocal rank would be 1/3
    *
    * The mean reciprocal rank (MMR) is the average of the reciprocal ranks for all queries Q.
    *
    * NOTE: This metric is suited when there is usually one relevant/correct valued expected, such as
    * in the case of a question-answer scenario, where as in the earlier case of 'Precision@K' the
    * expectation would be to return all the relevant items.
    */
  def meanReciprocalRank(recommendedUserItemData: DataFrame): Double = {
    // Only the first relevant item of each row is used, so every row needs at least one relevant
    // item or the lookup throws.
    val trueRecommendableItems = recommendedUserItemData.select(relevantitems).collect().map(r => r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray).map(x => x(0))//Considering one item for liked by the user
    val recommendedItems = recommendedUserItemData.select(recommendeditems).collect().map(r => r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray)
    // The two collects are matched by index, which relies on both selects returning rows in the
    // same order.
    val reciprocalRanks = for(i <- 0 until trueRecommendableItems.length) yield {
      if(recommendedItems(i).contains(trueRecommendableItems(i))){
        // indexOf is 0-based, hence the +1. A hit at index 2 gives 1/3, and the contains check
        // keeps the -1 of a miss out of the formula.
        1.0/(recommendedItems(i).indexOf(trueRecommendableItems(i)) + 1)
      }else{
        0.0
      }
    }
    // With no rows this is 0/0 and yields NaN.
    reciprocalRanks.sum / reciprocalRanks.length
  }

  /**
    * Personalization measures recommendation similarity across users. A high score
    * indicates good diversity across users’ recommendations whereas a low score
    * indicates users are receiving similar recommendation lists.
    * The metric is based on the average correlation of all the recommendation pairs.
    *
    * @param data : DataFrame Dataframe containing the recommended values for the user
    * @return : Double : personalization distance, scale of 0 to 1. 0=user recommendations identical, 1= no overlab
    */
  def personalization(data: DataFrame): Double = {
    val spark =SparkConfig.getSparkSession

    // Import implicits for converting RDD to DataFrame
    import spark.implicits._

    // The column count comes from the first row only. Every row must hold the same number of
    // recommended items, so that rows × columns equals the length of the flattened array passed to
    // Matrices.dense.
    val numOfColumns = data.select(recommendeditems).withColumn("size", size(col(recommendeditems))).select("size").first.getInt(0)
    val ar  = data.select(recommendeditems).collect().map(r => r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray).flatten
    print(ar.length,"arlengrh")
    print(data.count().toInt,"data.count.toInt")
    // The lists were flattened user by user and Matrices.dense reads column-major, so each column
    // is one user. The user count is taken again from data.count(), which runs another Spark job.
    val dm = Matrices.dense(numOfColumns, data.count().toInt, ar)
    val x = dm.transpose.colIter.toSeq.map(_.toArray).toDF("arr").withColumn("arr",convertUDF(col("arr")))
    1-(Correlation.corr(x, "arr").head.toSeq.head.asInstanceOf[org.apache.spark.ml.linalg.DenseMatrix].toArray.sum/math.pow(data.count(),2))
  }

  /**
    * Share of the distinct relevant items that also appear among the recommended items.
    *
    * @param data
    * @return
    */
  def coverage(data: DataFrame): Double = {
    val recommendedItemSet = data.select(recommendeditems).collect().map(r=> r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray).flatten
    val relevantItemSet = data.select(relevantitems).collect().map(r=> r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray).flatten
    // Distinct matches are divided by the distinct relevant items. Relevant [1,1,2] with
    // recommended [1] gives 1/2.
    recommendedItemSet.toSet.intersect(relevantItemSet.toSet).toSeq.length.toDouble / relevantItemSet.toSet.size
  }

  /**
    * the percentile ranking for a user is defined as follows. Let p_uj be the percentile-ranking of
    * item j for user u from the recommendation list generated for u
    *
    * IMP: The lower the score of this metric, the greater the accuracy. Thereby this
    * should be as close to zero, the better.
    *
    * @return mean percentile ranking
    */
  def meanPercentileRanking(data: DataFrame): Double = {
    val df = data.withColumn("commonItems", commonItems(col(relevantitems),col(recommendeditems)))
    // numRecommendedItems is the class field, which evalMetrics sets from its parameter.
    val df1 = df.withColumn("mpr", mprUser(numRecommendedItems)(col(recommendeditems),col("commonItems")))
    (df1.select("mpr").collect.map(r => r.getDouble(0)).sum) / df1.count().toDouble
  }

  /**
    * The intralist similarity mentions the similarity of the recommended items with each other. This metric
    * takes the item pairs of the recommended items, compute the similarity between the item-pairs and the average
    * similarities of the recommended items for each user, and finally averages them over all the users.
    *
    * The similarity between the two items, in this case will depend upon the bucket of features that is passed
    * into it. eg. If the features are related to the content of the item, then this would be content-content
    * similarity.
    *
    * @return intra list similarity score
    */
  def intraListSimilarity(data: DataFrame): Double = {
    val pairWiseItemSimilarity = pairwiseItemDistance(itemFeatureData)
    val df = data.withColumn("pairWiseItems", pairWiseItemUDF(col(recommendeditems)))
    val df1 = df.withColumn("avgRecommendedItemSimilarity", intraListSimilarityUDF(pairWiseItemSimilarity)(col("pairWiseItems")))
    (df1.select("avgRecommendedItemSimilarity").collect.map(r => r.getDouble(0)).sum) / df1.count().toDouble
  }

  /*
  The utility method computes a list of item-item sets from the recommended items for a single user.
  The item-pairs are then used to get the similarity between the pair of items.
   */
  private[this] def pairWiseItemUDF = udf((a: collection.mutable.WrappedArray[Double]) => a.toSet.subsets.filter(_.size == 2).toArray.map(x => (x.head,x.last)))
  /*
  The utility method to compute a Map of item-item similarity whose values are one minus the distance
  metric over the categorical features of these items.
   */
  def pairwiseItemDistance(itemFeatureData: DataFrame): scala.collection.mutable.Map[(Double, Double), Double] = {
    // The map is seeded with one entry. That entry is overwritten if an item with id 1.0 is
    // present in the feature data.
    val a  = scala.collection.mutable.Map[(Double, Double), Double]((1.0,1.0)-> 1.0)//Intializing a map to be used later to compute teh pairwise item distances
    // Column 0 must be a Double item id and column 1 a list of features. Rows with any null are
    // dropped. collectAsMap keeps only one feature list per duplicate id.
    val data = itemFeatureData.na.drop().rdd.map(row => (row.getDouble(0),
      row.getList[Double](1).asScala.toArray.map(_.toString))).collectAsMap().toArray
    for(i <-0 until data.length){
      // Starting j at i includes each item paired with itself. Storing both key orders makes
      // lookups independent of pair order.
      for(j <- i until data.length) {
        val d = 1 - DistanceMetrics.calculateCategoricalDistance(distanceMetric,data(i)._2,data(j)._2)
        println(data(i)._1,data(j)._1,d,data(i)._2.toSeq,data(j)._2.toSeq)
        a((data(i)._1, data(j)._1)) = d
        a((data(j)._1, data(i)._1)) = d
      }
    }
    a
  }

  def intraListSimilarityUDF(pairWiseItemSimilarity: scala.collection.mutable.Map[(Double, Double), Double]) = udf((a: collection.mutable.WrappedArray[Row]) =>
  {
    val len = a.length
    // A list with fewer than two distinct items has no pairs, so its similarity is 0.0 instead of
    // 0/0.
    if(len == 0) {
      0.0
    } else {
      // Map apply throws NoSuchElementException for a pair that is not in the map. Every
      // recommended item must therefore appear in itemFeatureData with no null fields.
      val t = a.map(r => (r.getDouble(0), r.getDouble(1))).map(pairWiseItemSimilarity(_)).sum
      t / len.toDouble
    }
  })

  def serendipity(data: DataFrame, numRecommendedItems: Int): Double = {
    val generalRelevancyOfItems = data.select(relevantitems).collect().map(r=> r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray)
      .flatten.groupBy(identity).mapValues(_.length).toArray.sortBy(_._2).reverse.map(k => k._1) // transforming the truth array to find the most relevant items for all the users
    val df = data.withColumn("serependity", serendipityUDF(col(recommendeditems),lit(generalRelevancyOfItems),col(relevantitems), lit(numRecommendedItems)))
    (df.select("serependity").collect.map(r => r.getDouble(0)).sum) / (data.count().toDouble)
  }

  private[this] def serendipityUDF = udf((  recommendedItems: collection.mutable.WrappedArray[Double],
                                            generalRelevancyOfItems: collection.mutable.WrappedArray[Double],
                                            relevantItems: collection.mutable.WrappedArray[Double],
                                            numRecommendedItems: Int) => {
    val totalItems = generalRelevancyOfItems.length
    val relevancy = recommendedItems.map(x => relevantItems.contains(x)).map(x => if(x == true) 1.0 else 0.0)
    val pUser = recommendedItems.indices.map(x => (numRecommendedItems-x-1).toDouble/(numRecommendedItems-1))
    // the map of item to its 1-based popularity position is used as the lookup function for each recommended item;
    // an item no user finds relevant gets 0, and its relevancy of 0 cancels its term
    val itemToProdGlobalMap = recommendedItems.zip(recommendedItems.map(generalRelevancyOfItems.zipWithIndex.map( v => v.copy(_2 = v._2+1)).toMap.withDefaultValue(0)))
    val pGlobal = itemToProdGlobalMap.map(_._2).map(x => (totalItems-x-1).toDouble/(totalItems-1))
    pUser.zip(pGlobal).map(x => x._1 - x._2).map(x => if (x < 0) 0 else x ).zip(relevancy).map(x => x._1 * x._2).sum
  })

  def mprUser(numRecommendedItems: Int) = udf(( recommendedItems: collection.mutable.WrappedArray[Double],
                                                commonItems: collection.mutable.WrappedArray[Double]) => {
    // indexOf is 0-based, so a common item at the top contributes 0. With 5 recommended items and
    // one common item at index 1: 1/5 = 0.2, then 0.2/5 = 0.04.
    val ranks: Seq[Double] = commonItems.map(el => recommendedItems.indexOf(el).toDouble / numRecommendedItems.toDouble)
    ranks.sum / numRecommendedItems.toDouble
  })

  def commonItems = udf((  a: collection.mutable.WrappedArray[Double],
                           b: collection.mutable.WrappedArray[Double]) => a.toSet.intersect(b.toSet).toArray)

  private[this] def spearmanCorrelationUDF(sc: SparkContext) = udf((  a: collection.mutable.WrappedArray[Double],
                                                                      b:collection.mutable.WrappedArray[Double]) =>
    Statistics.corr(sc.parallelize(a), sc.parallelize(b)))
}
