package ai.couture.obelisk.commons.utils

import java.text.Normalizer

import ai.couture.obelisk.commons.maths.util.NumberUtils
import org.apache.commons.text.similarity.LevenshteinDistance
import org.apache.spark.sql.functions._

import scala.math.{abs, max, min, sqrt}

object StringUtil extends Serializable {

  val getEditDistance = udf((a: String,b:String) => new LevenshteinDistance().apply(a,b))

  /**
   * Example: lengths 12 and 5 give 12 / 4 = 3; lengths 8 and 3 give 8 / 3 = 2.
   */
  def getOptimalDistance(s1: String, s2: String): Int = {
    val biggestStringLength = max(s1.length, s2.length)
    if(biggestStringLength >= 9 ){
      biggestStringLength / 4
    }else{
      biggestStringLength / 3
    }
  }

  /**
   * Euclidean distance in RGB space, ranging from 0 to about 441.67 (black to white).
   */
  val calculateColoursDistance = udf((color1: String, color2: String) => {
    val (r1, g1, b1) = hexToRgb(color1)
    val (r2, g2, b2) = hexToRgb(color2)

    val dr = r2 - r1
    val dg = g2 - g1
    val db = b2 - b1

    sqrt(dr*dr + dg*dg + db*db).toFloat
  })

  /**
   * Reads the first six hex digits after an optional '#', and ignores any characters after them.
   * Shorter input such as "#fff" throws StringIndexOutOfBoundsException, and non-hex digits throw
   * NumberFormatException.
   */
  def hexToRgb(hex: String): (Int, Int, Int) = {
    val hexNoHash = if (hex.startsWith("#")) hex.substring(1) else hex
    val r = Integer.parseInt(hexNoHash.substring(0, 2), 16)
    val g = Integer.parseInt(hexNoHash.substring(2, 4), 16)
    val b = Integer.parseInt(hexNoHash.substring(4, 6), 16)
    (r, g, b)
  }

  /**
   * If both strings are empty, this divides 0 by 0 and gives NaN.
   */
  val getEditSimilarity = udf((a: String,b:String, dist: Int) => 1 - dist.toFloat/max(a.length,b.length).toFloat)
  val substringUDF = udf((value: String, start: Int, end: Int) => value.substring(start, end))

  /**
   * Restricted (optimal string alignment) variant: a transposition only swaps two adjacent
   * characters matched in place. Example with the defaults: "ab" vs "ba" costs 9 by transposition
   * rather than 20 by two substitutions.
   */
  def damerauLevenshteinDistance( s1: String, s2: String,
                                  insertionCost: Int = 8, deletionCost: Int = 8,
                                  substitutionCost: Int = 10, transpositionCost: Int = 9
                                ): Int = {
    val len1 = s1.length
    val len2 = s2.length
    val matrix = Array.ofDim[Int](len1 + 1, len2 + 1)

    // Column 0 is the cost of deleting the first i characters of s1; row 0 is the cost of
    // inserting the first j characters of s2.
    for (i <- 0 to len1) matrix(i)(0) = i * deletionCost
    for (j <- 0 to len2) matrix(0)(j) = j * insertionCost

    for (i <- 1 to len1; j <- 1 to len2) {
      val cost = if (s1(i - 1) == s2(j - 1)) 0 else substitutionCost
      matrix(i)(j) = min(
        matrix(i - 1)(j) + deletionCost,
        min(
          matrix(i)(j - 1) + insertionCost,
          matrix(i - 1)(j - 1) + cost
        )
      )
      if (i > 1 && j > 1 && s1(i - 1) == s2(j - 2) && s1(i - 2) == s2(j - 1)) {
        matrix(i)(j) = min(matrix(i)(j), matrix(i - 2)(j - 2) + transpositionCost)
      }
    }

    matrix(len1)(len2)
  }


  /**
    * Calculate the Damerau-Levenshtein similarity score between two strings. A score of 0 means the
    * strings are completely different and a score of 1 means the two
    * strings are exactly the same. If either string is empty the score is 0.
    *
    * The Damerau-Levenshtein distance is calculated first and then converted to a similarity score,
    * rounded to 4 decimal places.
    *
    * @param s1 The first input string.
    * @param s2 The second input string.
    * @param insertionCost The cost of an insertion.
    * @param deletionCost  The cost of a deletion.
    * @param substitutionCost The cost of a substitution.
    * @param transpositionCost The cost of a transposition of two adjacent characters.
    */
  def damerauLevenshteinSimilarity( s1: String, s2: String,
                                    insertionCost: Int = 9, deletionCost: Int = 9,
                                    substitutionCost: Int = 10, transpositionCost: Int = 6
                                  ): Float = {
    // An empty string on either side scores 0, even when both are empty.
    if (s1=="" || s2==""){
      0.0f
    }
    else {
      val damerauDistance = damerauLevenshteinDistance(s1, s2, insertionCost, deletionCost,
        substitutionCost, transpositionCost)
      val shortStringLength = min(s1.length, s2.length)
      val absDiffLengths = abs(s1.length - s2.length)
      // Maximum cost score by doing substitutions for all characters in the shortest string plus the
      // insertions needed for any remaining characters
      val maxCost = shortStringLength * substitutionCost + absDiffLengths * insertionCost
      assert(maxCost > 0, "maxCost is == 0. Should be greater than zero.")
      val sim = 1 - damerauDistance.toFloat / maxCost.toFloat
      // round to retrieve something believable by a human
      NumberUtils.roundToDecimalPlaces(sim, 4)
    }
  }

  def damerauLevenshteinDistanceUDF( insertionCost: Int = 8, deletionCost: Int = 8,
                                     substitutionCost: Int = 10, transpositionCost: Int = 9
                                   ) =
    udf((s1: String, s2: String) => damerauLevenshteinDistance
    (s1, s2, insertionCost, deletionCost, substitutionCost, transpositionCost)
    )

  // ToDo: move default input args to a config and pass them in so that the same defaults are used
  // everywhere.
  def damerauLevenshteinSimilarityUDF( insertionCost: Int = 8, deletionCost: Int = 8,
                                       substitutionCost: Int = 10, transpositionCost: Int = 9
                                     ) =
    udf(
      (s1: String, s2: String) =>
        damerauLevenshteinSimilarity(
          s1, s2, insertionCost, deletionCost, substitutionCost, transpositionCost
        )
    )

  /**
   * NFD splits accented letters into a base letter and a combining mark, and the marks are then
   * removed. Every other non-ASCII character is dropped as well.
   */
  def removeAccents = udf((s:String) => Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))

}
