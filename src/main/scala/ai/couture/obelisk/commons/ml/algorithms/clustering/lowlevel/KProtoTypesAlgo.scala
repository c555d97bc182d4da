package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, SparkConfig}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window}
import org.apache.spark.sql.{DataFrame, Row, SparkSession, functions}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.clustering4ever.clustering.kcenters.rdd.KPrototypes
import org.clustering4ever.clusterizables.EasyClusterizable
import org.clustering4ever.math.distances.mixt.HammingAndEuclidean
import org.clustering4ever.vectors.MixedVector
import scala.collection.immutable
import scala.collection.mutable.ArrayBuffer

object KProtoTypesAlgo {
  /**
   * Set by run and read by unrollCenters, so run must assign these before any centers are
   * unrolled. The order is numeric names first, then categorical names, which matches center
   * arrays built as scalar ++ binary.
   */
  var numericalAttributes: Seq[String] = Nil
  var categoricalAttributes: Seq[String] = Nil

  val concateKey = "_"

  /**
    * K Prototypes algorithm is implemented using Clustering4ever library
    * Algorithm is enhanced to calculate best cluster by using Silhouette Score
    * Resultant data is written on a parquet file
    *
    * @param numericalFeatures   attributes containg numeric values on which algorithm is to be applied
    * @param categoricalFeatures attributes containg categorical values on which algorithm is to be applied
    * @param inputData           data on which algorithm is to be applied of type Dataframe
    * @param kClusters           Cluster Numbers for which algorithm needs to run
    * @param baseDir             base directory where resultant data is to be written
    * @param primarykey1         key column used to join cluster assignments back to the records
    * @param primarykey2         second key column selected alongside primarykey1
    */
  def run(numericalFeatures: Seq[String], categoricalFeatures: Seq[String], inputData: DataFrame, kClusters: Seq[Int],
          baseDir: String, primarykey1: String, primarykey2: String): Unit = {
    val spark: SparkSession = SparkConfig.getSparkSession

    numericalAttributes = numericalFeatures
    categoricalAttributes = categoricalFeatures

    val numFeatures = numericalFeatures.map(col(_).cast(DoubleType))
    val catFeatures = categoricalFeatures.map(col(_).cast(IntegerType))

    //Create common key using numeric and categorical features
    val data = inputData.withColumn("commonKey", concat_ws(concateKey, numFeatures ++ catFeatures: _*))
    val uuidMap = data.select(primarykey1, primarykey2)
    val rddMixedVector: RDD[MixedVector] = data.withColumn("numfeat", array(numFeatures: _*))
      .withColumn("catfeat", array(catFeatures: _*))
      .select("numfeat", "catfeat").rdd
      .map(r => new MixedVector(r.getAs[scala.collection.mutable.WrappedArray[Int]](1).toArray, r.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray)).persist(StorageLevel.MEMORY_AND_DISK)

    val rddData = rddMixedVector.zipWithIndex.map { case (v, id) => EasyClusterizable(id, v) }

    val mixedDistance = new HammingAndEuclidean(0.0, true)
    var avgSilhouetteScoreMap: Map[Int, Double] = Map.empty
    // Starting at Double.MinValue means the first k always becomes the best. kClusters must be
    // non-empty, or bestPredictions stays an empty frame with no "cluster" column for the max
    // below.
    var bestSilhouetteScore = Double.MinValue
    var bestPredictions: DataFrame = spark.emptyDataFrame
    var bestCenters: DataFrame = spark.emptyDataFrame

    // iterate over num clusters .Takes an array of num clusters for which algorithm needs to run
    for (i <- kClusters.indices) {
      val numClusters = kClusters(i)
      val kPrototypeInstance = new KPrototypes(numClusters, mixedDistance, 0.0, 1000, StorageLevel.MEMORY_AND_DISK, initializeCentroids(rddMixedVector, numClusters, mixedDistance, spark))
      val model = kPrototypeInstance.fit(rddData)
      val clusterAssignedRDD = model.centerPredict(rddMixedVector).persist(StorageLevel.MEMORY_AND_DISK)
      val centerMap = model.centers
      val avgSilhouetteScore = SilhouetteDistance.silhouetteScore(clusterAssignedRDD, centerMap, mixedDistance)
      avgSilhouetteScoreMap = avgSilhouetteScoreMap ++ Map(numClusters -> avgSilhouetteScore)

      // The comparison is strict, so on equal scores the earlier k is kept.
      if (avgSilhouetteScore > bestSilhouetteScore) {
        bestSilhouetteScore = avgSilhouetteScore
        bestPredictions = predict(clusterAssignedRDD, data)
        bestCenters = mapCenters(clusterAssignedRDD, centerMap, mixedDistance)
      }
    }
    // Cluster names are 1-based (cluster + 1), so max + 2 is one past the last name. For example,
    // clusters 0..4 become cluster1..cluster5, and rows of uuidMap with no assignment are filled
    // with cluster6.
    val maxClusterNumber = bestPredictions.agg(functions.max(col("cluster"))).first().getLong(0) + 2
    val generateRequiredclusterId = concat(lit("cluster"), col("cluster") + 1)
    bestPredictions = bestPredictions.withColumn("clusterid", generateRequiredclusterId).drop(primarykey2)
      .join(uuidMap, Seq(primarykey1), "right")
      .drop("cluster")
      .na.fill("cluster" + lit(maxClusterNumber), Seq("clusterid"))
      .withColumn("clusterFeatures", lit(""))
      .select(primarykey1, "clusterFeatures", "clusterid", primarykey2)

    bestCenters = bestCenters
      .withColumn("clusterid", generateRequiredclusterId)
      .drop("cluster")

    // writes silhouette score for each k cluster
    HdfsUtils.writeObject(avgSilhouetteScoreMap, baseDir + "/temp/KProtoClustering/SilhouetteScorePerCluster", overWrite = true)

    // Writes the best transformed data on hdfs
    DFToParquet.putDF(baseDir+"/temp/KProtoClustering/userClusters", bestPredictions.repartition(numPartitions = 1))
    DFToParquet.putDF(baseDir+"/temp/KProtoClustering/clusterCenters", bestCenters.repartition(numPartitions = 1))
  }

