// Stand-in for org.clustering4ever.vectors.MixedVector (Clustering4Ever is not served for Scala 2.12):
// only what this project calls.
package org.clustering4ever.vectors

/** A point with a categorical part (category codes) and a numeric part. */
case class MixedVector(binary: Array[Int], scalar: Array[Double])
