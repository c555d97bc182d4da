// Stand-in for org.clustering4ever.math.distances.mixt.HammingAndEuclidean (Clustering4Ever is not served for
// Scala 2.12): only what this project calls.
package org.clustering4ever.math.distances.mixt

import org.clustering4ever.vectors.MixedVector

/**
 * Distance between mixed vectors: the Hamming count of differing categorical values plus the Euclidean
 * distance of the numeric values.
 *
 * @param alpha      weight of the Hamming part against the Euclidean part; 0 adds both unweighted
 * @param squareRoot true takes the square root of the summed squared differences (Euclidean distance),
 *                   false keeps the squared distance
 */
class HammingAndEuclidean(alpha: Double, squareRoot: Boolean) extends Serializable {

  def d(v1: MixedVector, v2: MixedVector): Double = {
    val hamming = v1.binary.zip(v2.binary).count { case (a, b) => a != b }.toDouble
    val squared = v1.scalar.zip(v2.scalar).map { case (a, b) => (a - b) * (a - b) }.sum
    val euclidean = if (squareRoot) math.sqrt(squared) else squared
    if (alpha == 0) hamming + euclidean else alpha * hamming + (1 - alpha) * euclidean
  }
}
