package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel.KMeansCouture
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import org.apache.spark.mllib.clustering
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.util.Random

/**
  * This methods provides an API for applying various clustering methods.
  *
  * For Clusters created from KMeans, the new clusterID is created by combining scene key with the prediction column generated from KMeans with a '#' to separate each cluster
  * For Random as well as Heuristic methods, also the clusterId is created by combining scene key with cluster column generated with a '#' to separate each cluster
  */
object CustomClustering {

  /**
   * typeOfClustering must be "k-means", "random" or "heuristic", otherwise this throws. Every
   * cluster id is sKey between '#' signs, with the cluster or feature after it, e.g. "s1#2#".
   */
  def customClustering(data:DataFrame,userFeatures:DataFrame,numClusters:Int,typeOfClustering:String,numEpoch:Int,metricsavepath:String,
                       elbowClusters: Array[Int],seed:Int, tolerance:Double, minClusters:Int,sKey:String,featuresList:Array[String]):DataFrame={
    if(typeOfClustering == "k-means"){
      new KMeansCouture()
        .setMaxIterations(numEpoch)
        .setClusterPredictColumnName("prediction")
        .setInitSteps(2)
        .setMinClusterCount(minClusters)
        .setMaxClusterCount(minClusters)
        .setKSkip(minClusters)
        .setIDFeaturesDF(data)
        .setFeatureColumnName("features")
        .setClusterInit(clustering.KMeans.K_MEANS_PARALLEL)
        .setModelSavePath(s"${metricsavepath}global/$sKey/model")
        .setCheckPointPath(s"${metricsavepath}global/$sKey/prediction")
        .setSummaryPath(s"${metricsavepath}global/$sKey/summary")
        .setEvaluationMetric("wsse")
        .setSeed(seed)
        .setConvergenceTolarence(tolerance)
        .setClusterSizes(elbowClusters).getOptimalCluster()

      // Reads back the predictions saved under the checkpoint path, from the folder named by
      // numClusters. That folder has to be among the sizes the k-means run wrote.
      ParquetToDF.getDF(s"${metricsavepath}global/$sKey/prediction/$numClusters")
        .withColumn(STANDARD_COL_NAMES.CLUSTERID ,concat(lit(sKey),lit("#"),col("prediction"),lit("#")))
        .drop("features","prediction")

    }else if(typeOfClustering == "random"){
      Random.setSeed(seed)
      // With sKey "s1" and numClusters 3 this gives "s1#0#", "s1#1#" and "s1#2#". With numClusters
      // 0 the list is empty and head throws.
      val possible_predictions :Seq[String]=  for( x <- 0 until numClusters) yield sKey+"#"+x +"#"
      val random_value = udf( () => {
        Random.shuffle(possible_predictions).head
      })
      data.drop("features").withColumn(STANDARD_COL_NAMES.CLUSTERID, random_value())

    }else if(typeOfClustering == "heuristic"){
      // Only userFeatures and featuresList are used here. Each user takes the feature with the
      // highest affinity. When features tie, first picks one of them with no fixed order.
      userFeatures.transform(df => DataFrameFunctions.unpivot("feature_name", "affinity", featuresList)(df))
        .withColumn("feature_name",concat(lit(sKey),lit("#"),col("feature_name"),lit("#")))
        .withColumn("max_affinity",max("affinity").over(Window.partitionBy(STANDARD_COL_NAMES.USERID)))
        .filter(col("affinity")===col("max_affinity"))
        .groupBy(STANDARD_COL_NAMES.USERID).agg(
        first("feature_name").as(STANDARD_COL_NAMES.CLUSTERID)
      ).distinct()

    }else{
      throw new IllegalArgumentException(s"`typeOfClustering` cannot be $typeOfClustering")

    }

  }

}
