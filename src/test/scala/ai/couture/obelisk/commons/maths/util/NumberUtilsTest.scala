/*
 * Checks rounding to a Float at a given number of decimals, and the extraction of numbers from
 * strings, where empty and null strings both give an empty array.
 */
package ai.couture.obelisk.commons.maths.util

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NumberUtilsTest {
  import TestSpark.spark.implicits._

  @Test def roundAndExtract(): Unit = {
    assertEquals(2.35f, NumberUtils.roundToDecimalPlaces(2.345, 2))
    assertEquals(3.0f, NumberUtils.roundToDecimalPlaces(3, 1))
    val df = Seq("size 10-20 weighs 4.6kg", "", null).toDF("s")
    val out = df.select(NumberUtils.extractNumbersFromString(col("s"))).collect().map(_.getSeq[Int](0))
    // The 4.6 in the first string comes back as 5, so a decimal number is rounded to one integer
    // rather than split at the point.
    assertEquals(Seq(Seq(10, 20, 5), Seq(), Seq()), out.toSeq)
  }
}
