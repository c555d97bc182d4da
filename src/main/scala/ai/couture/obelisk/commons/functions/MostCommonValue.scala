package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.{Encoder, Encoders}
import org.apache.spark.sql.expressions.Aggregator

import scala.collection.mutable

case class FrequencyBuffer(frequencyMap: mutable.Map[String, Long])

/**
 * The class to calculate the Mode or Most common value in a Spark column
 */
class MostCommonValue extends Aggregator[String, FrequencyBuffer, String] {

  /**
   * Fills a empty map for the values and their frequency
   *
   * @return FrequencyBuffer (which is a Map)
   */
  override def zero: FrequencyBuffer = FrequencyBuffer(mutable.Map.empty[String, Long])

  /**
   * Updates the frequency of a value in Buffer
   *
   * @param buffer FrequencyBuffer (which is a Map)
   * @param input  actual value
   * @return FrequencyBuffer
   */
  override def reduce(buffer: FrequencyBuffer, input: String): FrequencyBuffer = {
    // A value seen for the first time starts at 0, so its first occurrence is counted as 1.
    buffer.frequencyMap(input) = buffer.frequencyMap.getOrElse(input, 0L) + 1L
    buffer
  }

  /**
   * Merges two buffers
   *
   * @param b1 FrequencyBuffer
   * @param b2 FrequencyBuffer
   * @return FrequencyBuffer
   */
  override def merge(b1: FrequencyBuffer, b2: FrequencyBuffer): FrequencyBuffer = {
    for ((k, v) <- b2.frequencyMap) {
      // Adds b2's counts into b1 in place. For example, {x:2} merged with {x:3, y:1} gives {x:5,
      // y:1}.
      b1.frequencyMap(k) = b1.frequencyMap.getOrElse(k, 0L) + v
    }
    b1
  }

  /**
   * Takes in the FrequencyBuffer and identifies the most frequent value
   *
   * @param buffer FrequencyBuffer
   * @return The most frequent value
   */
  override def finish(buffer: FrequencyBuffer): String = {
    // An empty map makes maxBy throw. On equal counts, the winner depends on the map's iteration
    // order.
    buffer.frequencyMap.maxBy(_._2)._1
  }

  /**
   * Kryo stores the mutable map as one binary value.
   */
  override def bufferEncoder: Encoder[FrequencyBuffer] = Encoders.kryo[FrequencyBuffer]

  override def outputEncoder: Encoder[String] = Encoders.STRING
}
