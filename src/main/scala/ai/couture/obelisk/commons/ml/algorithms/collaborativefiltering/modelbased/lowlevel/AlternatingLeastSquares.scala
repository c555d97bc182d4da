package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.lowlevel

import ai.couture.obelisk.commons.io.{HdfsUtils, SparkConfig}
import org.apache.spark.ml.recommendation.{ALS, ALSModel}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_set, max, size, slice, udf}
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable

/**
 * Configured through chained setters that return this.type. All state lives in vars, so one
 * instance holds one fitted model at a time.
 */
class AlternatingLeastSquares() {

    var intermediateStorageLevel: String = "MEMORY_AND_DISK"

    private var userColName: String = _
    private var itemColName: String = _
    private var ratingColName: String = _
    private var checkpointDirPath: String = _
    /**
     * With "nan", ids unseen during fitting get NaN predictions; "drop" removes those rows
     * instead.
     */
    private var coldStartStrategy: String = "nan"
    private var predictionColName: String = "prediction"

    private var isImplicitRating: Boolean = false
    private var userItemInteractionMatrix: DataFrame = _
    private var nonNegative: Boolean = false
    private var alsModel: ALSModel = _
    private var modelSavePath: String = ""
    /**
     * Counted in ALS iterations, so with the defaults of 10 iterations and interval 10 a
     * checkpoint happens once.
     */
    private var checkPointInterval: Int = 10

    private var maxIterations: Int = 10
    private var regularization: Double = 0.1
    private var rankLatentFactors: Int = 10
    private var alpha: Double = 1.0
    private var numUserBlocks: Int = 10
    private var numItemBlocks: Int = 10
    private var finalStorageLevel: String = "MEMORY_AND_DISK"


  def setMaxIterations(maxIterations: Int): this.type = {
    this.maxIterations = maxIterations
    this
  }

  /**
   * @param rankLatentFactors is the number of latent factors in the model, defines the dimensions of
   *                          the calculated user and item vectors.
   *                          default to 10
   */
  def setRankLatentFactors(rankLatentFactors: Int): this.type = {
    this.rankLatentFactors = rankLatentFactors
    this
  }

  /**
   * @param regularization regularization parameter, defines the tendency of the model to overfit
   *                       to training data. Can be tuned on a validation set.
   *                       default to 0.1
   */
  def setRegularization(regularization: Double): this.type = {
    this.regularization = regularization
    this
  }

  /**
   * @param alpha defines the baseline confidence in preference observations for implicit ALS,
   *              default to 1.0
   */
  def setAlpha(alpha: Double): this.type = {
    this.alpha = alpha
    this
  }

  /**
   * @param intermediateStorageLevel Storage level for intermediate datasets.
   *                     actual values can be found here
   *                     [[org.apache.spark.storage.StorageLevel]]
   */
  def setIntermediateStorageLevel(intermediateStorageLevel: String): this.type = {
    this.intermediateStorageLevel = intermediateStorageLevel
    this
  }
  /**
   * @param finalStorageLevel Storage level for ALS model factors.
   *                          [[org.apache.spark.storage.StorageLevel]]
   *                          default : MEMORY_AND_DISK
   */
  def setFinalStorageLevel(finalStorageLevel: String): this.type = {
    this.finalStorageLevel = finalStorageLevel
    this
  }

  /**
   * @param numItemBlocks the number of item blocks the items will be
   *                          partitioned into in order to parallelize computation
   *                          default: 10
   */
  def setNumItemBlocks(numItemBlocks: Int): this.type = {
    this.numItemBlocks = numItemBlocks
    this
  }

  /**
   * @param numUserBlocks is the number of user blocks the users will be partitioned into in order to parallelize
   *                          computation.
   *                          default: 10
   */
  def setNumUserBlocks(numUserBlocks: Int): this.type = {
    this.numUserBlocks = numUserBlocks
    this
  }

