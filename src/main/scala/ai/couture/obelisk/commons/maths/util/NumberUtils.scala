package ai.couture.obelisk.commons.maths.util

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import org.apache.spark.sql.functions.udf

import scala.collection.mutable

object NumberUtils {
  /**
   * Round a Number to certain number of decimal places
   *
   * @param number        Input, any numeric type, to be rounded
   * @param decimalPlaces Decimal places up to which rounding is needed
   * @return Rounded value as Float
   */
  def roundToDecimalPlaces[T: Numeric](number: T, decimalPlaces: Int): Float = {
    val num = implicitly[Numeric[T]]
    // HALF_UP rounds ties away from zero, so 2.345 at two places gives 2.35.
    BigDecimal(num.toDouble(number)).setScale(decimalPlaces, BigDecimal.RoundingMode.HALF_UP).toFloat
  }

  /**
   * User Defined Function in Spark SQL to extract all numbers from a string
   *
   * @return Array of numbers extracted as Integer Array
   */
  val extractNumbersFromString: org.apache.spark.sql.expressions.UserDefinedFunction = udf((sentence1: String) => {

    try {
      if (sentence1 == null || sentence1 == "" || sentence1 == " ") {
        Array[Int]()
      }
      // The trailing space keeps the lookahead at i + 1 in bounds. Hyphens become commas, so
      // "10-20" yields 10 and 20 and no result is negative.
      val sentence = (sentence1.replaceAll("\\s+", " ") + " ").replaceAll("-", ",")
      val values = mutable.ArrayBuffer[Int]()
      var i = 0
      while (i < sentence.length - 1) {
        if (Character.isDigit(sentence(i)) ||
          (sentence (i).toString + sentence (i + 1).toString).matches(REGEX_PATTERN.IS_FLOAT) ) {
          var j = i + 1
          while (j < sentence.length - 1 &&
            (Character.isDigit(sentence(j)) || sentence(j) == '.' ||
              (sentence(j) == 'E' && Character.isDigit(sentence(j + 1))))) j += 1
          try {
            // Tokens that don't parse, such as "1.2.3", are dropped. Others round to the nearest
            // Int, so "4.6" gives 5.
            values += sentence.slice(i, j).toFloat.round
          } catch {
            case _: Exception => {}
          }
          i = j
        }
        i += 1
      }
      values.toArray
    } catch {
      // A null input fails at replaceAll and ends here with an empty array.
      case _: Exception => Array[Int]()
    }
  })
}
