/*
 * Checks the DistanceMetrics functions against distances worked out by hand. The geometric
 * measures use the 3-4-5 triangle between the origin and (3, 4), with one Spark ML vector pair for
 * euclideanDistancex. The element-wise measures all use the fixed pair a and b. Later tests check
 * that ruzicka and Jaccard give 0 for identical inputs and 1 for disjoint ones. The last test
 * checks the calculateDistance and calculateCategoricalDistance wrappers on plain arrays.
 */
package ai.couture.obelisk.commons.maths.distancemetrics

import breeze.linalg.Vector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DistanceMetricsTest {
  import DistanceMetrics._

  private val a = Vector(1.0, 2.0)
  private val b = Vector(3.0, 1.0)

  @Test def smileDistances(): Unit = {
    val o = Vector(0.0, 0.0)
    val p = Vector(3.0, 4.0)
    // sqrt(3² + 4²) = 5.
    assertEquals(5f, euclideanDistance(o, p), 1e-6f)
    // The same 3-4-5 pair as Spark ML dense vectors; the integer literals are widened to doubles
    // by Vectors.dense.
    assertEquals(5f, euclideanDistancex(org.apache.spark.ml.linalg.Vectors.dense(0, 0), org.apache.spark.ml.linalg.Vectors.dense(3, 4)), 1e-6f)
    assertEquals(7f, manhattanDistance(o, p), 1e-6f)
    // The largest single coordinate gap is max(3, 4) = 4.
    assertEquals(4f, chebyshevDistance(o, p), 1e-6f)
    // 1 - pearson: opposite trends have correlation -1
    assertEquals(2f, correlationDistance(Vector(1.0, 2.0, 3.0), Vector(3.0, 2.0, 1.0)), 1e-6f)
    // disjoint distributions: JS divergence ln 2, distance sqrt(ln 2)
    assertEquals(math.sqrt(math.log(2)).toFloat, jensenShannonDistance(Vector(1.0, 0.0), Vector(0.0, 1.0)), 1e-5f)
  }

  // (1,2) vs (3,1): absolute differences 2 and 1, sum 3; min sum 2, max sum 5, total 7.
  @Test def elementWiseDistances(): Unit = {
    // With order 2, Minkowski is Euclidean, so the 3-4-5 pair again gives 5.
    assertEquals(5f, minkowskiDistance(Vector(0.0, 0.0), Vector(3.0, 4.0), 2), 1e-6f)
    assertEquals(3f, cityBlockDistance(a, b), 1e-6f)
    // 1.5 is the absolute-difference sum 3 spread over the two coordinates.
    assertEquals(1.5f, gowerDistance(a, b), 1e-6f)
    assertEquals(1.5f, intersectionDistance(a, b), 1e-6f)
    // 0.6 is the difference sum 3 over the max sum 5; each Alt variant must agree with its main
    // form.
    assertEquals(0.6f, soergelDistance(a, b, 1), 1e-6f)
    assertEquals(0.6f, soergelDistAlt(a, b, 1), 1e-6f)
    assertEquals(1.5f, kulczynskiDistance(a, b, 1), 1e-6f)
    assertEquals(1.5f, kulczynskiDistAlt(a, b, 1), 1e-6f)
    // |1-3|/(1+3) + |2-1|/(2+1).
    assertEquals(2.0f / 4 + 1.0f / 3, canberraDistance(a, b, 1), 1e-6f)
    assertEquals(2.0f / 4 + 1.0f / 3, canberraDistAlt(a, b, 1), 1e-6f)
    // ln(1+2) + ln(1+1) = ln 6.
    assertEquals(math.log(6).toFloat, lorentzianDistance(a, b, 1), 1e-6f)
    assertEquals(3f / 7, sorensenDistance(a, b, 1), 1e-6f)
    // Each gap over the larger value: 2/3 and 1/2.
    assertEquals(2f / 3 + 1f / 2, waveHedgesDistance(a, b), 1e-6f)
    assertEquals(3f / 7, czekanowskiDistance(a, b), 1e-6f)
    // The max sum 5 over the total 7.
    assertEquals(5f / 7, motykaDistance(a, b), 1e-6f)
    assertEquals(0.6f, ruzickaDistance(a, b), 1e-6f)
    // Three positions hold a 1 in either vector and one holds it in both, so 1 - 1/3.
    assertEquals(2f / 3, jaccardDistance(Vector(1.0, 0.0, 1.0), Vector(1.0, 1.0, 0.0)), 1e-6f)
    // The sets are {a, b} and {b, c}, so 1 shared out of 3; the repeated "b" counts once.
    assertEquals(2.0 / 3, jaccardDistanceCategorical(Vector("a", "b", "b"), Vector("b", "c")), 1e-9)
  }

  // Distances, not similarities: identical inputs are 0 apart, inputs with nothing in common 1.
  @Test def ruzickaAndJaccardOfIdenticalAndDisjointInputs(): Unit = {
    assertEquals(0f, ruzickaDistance(a, a), 1e-6f)
    assertEquals(1f, ruzickaDistance(Vector(1.0, 0.0), Vector(0.0, 1.0)), 1e-6f)
    assertEquals(0f, jaccardDistance(Vector(1.0, 0.0, 1.0), Vector(1.0, 0.0, 1.0)), 1e-6f)
    assertEquals(1f, jaccardDistance(Vector(1.0, 0.0), Vector(0.0, 1.0)), 1e-6f)
    // Order is ignored: the same set gives 0.
    assertEquals(0.0, jaccardDistanceCategorical(Vector("a", "b"), Vector("b", "a")), 1e-9)
    assertEquals(1.0, jaccardDistanceCategorical(Vector("a"), Vector("b")), 1e-9)
  }

  @Test def calculateOnArrays(): Unit = {
    // calculateDistance converts the arrays and applies the supplied breeze-vector function.
    assertEquals(5f, calculateDistance((x, y) => euclideanDistance(x, y), Array(0.0, 0.0), Array(3.0, 4.0)), 1e-6f)
    assertEquals(2f / 3, calculateCategoricalDistance(jaccardDistanceCategorical, Array("a", "b"), Array("b", "c")), 1e-6f)
  }
}