  /**
   * @param modelSavePath The hdfs path where the ALS model will get saved.
   *
   */
  def setModelSavePath(modelSavePath: String): this.type = {
    this.modelSavePath = modelSavePath
    this
  }

  /**
   * @param predictionColName setting prediction col name
   *
   */
  def setPredictionColName(predictionColName: String): this.type = {
    this.predictionColName = predictionColName
    this
  }

  /**
   * @param nonNegative Setting whether the least squares problem solved at last iteration if nonegative
   *                    or not default to false
   */
  def setNonNegative(nonNegative: Boolean): this.type = {
    this.nonNegative = nonNegative
    this
  }

  /**
   * @param userItemInteractionMatrix Matrix(DF) of user/item/rating tuples with column names same as the ones set here.
 *                     This is the primary interaction matrix
   *
   */
  def setUserItemInteractionMatrix(userItemInteractionMatrix: DataFrame): this.type = {
    this.userItemInteractionMatrix = userItemInteractionMatrix
    this
  }

    /**
     * @param userColName User Column name in the dataframe
     *
     */
    def setUserColumn(userColName: String): this.type = {
      this.userColName = userColName
      this
    }

    /**
     * @param itemColName is the item Column name in the dataframe
     *
     */
    def setItemColName(itemColName: String = "item"): this.type = {
      this.itemColName = itemColName
      this
    }

    /**
     * @param ratingColName is the rating Column name in the dataframe
     *
     */
    def setRatingsColName(ratingColName: String = "rating"): this.type = {
      this.ratingColName = ratingColName
      this
    }

  /**
   * @param isImplicitRating indicates whether the rating data is in terms of confidence or explicit ratings,
   *                    whether to use implicit preference,
   *                    default to explicit
   */
  def setImplicit(isImplicitRating: Boolean = false): this.type = {
    this.isImplicitRating = isImplicitRating
    this
  }

  /**
   * @param checkpointDirPath Checkpoint directory path on HDFS, to avoid stackOverFlow error
   *                    Old checkpoints are cleaned up by deleting the directory when it is set.
   */
  def setCheckPointDirPath(checkpointDirPath: String): this.type = {
    this.checkpointDirPath = checkpointDirPath
    // Setting the path deletes everything already stored there, so it must not point at a
    // directory holding other data.
    HdfsUtils.delete(checkpointDirPath)
    this
  }

  /**
   * @param coldStartStrategy defines the strategy when a new user/item is encountered during prediction,
   *                          default set to "nan",
   */
  def setColdStartStrategy(coldStartStrategy: String = "nan"): this.type = {
    this.coldStartStrategy = coldStartStrategy
    this
  }

  /**
   * @param setCheckPointInterval to prevent stackoverflow issue while interative ALS modeling default 10
   *
   */
  def setCheckPointInterval(setCheckPointInterval: Int): this.type = {
    this.checkPointInterval = setCheckPointInterval
    this
  }

  /**
   * Method to fit an ALS Model based on the previously given params,
   * it saves the model and sets the global variable alsModel with fitted ALS model.
   */

  def fitALS(): Boolean = {
    // The column names and the interaction matrix must be set before this call; the fitted model
    // is kept in alsModel for the getters below.
    alsModel = getALS().fit(userItemInteractionMatrix)
    println(checkpointDirPath,modelSavePath,"inside model")
    // overwrite replaces any model already saved at modelSavePath.
    alsModel.write.overwrite.save(modelSavePath)
    // Returns true whenever it returns; a failed fit or save surfaces as an exception instead.
    true
  }

  /**
   * @return Estimator of type ALS that can be fit on
   *         a user/item/rating dataframe of similar structure
   *         to generate ALS model
   */

