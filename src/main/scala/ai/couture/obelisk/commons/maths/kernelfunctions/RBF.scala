/*
 * Each nested object weights an integer distance by its own formula in r, and every weight falls
 * as |r| grows.
 */
package ai.couture.obelisk.commons.maths.kernelfunctions

/**
  * Radial basis functions of r = distance / bandwidth, each 1 at distance 0.
  */
object RBF {

  object Gaussian {
    def apply(distance: Int, bandwidth: Double): Double = {
      val r = distance / bandwidth
      // At r = 1 this gives exp(-1) ≈ 0.368, while the other two objects give 0.5 and about 0.707.
      math.exp(-r * r)
    }
  }

  object InverseQuadratic {
    def apply(distance: Int, bandwidth: Double): Double = {
      val r = distance / bandwidth
      1.0 / (1.0 + r * r)
    }
  }

  object InverseMultiQuadric {
    def apply(distance: Int, bandwidth: Double): Double = {
      val r = distance / bandwidth
      1.0 / math.sqrt(1.0 + r * r)
    }
  }
}
