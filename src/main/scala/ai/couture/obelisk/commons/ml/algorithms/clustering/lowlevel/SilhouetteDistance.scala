package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import breeze.linalg.max
import org.apache.spark.rdd.RDD
import org.clustering4ever.math.distances.mixt.HammingAndEuclidean
import org.clustering4ever.vectors.MixedVector

/**
 * Silhouette taken against centroids rather than the mean distance to every point.
 */
object SilhouetteDistance {

  /**
    * Returns the Silhouette Score
    * @param predictions RDD[ClusterID, Point]
    * @param centers Map of centroids
    * @param mixedDistance The distance
    * @return Silhouette Score
    */
  def silhouetteScore(
      predictions: RDD[(Int, MixedVector)],
      centers: Map[Int, MixedVector],
      mixedDistance: HammingAndEuclidean
  ): Double = {

    val sc = predictions.sparkContext

    // Broadcast cluster_id: centroid map
    val bCid2centroid = sc.broadcast(centers)

    val predictedPointsRDD = predictions
      .map {
        // cid must be a key in centers, and at least one other centroid must exist, else the
        // lookup or the min step throws.
        case (cid, pvec) =>
          // this entity's centroid
          val cvec = bCid2centroid.value(cid)

          // distance a: distance(pvec, cvec)
          val aDist = mixedDistance.d(pvec, cvec)

          //<--- The smallest distance to other clusters --->
          // distances to other clusters' centroids
          val bDists = bCid2centroid.value.toList.filter(_._1 != cid).map {
            case (cc_id, cc_vec) =>
              // distance to other cluster's centroid
              val b = mixedDistance.d(pvec, cc_vec)
              (cc_id, b)
          }

          // get the smallest distance among the distances to other clusters, i.e. min(b)
          val bDist = bDists.sortWith(_._2 < _._2).head._2

          // silhouette index for the current node
          val ssi =
            // Avoids 0/0; otherwise (b - a) / max(a, b), e.g. a=1, b=3 gives 0.667.
            if (aDist == 0 && bDist == 0) 0.0
            else (bDist - aDist) / max(List(aDist, bDist))

          (cid, ssi)
      }

    // foreach and count both traverse the RDD; without caching the map runs twice.
    predictedPointsRDD.persist()

    // calculate mean silhouette index
    // create double accumulator
    val sumSilhouetteScore = sc.doubleAccumulator("acc_ssi")
    // accumulate sum
    predictedPointsRDD.foreach(rec => sumSilhouetteScore.add(rec._2))
    // avg silhouette score
    val meanSSI = sumSilhouetteScore.value / predictedPointsRDD.count()

    predictedPointsRDD.unpersist()

    // An empty RDD gives 0/0, i.e. NaN.
    meanSSI

  }


}
