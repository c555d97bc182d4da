/*
 * Computes distances between two numeric vectors, plus one between string sequences, and returns
 * each as a Float. Some methods convert their inputs to arrays and hand them to Smile distance
 * objects. These objects are built once in this object's fields and reused by every call. The
 * other methods compute the distance directly with Breeze element-wise operations and sums. Gower
 * and intersection distance both reuse cityBlockDistance. The calculate helpers wrap plain arrays
 * into Breeze vectors and apply whichever metric function the caller passes in.
 */
package ai.couture.obelisk.commons.maths.distancemetrics

import org.apache.spark.ml.linalg.{Vector => SparkVector}
import smile.math.distance._
import breeze.linalg._
import breeze.numerics._

object DistanceMetrics {

  val eucdistObj = new EuclideanDistance()
  val chebyshevDistObj = new ChebyshevDistance()
  val correlationDistanceObj = new CorrelationDistance()
  val jensenShannonDistanceObj = new JensenShannonDistance()
  val manhattanDistanceObj = new ManhattanDistance()

  /**
   * Straight-line distance; for example, (0,0) vs (3,4) gives 5.
   */
  def euclideanDistance(point1: Vector[Double], point2: Vector[Double]) = {
    eucdistObj.d(point1.toArray, point2.toArray).toFloat
  }

  /**
   * Same metric for Spark ML vectors; toArray turns a sparse vector into a full dense array first.
   */
  def euclideanDistancex(point1: SparkVector, point2: SparkVector) = {
    eucdistObj.d(point1.toArray, point2.toArray).toFloat
  }