  /**
    * Returns training data with cluster number corresponding to each records
    *
    * @param clusterAssignedRDD rdd containing data alongiwith its cluster number
    * @param data               Input dataframe on which algorithm needs to applied
    * @return Dataframe containing training data with cluster number corresponding to each records
    */
  def predict(clusterAssignedRDD: RDD[(Int, MixedVector)], data: DataFrame): DataFrame = {
    import data.sparkSession.implicits._
    // Identical vectors share one commonKey. Keeping one cluster per key stops the join below from
    // duplicating rows, and rows whose key finds no match are dropped by the inner join.
    val clusterAssignedPerFeature = clusterAssignedRDD.map { case (x, y) => (x.toLong, (y.scalar ++ y.binary).mkString(concateKey)) }.toDF("cluster", "commonKey")
      .groupBy("commonKey")
      .agg(functions.first("cluster").as("cluster"))
    data.join(clusterAssignedPerFeature, Seq("commonKey")).drop("commonKey")
  }

  def getCenters(centerMap: Map[Int, MixedVector], spark: SparkSession): DataFrame = {
    import spark.implicits._
    // Scalar values come before binary values, in the order unrollCenters expects.
    centerMap.map { case (center, feature) => (center, feature.scalar ++ feature.binary.map(_.toDouble)) }
      .toSeq
      .toDF("cluster", "center")
      .transform(unrollCenters("center"))
  }

