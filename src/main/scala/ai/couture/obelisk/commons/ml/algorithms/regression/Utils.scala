package ai.couture.obelisk.commons.ml.algorithms.regression

import org.apache.spark.sql.functions
import org.apache.spark.sql.expressions._

import scala.collection.immutable

/**
  * Feature generation utilities for regression models
  */
object Utils {
  /**
    * Generate polynomial feature from 0 to degree inclusively
    */
  def generatePolynomialFeatures(degree: Int) : UserDefinedFunction = {
    // Degree 0 yields 1.0 for every x, including 0, so the output starts with a constant term; for
    // degree 2 and x = 3 it is [1.0, 3.0, 9.0]. A negative degree gives an empty sequence.
    functions.udf[immutable.IndexedSeq[Double], Double] {
      x => (0 to degree).map{
        case k => math.pow(x, k)
      }
    }
  }

  /**
    * Generate polynomial feature from startDegree to endDegree inclusively
    */
  def generatePolynomialFeatures(startDegree: Int, endDegree: Int) : UserDefinedFunction = {
    functions.udf[immutable.IndexedSeq[Double], Double] {
      // If startDegree is greater than endDegree, the range is empty and every row gets an empty
      // sequence.
      x => (startDegree to endDegree).map{
        case k => math.pow(x, k)
      }
    }
  }

  /**
    * Generate frequencies that are used as features in Harmonic regression
    *
    * @param timePeriod the time period of the data (e.g. 24 hours per day, 52 weeks per year etc.)
    * @param numHarmonics number of harmonics to include
    *
    */
  def generateFrequencyFromHarmonics(timePeriod: Double, numHarmonics: Int) : Array[Double] = {
    (1 to numHarmonics).map{ case x => x / timePeriod}.toArray
  }

  def generateHarmonicFeatures(timePeriod: Double, numHarmonics: Int) : UserDefinedFunction =
  {
    // Harmonic k has frequency k / timePeriod, so timePeriod 24 with 3 harmonics gives 1/24, 2/24
    // and 3/24.
    val frequencies = generateFrequencyFromHarmonics(timePeriod, numHarmonics)
    generateHarmonicFeatures(frequencies)
  }

  /**
    * Generate harmonic seasonality feature given a series of frequencies
    *
    * @param frequencies frequencies for which a sine and a cosine feature are generated
    * @return a UDF mapping a value to its sine and cosine features
    */
  def generateHarmonicFeatures(frequencies: Array[Double]) : UserDefinedFunction = {
    functions.udf[Array[Double], Double]
    {
      // The output has two values per frequency, ordered sin then cos for each frequency in turn.
      case x => frequencies.flatMap{
        case f =>
          Array(
            math.sin(2 * math.Pi * f * x),
            math.cos(2 * math.Pi * f * x)
          )
      }
    }
  }
}