  // Specified p value in Minkowski distance formula
  def minkowskiDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    // Sums |difference|^p over the elements, then takes the p-th root; (0,0) vs (3,4) gives 7 for
    // p=1 and 5 for p=2.
    scala.math.pow(sum((point1 - point2).map(x => scala.math.pow(scala.math.abs(x), p))), 1.0 / p).toFloat
  }

  def chebyshevDistance(point1: Vector[Double], point2: Vector[Double]) : Float = {
    chebyshevDistObj.d(point1.toArray, point2.toArray).toFloat
  }

  // FIXME  Do we need to divide by number of columns, making it an average?
  def gowerDistance(point1: Vector[Double], point2: Vector[Double]) : Float = {
    // Mean absolute difference per element: (0,0) vs (3,4) gives 7/2 = 3.5. Empty vectors give
    // 0/0, which is NaN.
    cityBlockDistance (point1, point2) / point1.length
  }

  // FIXME need squared minkowski
  def soergelDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    (sum(point1.toArray.zip(point2.toArray)
      .map( x=> abs(x._1 - x._2))) / sum(max(point1, point2))).toFloat
  }

  // FIXME need squared minkowski
  def soergelDistAlt(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    (sum((point1 - point2).map(abs(_))) / sum(max(point1, point2))).toFloat
  }

  // FIXME need squared minkowski
  def kulczynskiDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    (sum(point1.toArray.zip(point2.toArray)
      .map( x=> abs(x._1 - x._2))) / sum(min(point1, point2))).toFloat
  }

  // FIXME need squared minkowski
  def kulczynskiDistAlt(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    (sum((point1 - point2).map(abs(_))) / sum(min(point1, point2))).toFloat
  }

  /**
   * Adds |a-b|/(a+b) for each element: (1,2) vs (3,2) gives 2/4 + 0/4 = 0.5. An element that is
   * zero in both vectors gives NaN, and that NaN carries into the sum.
   */
  def canberraDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    sum(point1.toArray.zip(point2.toArray)
      .map(x=> abs(x._1 - x._2)/(x._1+x._2))).toFloat
  }

  /**
   * Same formula, but with Breeze element-wise division instead of zipped arrays.
   */
  def canberraDistAlt(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    sum((point1 - point2).map(abs(_)) / (point1 + point2)).toFloat
  }

  /**
   * Uses the natural log of 1 plus each absolute difference, so identical vectors give 0.
   */
  def lorentzianDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    sum((point1 - point2).map(x => log(1 + abs(x)))).toFloat
  }

  /**
   * (1,2) vs (3,2) gives 2/8 = 0.25.
   */
  def sorensenDistance(point1: Vector[Double], point2: Vector[Double], p: Int) = {
    (sum((point1 - point2).map(abs(_))) / sum(point1 + point2)).toFloat
  }

  // FIXME  - need squared chord, and Matusita
  def intersectionDistance(point1: Vector[Double], point2: Vector[Double]) = {
    // Half the city-block distance: (0,0) vs (3,4) gives 3.5.
    0.5f * cityBlockDistance(point1, point2)
  }

  def cityBlockDistance(point1: Vector[Double], point2: Vector[Double]) = {
    sum((point1 - point2).map(abs(_))).toFloat
  }

  def waveHedgesDistance(point1: Vector[Double], point2: Vector[Double]) = {
    // Divides each absolute difference by the element-wise max: (1,2) vs (3,2) gives 2/3 + 0 ≈
    // 0.667.
    sum((point1 - point2).map(abs(_)) / max(point1, point2)).toFloat
  }

  /**
   * (1,2) vs (3,1) has min-sum 2 and total 7, giving 1 - 4/7 ≈ 0.43.
   */
  def czekanowskiDistance(point1: Vector[Double], point2: Vector[Double]) = {
    (1-( 2*sum(min(point1, point2)) / sum(point1 + point2))).toFloat
  }

  /**
   * Same vectors give 1 - 2/7 ≈ 0.71. Without the factor 2 used in czekanowskiDistance,
   * non-negative inputs never go below 0.5.
   */
  def motykaDistance(point1: Vector[Double], point2: Vector[Double]) = {
    (1- sum(min(point1, point2)) / sum(point1 + point2)).toFloat
  }

  /**
   * (1,2) vs (3,1) gives 1 - 2/5 = 0.6, and identical non-zero vectors give 0.
   */
  def ruzickaDistance(point1: Vector[Double], point2: Vector[Double]) = {
    (1 - sum(min(point1, point2)) / sum(max(point1, point2))).toFloat
  }

  def correlationDistance(point1: Vector[Double], point2: Vector[Double]) = {
    correlationDistanceObj.d(point1.toArray, point2.toArray).toFloat
  }

  def jensenShannonDistance(point1: Vector[Double], point2: Vector[Double]) = {
    jensenShannonDistanceObj.d(point1.toArray, point2.toArray).toFloat
  }

  def manhattanDistance(point1: Vector[Double], point2: Vector[Double]) = {
    manhattanDistanceObj.d(point1.toArray, point2.toArray).toFloat
  }

  def jaccardDistance(point1: Vector[Double], point2: Vector[Double]) = {
    // Meant for 0/1 vectors: (1,1,0) vs (1,0,1) gives 1 - 1/3. toInt truncates, so 0.7 counts as 0
    // in the OR.
    val p = point1.toArray.zip( point2.toArray)
    (1 - sum(p.map(x => x._1 * x._2)) /
      sum(p.map(x => x._1.toInt | x._2.toInt))).toFloat
  }

  /**
   * Converting to sets drops duplicates and order, so ("a","b","b") vs ("b","c") gives 1 - 1/3. Two
   * empty inputs give 0/0, which is NaN.
   */
  def jaccardDistanceCategorical(point1: Vector[String], point2: Vector[String]) = {
    val point1Set = point1.toArray.toSet
    val point2Set = point2.toArray.toSet
    val intersection = (point1Set intersect point2Set).size
    val union = (point2Set union point1Set).size
    1 - intersection*1.0 / union
  }

  def calculateDistance(distanceMetric: (Vector[Double], Vector[Double]) => Double, ar1: Array[Double], ar2: Array[Double]) = {
    // Wraps the arrays as Breeze vectors so that any metric above can be applied, then narrows the
    // result to Float.
    distanceMetric(Vector(ar1), Vector(ar2)).toFloat
  }

  def calculateCategoricalDistance(distanceMetric: (Vector[String], Vector[String]) => Double, ar1: Array[String], ar2: Array[String]) = {
    distanceMetric(Vector(ar1), Vector(ar2)).toFloat
  }
}
