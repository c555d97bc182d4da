package ai.couture.obelisk.commons.maths.kernelfunctions

/**
  * Gaussian smoothing kernel: the standard normal density of distance / bandwidth, scaled by
  * 1 / bandwidth.
  */
object Gaussian {
  def apply(distance: Int, bandwidth: Double): Double = {
    val u = distance / bandwidth
    math.exp(-0.5 * u * u) / (bandwidth * math.sqrt(2 * math.Pi))
  }
}
