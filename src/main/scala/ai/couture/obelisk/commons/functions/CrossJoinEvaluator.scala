package ai.couture.obelisk.commons.functions

import ai.couture.obelisk.commons.maths.OrderingStyle
import ai.couture.obelisk.commons.maths.OrderingStyle.OrderingStyle
import ai.couture.obelisk.commons.maths.linearalgebra.SerializableBLAS._
import ai.couture.obelisk.commons.maths.supportfunctions.{BoundedPQ, TopNAggregator}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types.{ArrayType, FloatType, IntegerType, LongType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.functions._

import scala.reflect.runtime.universe.TypeTag

class VectorWithNorm(val vector: Vector, val norm: Double) extends Serializable {
  /**
   * The norm defaults to the L2 norm of the vector.
   */
  def this(vector: Vector) = this(vector, Vectors.norm(vector, 2.0))

  def this(array: Array[Double]) = this(Vectors.dense(array))

  /** Converts the vector to a dense vector. */
  def toDense: VectorWithNorm = new VectorWithNorm(Vectors.dense(vector.toArray), norm)
}

/**
  * Cross joins an ID features DataFrame with another one (or with itself), and returns the top related
  * IDs by a score evaluated on their feature vectors.
  *
  * <ul>
  * <li>Blockifying: the rows of each partition are grouped into blocks of a fixed size before the cross join,
  * and only pairs within the same brick are evaluated.</li>
  * <li>Map side partial topN calculation: each block pair only keeps the top N pairs per ID, which reduces
  * the output of the map.</li>
  * </ul>
  *
  * @tparam FV Input vector type of the features column, e.g. Array[Float]
  */
class CrossJoinEvaluator[FV: TypeTag] extends Serializable {
  private val blockSize = 4096

  /**
   * Overwritten on each topN call and left holding the per-block-pair candidates of the last run.
   */
  var topItems: Dataset[(Long, Long, Float)] = _

  private var idColumn: String = _

  private var featuresColumn: String = _

  private var brickColumn: String = ""

  /**
   * This ordering is handed to both BoundedPQ and TopNAggregator, so the map side and the final
   * aggregation rank scores the same way.
   */
  private var orderStyle: Ordering[(Long, Float)] = Ordering[(Long, Float)](Ordering.by(_._2))

  private var distanceFunction: String = "euclidean"

  private var bucketConsiderationColumn = ""

  private var bucketConsiderationRange: Long = 0

  private var bucketConsideration: Boolean = false

  def setIDColumn(id: String): this.type = {
    idColumn = id
    this
  }

  def setFeaturesColumn(features: String): this.type = {
    featuresColumn = features
    this
  }

  def setBrickColumn(brick: String): this.type = {
    brickColumn = brick
    this
  }

  def setOrder(order: OrderingStyle): this.type = {
    if(order == OrderingStyle.ASC)
      // ASC selects the reversed score ordering; any other OrderingStyle value leaves the current
      // ordering unchanged.
      orderStyle = Ordering[(Long, Float)](Ordering.by(_._2)).reverse
    else if(order == OrderingStyle.DESC)
      orderStyle = Ordering[(Long, Float)](Ordering.by(_._2))
    this
  }

  /**
    * Set up the distance function used, if keep default, it will use Euclidean Distance as default.
    *
    * Supported values:
    *
    * <p> 1. "euclidean" [Default] </p>
    * <p> 2. "dotcosine" </p>
    *
    * Any other value uses the dot product of the feature vectors.
    *
    * @param distanceFunction distance function provided, default is being used if not set
    */
  def setDistanceFunction(distanceFunction: String): this.type = {
    this.distanceFunction = distanceFunction
    this
  }

  /**
    * Set up the bucket consideration column and range. For instance, Time is being considered in the evaluation
    * with time range of 30 days.
    *
    * NOTICE: You have to make sure this column is Integer or Long.
    *
    * Another two things to pay attention to:
    *
    * 1. The data should be Int/Long numeric instead of other data format
    * 2. Time range and time unit of the numeric should align with each other.
    *
    * @param bucketConsiderationCol   column of consideration with only IntegerType/LongType allowed
    * @param bucketConsiderationRange range long value of the consideration range
    */
  def setBucketConsideration(bucketConsiderationCol: String, bucketConsiderationRange: Int): this.type = {
    this.bucketConsiderationColumn = bucketConsiderationCol
    this.bucketConsiderationRange = bucketConsiderationRange
    // Bucket filtering is enabled only when both a column name and a non-zero range are given; a
    // range of 0 turns it off rather than requiring equal buckets.
    this.bucketConsideration = if(bucketConsiderationColumn.isEmpty || bucketConsiderationRange == 0) false else true
    this
  }

  /**
    * Return top count similar items and its scores with itself for a table of IDs with its features vectors.
    *
    * @param count        top items number of similar items expected
    * @param itemFeatures Features DataFrame on the left of cross join (: ID, features: Features Vector)
    * @return Return DataFrame with (ID, simID, score), simID as top similar items for left DataFrame IDs
    */
  def topN(count: Int, itemFeatures: DataFrame): DataFrame = topN(count, itemFeatures , itemFeatures)

  /**
    * Return top count similar items and its scores for a table of IDs with its features vectors with another table.
    *
    * @param count        top items number of similar items expected
    * @param itemFeatures Features DataFrame on the left of cross join (: ID, features: Features Vector)
    * @param userFeatures Features DataFrame on the right of cross join (: ID, features: Features Vector)
    * @return Return DataFrame with (ID, simID, score), simID as top similar items for left DataFrame IDs
    */
  def topN(count: Int, itemFeatures: DataFrame, userFeatures: DataFrame): DataFrame = {
    // Both column names start as null, so the setters must run before topN.
    require(idColumn != null, s"CTR104: Column is not set for ID")
    require(featuresColumn != null, s"CTR104: Column is not set for features")

    require((itemFeatures.schema(idColumn).dataType == IntegerType || itemFeatures.schema(idColumn).dataType == LongType) &&
      (userFeatures.schema(idColumn).dataType == IntegerType || userFeatures.schema(idColumn).dataType == LongType),
      s"CTR105: Column (ID) doesn't match required datatype")

    require((itemFeatures.schema(featuresColumn).dataType == ArrayType(FloatType, false) ||
      itemFeatures.schema(featuresColumn).dataType == ArrayType(FloatType, true)) &&
      (userFeatures.schema(featuresColumn).dataType == ArrayType(FloatType, false)||
      userFeatures.schema(featuresColumn).dataType == ArrayType(FloatType, true)),
      s"CTR105: Column (features) doesn't match required datatype")

    // The vector length for sdot is read from the first row of itemFeatures, so all vectors are
    // expected to share that length; an empty itemFeatures makes take(1)(0) throw.
    val rank = itemFeatures.select(size(col(featuresColumn))).take(1)(0).getInt(0)

    /**
      * Euclidean Distance - square root of the sum of squared element-wise differences.
      *
      * @param xs Array of float as feature vectors
      * @param ys Array of float as feature vectors
      */
    def distance(xs: Any, ys: Any): Float = {
      // Example: (0,0) and (3,4) give sqrt(9 + 16) = 5.0.
      math.sqrt(
        (xs.asInstanceOf[Array[Float]] zip ys.asInstanceOf[Array[Float]])
          .map { case (x, y) => math.pow(y - x, 2) }.sum
      ).toFloat
    }

    // This is a plain dot product; the division by norms that makes it cosine happens in topN when
    // distanceFunction is "dotcosine".
    def modDistance(xs: Any, ys: Any): Float = {
      val xsArray = xs.asInstanceOf[Array[Float]]
      val ysArray = ys.asInstanceOf[Array[Float]]

      (xsArray zip ysArray)
        .map { case (x, y) => x * y }.sum
    }

    def dotProduct(fv1: Any, fv2: Any, rank: Int): Float = {
      sdot(rank, fv1.asInstanceOf[Array[Float]], 1, fv2.asInstanceOf[Array[Float]], 1)
    }

    if(distanceFunction == "euclidean")
      topN(count, itemFeatures, distance _, userFeatures, distanceFunction)
    else if (distanceFunction == "dotcosine")
      topN(count, itemFeatures, modDistance _, userFeatures, distanceFunction)
    else
      // Any unrecognised name falls through to the BLAS dot product over rank elements with stride
      // 1.
      topN(count, itemFeatures, dotProduct(_ : Any, _ : Any, rank), userFeatures, distanceFunction)
  }

  /**
   * "cosine" is not "dotcosine", so this path scores with the raw evaluator and does no norm
   * division.
   */
  def topN2(count: Int, itemFeatures: DataFrame, evaluator: (FV, FV) => Float): DataFrame
   = topN(count, itemFeatures, evaluator, itemFeatures, "cosine")

  /**
    * Return top count similar items and its scores for a table of IDs with its features vectors, by given evaluator.
    *
    * Evaluator takes two feature vectors and returns the score as Float.
    * It can be customized based on application logic of the applier.
    *
    * [[org.apache.spark.sql.DataFrame]] with (ID: <b>Long</b>, Features: <b>Array[Float]</b>).
    *
    * @param count            top items number of similar items expected
    * @param itemFeatures     Features DataFrame on the left of cross join (: ID, features: Features Vector)
    * @param evaluator        evaluator for the similarity evaluation on two feature vector
    * @param userFeatures     Features DataFrame on the right of cross join (: ID, features: Features Vector)
    * @param distanceFunction "dotcosine" divides the evaluator score by the product of both vectors' norms
    * @return Return DataFrame with (ID, simID, score), simID as top similar items for left DataFrame IDs
    */
  def topN(count: Int,
           itemFeatures: DataFrame,
           evaluator: (FV, FV) => Float,
           userFeatures: DataFrame,
           distanceFunction: String): DataFrame = {
    import itemFeatures.sparkSession.implicits._
    val selfJoin = itemFeatures eq userFeatures

    require(idColumn != null, s"CTR104: Column is not set for ID")
    require(featuresColumn != null, s"CTR104: Column is not set for features")

    // ID columns must be Integer or Long on both sides; the features are of the evaluator's type FV
    // (an array of Float for the built-in distance functions, checked by the topN that picks them).
    require((itemFeatures.schema(idColumn).dataType == IntegerType || itemFeatures.schema(idColumn).dataType == LongType) &&
      (userFeatures.schema(idColumn).dataType == IntegerType || userFeatures.schema(idColumn).dataType == LongType),
      s"CTR105: Column (ID) doesn't match required datatype")

    // Only "dotcosine" needs per-row norms, so every other name takes the blockify path without
    // the "mod" column.
    if(distanceFunction != "dotcosine"){
      if(bucketConsideration) {
        val lft = blockify(itemFeatures, bucketConsideration)
        val rft = blockify(userFeatures, bucketConsideration)

        // Each row of the cross join pairs one block of up to 4096 left rows with one block of
        // right rows, so every left block meets every right block exactly once; rows are (id,
        // brick, bucket, features).
        topItems = lft.crossJoin(rft).as[(Seq[(Long, String, Long, FV)], Seq[(Long, String, Long, FV)])].flatMap {
          case (lfIter, rtIter) =>
            val m = lfIter.size
            // Capping the queue at the smaller of the right block size and count bounds the rows
            // each left ID emits per block pair, e.g. m = 4096 and count = 10 gives at most 40960
            // output slots.
            val n = math.min(rtIter.size, count)
            val output = new Array[(Long, Long, Float)](m * n)
            var i = 0
            val pq = new BoundedPQ(n, orderStyle)
            lfIter.foreach { case (lfID, lfBrick, lfBucket, lfFeatures) =>
              rtIter.foreach { case (rtID, rtBrick, rtBucket, rtFeatures) =>
                //In a self-join make sure there is no self to self pair, eg: A <-> B and B <-> A but not A <-> A
                //Make sure the distance measured are under the bucket consideration with range defined
                if (lfBrick == rtBrick && (!selfJoin || lfID != rtID)
                  && lfBucket >= rtBucket-bucketConsiderationRange
                  && lfBucket <= rtBucket+bucketConsiderationRange) {
                  val score = evaluator(lfFeatures, rtFeatures)
                  pq += rtID -> score
                }
              }

              pq.foreach { case (rtID, score) =>
                output(i) = (lfID, rtID, score)
                i += 1
              }
              // The queue is reused across left rows, so it must be emptied before the next left
              // ID collects its candidates.
              pq.clear()
            }
            // Slots stay null when fewer than n right rows pass the filter for a left ID, so they
            // are dropped here.
            output.filter(_ != null).toSeq
        }
      }else {
        val lft = blockify(itemFeatures)
        val rft = blockify(userFeatures)

        topItems = lft.crossJoin(rft).as[(Seq[(Long, String, FV)], Seq[(Long, String, FV)])].flatMap {
          case (lfIter, rtIter) =>
            val m = lfIter.size
            val n = math.min(rtIter.size, count)
            val output = new Array[(Long, Long, Float)](m * n)
            var i = 0
            val pq = new BoundedPQ(n, orderStyle)
            lfIter.foreach { case (lfID, lfBrick, lfFeatures) =>
              rtIter.foreach { case (rtID, rtBrick, rtFeatures) =>
                //In a self-join make sure there is no self to self pair, eg: A <-> B and B <-> A but not A <-> A
                if (lfBrick == rtBrick && (!selfJoin || lfID != rtID)) {
                  val score = evaluator(lfFeatures, rtFeatures)
                  pq += rtID -> score
                }
              }

              pq.foreach { case (rtID, score) =>
                output(i) = (lfID, rtID, score)
                i += 1
              }
              pq.clear()
            }
            output.filter(_ != null).toSeq
        }
      }
    } else {
      if(bucketConsideration) {
        val lft = blockifyCosine(itemFeatures, bucketConsideration)
        val rft = blockifyCosine(userFeatures, bucketConsideration)

        topItems = lft.crossJoin(rft).as[(Seq[(Long, String, Long, FV, Double)], Seq[(Long, String, Long, FV, Double)])].flatMap {
          case (lfIter, rtIter) =>
            val m = lfIter.size
            val n = math.min(rtIter.size, count)
            val output = new Array[(Long, Long, Float)](m * n)
            var i = 0
            val pq = new BoundedPQ(n, orderStyle)
            lfIter.foreach { case (lfID, lfBrick, lfBucket, lfFeatures, lfNorm) =>
              rtIter.foreach { case (rtID, rtBrick, rtBucket, rtFeatures, rtNorm) =>
                //In a self-join make sure there is no self to self pair, eg: A <-> B and B <-> A but not A <-> A
                //Make sure the distance measured are under the bucket consideration with range defined
                if (lfBrick == rtBrick && (!selfJoin || lfID != rtID)
                  && lfBucket >= rtBucket-bucketConsiderationRange
                  && lfBucket <= rtBucket+bucketConsiderationRange) {
                  // Dividing the evaluator's dot product by both L2 norms gives cosine similarity,
                  // e.g. (3,4)·(4,3) = 24 / (5 * 5) = 0.96.
                  val score = evaluator(lfFeatures, rtFeatures) / (lfNorm * rtNorm)
                  pq += rtID -> score.toFloat
                }
              }

              pq.foreach { case (rtID, score) =>
                output(i) = (lfID, rtID, score)
                i += 1
              }
              pq.clear()
            }
            output.filter(_ != null).toSeq
        }
      }else{
        val lft = blockifyCosine(itemFeatures)
        val rft = blockifyCosine(userFeatures)

        topItems = lft.crossJoin(rft).as[(Seq[(Long, String, FV, Double)], Seq[(Long, String, FV, Double)])].flatMap {
          case (lfIter, rtIter) =>
            val m = lfIter.size
            val n = math.min(rtIter.size, count)
            val output = new Array[(Long, Long, Float)](m * n)
            var i = 0
            val pq = new BoundedPQ(n, orderStyle)
            lfIter.foreach { case (lfID, lfBrick, lfFeatures, lfNorm) =>
              rtIter.foreach { case (rtID, rtBrick, rtFeatures, rtNorm) =>
                //In a self-join make sure there is no self to self pair, eg: A <-> B and B <-> A but not A <-> A
                if (lfBrick == rtBrick && (!selfJoin || lfID != rtID)) {
                  val score = evaluator(lfFeatures, rtFeatures) / (lfNorm * rtNorm)
                  pq += rtID -> score.toFloat
                }
              }

              pq.foreach { case (rtID, score) =>
                output(i) = (lfID, rtID, score)
                i += 1
              }
              pq.clear()
            }
            output.filter(_ != null).toSeq
        }
      }
    }

    // aggregate the top scores per ID
    val topNAggregator = new TopNAggregator(count, orderStyle).toColumn

    // The same left ID gets partial top lists from many block pairs, so grouping by it merges them
    // into one final top count list.
    val topOutput = topItems.as[(Long, Long, Float)].groupByKey(_._1).agg(topNAggregator)
      .toDF(idColumn, "similar")

    // The cast names the struct fields so they can be selected after explode; with idColumn "item"
    // the output columns are item, simitem and score.
    val topProductsType = ArrayType(new StructType()
      .add(s"sim${idColumn}", LongType)
      .add("score", FloatType))

    topOutput.select(col(idColumn), col("similar").cast(topProductsType))
      .withColumn("similar", explode(col("similar")))
      .select(col(idColumn), col(s"similar.sim${idColumn}").as(s"sim${idColumn}"), col("similar.score").as("score"))
  }

  private def blockify(pf: DataFrame): Dataset[Seq[(Long, String, FV)]] = {
    import pf.sparkSession.implicits._

    // With no brick column set, a constant column named "_" puts every row in one brick.
    if (brickColumn.isEmpty) {
      val brickColumn = "_"
      pf.withColumn(brickColumn, lit("entireset"))
        .select(idColumn, brickColumn, featuresColumn).as[(Long, String, FV)]
        .mapPartitions(_.grouped(blockSize))
    } else
      pf.select(idColumn, brickColumn, featuresColumn).as[(Long, String, FV)]
        .mapPartitions(_.grouped(blockSize))
  }

  private def blockify(pf: DataFrame, considerBucket: Boolean): Dataset[Seq[(Long, String, Long, FV)]] = {
    import pf.sparkSession.implicits._

    if (brickColumn.isEmpty) {
      val brickColumn = "_"
      pf.withColumn(brickColumn, lit("entireset"))
        .select(idColumn, brickColumn, bucketConsiderationColumn, featuresColumn).as[(Long, String, Long, FV)]
        .mapPartitions(_.grouped(blockSize))
    }else
      pf.select(idColumn, brickColumn, bucketConsiderationColumn, featuresColumn).as[(Long, String, Long, FV)]
        .mapPartitions(_.grouped(blockSize))
  }

  private def blockifyCosine(pf: DataFrame): Dataset[Seq[(Long, String, FV, Double)]] = {
    import pf.sparkSession.implicits._

    if (brickColumn.nonEmpty)
      // Each row carries its L2 norm in "mod", so the cosine division does not recompute norms for
      // every pair.
      pf.withColumn("mod", getMode(col(featuresColumn)))
        .select(idColumn, brickColumn, featuresColumn, "mod").as[(Long, String, FV, Double)]
        .mapPartitions(_.grouped(blockSize))
    else {
      val brickColumn = "_"
      pf.withColumn(brickColumn, lit("entireset"))
        .withColumn("mod", getMode(col(featuresColumn)))
        .select(idColumn, brickColumn, featuresColumn, "mod").as[(Long, String, FV, Double)]
        .mapPartitions(_.grouped(blockSize))
    }
  }

  private def blockifyCosine(pf: DataFrame, considerBucket: Boolean): Dataset[Seq[(Long, String, Long, FV, Double)]] = {
    import pf.sparkSession.implicits._

    if (brickColumn.nonEmpty)
      pf.withColumn("mod", getMode(col(featuresColumn)))
        .select(idColumn, brickColumn, bucketConsiderationColumn, featuresColumn, "mod").as[(Long, String, Long, FV, Double)]
        .mapPartitions(_.grouped(blockSize))
    else {
      val brickColumn = "_"
      pf.withColumn(brickColumn, lit("entireset"))
        .withColumn("mod", getMode(col(featuresColumn)))
        .select(idColumn, brickColumn, bucketConsiderationColumn, featuresColumn, "mod").as[(Long, String, Long, FV, Double)]
        .mapPartitions(_.grouped(blockSize))
    }
  }

  // L2 norm of a feature vector
  def getMode: UserDefinedFunction =
    udf[Double, FV] ( arr => {
      // Example: [3, 4] gives sqrt(9 + 16) = 5.0.
      math.sqrt(arr.asInstanceOf[Array[Float]].toSeq.map(math.pow(_, 2)).sum)
    } )

}