  /**
    * Implements a K-means++ style initialization for mixed vectors.
    * The most frequent vector is taken as the first centroid; each further centroid is the vector with the highest
    * summed distance to the chosen centroids, weighted by its share of the data
    */
  final def initializeCentroids(vectorizedDataset: RDD[MixedVector], k: Int, metric: HammingAndEuclidean, spark: SparkSession): immutable.HashMap[Int, MixedVector] = {
    import spark.implicits._
    val rows = vectorizedDataset.count().toDouble
    val vectorizedDataFrame = vectorizedDataset.toDF("x", "y")
    // contr is a vector's share of all rows. For example, a vector seen 50 times in 1000 rows gets
    // 0.05. It is persisted because it is used both for the first pick and for the broadcast join.
    val contributionPerVector = vectorizedDataFrame.groupBy("x", "y").count().withColumn("contr", col("count").cast(DoubleType) / rows)
      .select("x", "y", "contr")
      .persist
    val highestOccurringVector = contributionPerVector.sort(desc("contr")).select("x", "y").first()
    // Field x holds the binary part and field y the scalar part.
    val binaryPart = highestOccurringVector.getAs[scala.collection.mutable.WrappedArray[Int]](0).toArray
    val numericPart = highestOccurringVector.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray

    val firstCentroid = new MixedVector(binaryPart, numericPart)
    val vectorizedDatasetWithDensity = vectorizedDataFrame.join(broadcast(contributionPerVector), Seq("x", "y"))
      .rdd
      .map(x => (new MixedVector(x.getAs[scala.collection.mutable.WrappedArray[Int]](0).toArray, x.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray), x.getDouble(2)))

    val centersBuff = ArrayBuffer(firstCentroid)

    for (_ <- 1 until k) {
      // Already chosen vectors are excluded by string key. The data needs at least k distinct
      // vectors, or this becomes empty and first() fails.
      val rddWithDistance = vectorizedDatasetWithDensity.filter(t => !centersBuff.map(u => u.binary ++ u.scalar mkString ("_")).contains(t._1.binary ++ t._1.scalar mkString ("_")))
        .map { case (v, density) =>
          // The score is the summed distance to all chosen centers times the share. For distances
          // 2 and 3 with share 0.01, the score is 0.05.
          val weightedDistance = centersBuff.map(c => metric.d(c, v)).sum * density
          (v, weightedDistance)
        }

      // The pick is deterministic: the highest score wins, with no sampling.
      centersBuff += rddWithDistance.sortBy(_._2, ascending = false).first()._1
    }

    // Cluster ids run from 0 to k-1 in pick order.
    immutable.HashMap(centersBuff.zipWithIndex.map { case (center, clusterID) => (clusterID, center) }: _*)
  }

  /**
    * For each cluster, finds data point closest to its center. This data point features are the cluster's center's formated features
    *
    */
  def mapCenters(pred: RDD[(Int, MixedVector)], centers: Map[Int, MixedVector], metric: HammingAndEuclidean): DataFrame = {
    val spark: SparkSession = SparkConfig.getSparkSession
    /**
      * @return distance between a point and its center
      */
    def centFeat: UserDefinedFunction = udf((cluster: Int, bin: Seq[Int], scalar: Seq[Double]) => {
      // centers must hold every cluster id that appears in pred, or the lookup throws.
      metric.d(centers(cluster), new MixedVector(bin.toArray, scalar.toArray))
    })

    // scalar part followed by the binary part as doubles
    def convertToArray(): UserDefinedFunction = udf((bin: Seq[Int], scalar: Seq[Double]) => scalar.toArray ++ bin.toArray.map(_.toDouble))

    import spark.implicits._
    val pointsDistance = pred.toDF("cluster", "features")
      .withColumn("d", centFeat(col("cluster"), col("features.binary"), col("features.scalar")))

    // row_number keeps exactly one point per cluster, even when several points tie on distance.
    pointsDistance.withColumn("rn", row_number().over(Window.partitionBy("cluster").orderBy("d")))
      .filter(col("rn") === 1)
      .withColumn("center", convertToArray()(col("features.binary"), col("features.scalar")))
      .drop("rn", "d", "features")
      .transform(unrollCenters("center"))
  }

  /**
    * Unrolls the center array into columns with relevant variable names (opposite of vector assembler)
    */
  def unrollCenters(centerColumn: String)(centers: DataFrame): DataFrame = {
    val features = numericalAttributes ++ categoricalAttributes
    features
      .indices
      .foldLeft(centers) { (memoDF, column) => memoDF.withColumn(features(column), col(centerColumn).getItem(column)) }
  }
}
