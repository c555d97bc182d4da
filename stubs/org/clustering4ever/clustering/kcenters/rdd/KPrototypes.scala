// Stand-in for org.clustering4ever.clustering.kcenters.rdd.KPrototypes (Clustering4Ever is not served for
// Scala 2.12): only what this project calls.
package org.clustering4ever.clustering.kcenters.rdd

import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.clustering4ever.clusterizables.EasyClusterizable
import org.clustering4ever.math.distances.mixt.HammingAndEuclidean
import org.clustering4ever.vectors.MixedVector

import scala.collection.immutable

/**
 * K-prototypes: each point goes to its nearest centre; each centre becomes the mean of its points' numeric
 * values and the mode of their categorical values; this repeats until no centre moves by more than epsilon
 * or maxIterations is reached. A centre that gets no point stays where it is.
 */
class KPrototypes(k: Int, metric: HammingAndEuclidean, epsilon: Double, maxIterations: Int,
                  storageLevel: StorageLevel, initialCenters: immutable.HashMap[Int, MixedVector]) extends Serializable {

  def fit(data: RDD[EasyClusterizable]): KPrototypesModel = {
    val points = data.map(_.v).persist(storageLevel)
    val distance = metric
    var centers: Map[Int, MixedVector] = initialCenters
    var iterations = 0
    var moved = true
    while (moved && iterations < maxIterations) {
      val current = centers
      val updated = points.map(v => (KPrototypes.nearest(current, distance, v), v))
        .aggregateByKey((0L, Array.empty[Double], Array.empty[Map[Int, Long]]))(
          { case ((n, sums, counts), v) => KPrototypes.add((n, sums, counts), (1L, v.scalar, v.binary.map(b => Map(b -> 1L)))) },
          KPrototypes.add)
        .mapValues { case (n, sums, counts) => MixedVector(counts.map(_.maxBy(_._2)._1), sums.map(_ / n)) }
        .collectAsMap()
      val next = current ++ updated
      moved = next.exists { case (id, c) => distance.d(c, current(id)) > epsilon }
      centers = next
      iterations += 1
    }
    points.unpersist()
    new KPrototypesModel(centers, distance)
  }
}

object KPrototypes {
  private[rdd] def nearest(centers: Map[Int, MixedVector], metric: HammingAndEuclidean, v: MixedVector): Int =
    centers.minBy { case (id, c) => (metric.d(c, v), id) }._1

  private[rdd] type Partial = (Long, Array[Double], Array[Map[Int, Long]])

  private[rdd] def add(a: Partial, b: Partial): Partial =
    if (a._1 == 0) b else if (b._1 == 0) a
    else (a._1 + b._1, a._2.zip(b._2).map { case (x, y) => x + y },
      a._3.zip(b._3).map { case (x, y) => y.foldLeft(x) { case (m, (c, n)) => m.updated(c, m.getOrElse(c, 0L) + n) } })
}

class KPrototypesModel(val centers: Map[Int, MixedVector], metric: HammingAndEuclidean) extends Serializable {

  /** Pairs each point with the id of its nearest centre. */
  def centerPredict(data: RDD[MixedVector]): RDD[(Int, MixedVector)] = {
    val current = centers
    val distance = metric
    data.map(v => (KPrototypes.nearest(current, distance, v), v))
  }
}