  private def getALS(): ALS = {
    val spark = SparkConfig.getSparkSession
    // The checkpoint directory is set on the shared SparkContext, so it applies to every job in
    // this session, not just this ALS fit.
    spark.sparkContext.setCheckpointDir(checkpointDirPath)
    new ALS()
      .setUserCol(userColName)
      .setItemCol(itemColName)
      .setRatingCol(ratingColName)
      .setImplicitPrefs(isImplicitRating)
      .setColdStartStrategy(coldStartStrategy)
      .setCheckpointInterval(checkPointInterval)
      .setNonnegative(nonNegative)
      .setMaxIter(maxIterations)
      .setRegParam(regularization)
      .setRank(rankLatentFactors)
      .setAlpha(alpha)
      .setIntermediateStorageLevel(intermediateStorageLevel)
      .setFinalStorageLevel(finalStorageLevel)
      .setNumUserBlocks(numUserBlocks)
      .setNumItemBlocks(numItemBlocks)
      .setPredictionCol(predictionColName)
  }

  /**
   * @return Dataframe with [item, array[latent factors]] (a. k. a item latent factors)
   *
   */

  def getItemLatentFeatures(): DataFrame = {
    // Needs fitALS to have run first; until then alsModel is null and this throws
    // NullPointerException.
    this.alsModel.itemFactors
  }

  /**
   * @return Dataframe with [users, array[latent factors]] (a. k. a user latent factors)
   *
   */

  def getUserLatentFeatures(): DataFrame = {
    this.alsModel.userFactors
  }

  /**
   * @param k parameter to fetch top users, i.e top K users
   * @return Dataframe with [item, array[user, rating]] list of top users for every item.
   *
   */
  def getTopKUsersForItems(k: Int): DataFrame = {
    this.alsModel.recommendForAllItems(k)
  }

  /**
   * @param k parameter to fetch top items, i.e top K items not interacted with already
   * @return Dataframe with [user, array[item, rating]] list of top items (not interacted already)
   *         for every user with similarity measure.
   *
   */
  def getTopKUnInteractedItemsForUsers(k: Int): DataFrame = {
    // Only ratings above zero count as already interacted, so zero or negative entries can still
    // be recommended.
    val userSeenProducts = userItemInteractionMatrix
        .where(col(ratingColName) > 0)
        .groupBy(userColName)
        .agg(collect_set(itemColName).as("interacteditems"))
        .withColumn("interacteditemcount", size(col("interacteditems")))
    // Fetching the largest interaction count plus k leaves at least k candidates per user after
    // filtering, as far as the catalog allows. Example: if the busiest user has 5 items and k =
    // 10, 15 are fetched, and removing at most 5 leaves at least 10; each list is then cut back to k.
    val maxNoOfInteraction = userSeenProducts.agg(max(col("interacteditemcount"))).head.getInt(0)
    var topRecommendations = getTopKItemsForUsers(maxNoOfInteraction + k)
    // The inner join keeps only users with at least one positive rating; users absent from
    // userSeenProducts get no rows in the result.
    topRecommendations = topRecommendations.join(userSeenProducts, Seq(userColName)).withColumn("recommendations",
      slice(removeInteractedItems(col("recommendations"), col("interacteditems")), 1, k))
      .drop("interacteditemcount", "interacteditems")
    topRecommendations
  }

  /**
   * @param k parameter to fetch top items, i.e top K items
   * @return Dataframe with [user, array[item, score]] list of top items for every user.
   *
   */
  def getTopKItemsForUsers(k: Int): DataFrame = {
    this.alsModel.recommendForAllUsers(k)
  }

  private val removeInteractedItems: UserDefinedFunction = udf((recommendedItems: mutable.WrappedArray[Row],
                                                                         interactedItems: mutable.WrappedArray[Int]) => {
    // Item ids must be Int and scores Float, which is what recommendForAllUsers produces for
    // integer item ids. The interacted-items array is also read as Int, so the item column must be
    // an integer type.
    val y: mutable.Seq[(Int, Float)] = recommendedItems.map(row => (row.getInt(0), row.getFloat(1)))
    // The returned tuples become structs with fields _1 and _2, so the item and rating field names
    // from recommendForAllUsers are not kept.
    y.filterNot(x => interactedItems.contains(x._1))
  })
}
