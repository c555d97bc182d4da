/*
 * Checks VectorUtils.calculateWeightedAverage on float arrays with missing entries, with explicit
 * weights and with none. It also checks that a row with no values averages to 0.
 */
package ai.couture.obelisk.commons.maths.linearalgebra

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class VectorUtilsTest {
  import TestSpark.spark.implicits._

  @Test def weightedAndPlainAverage(): Unit = {
    // The second row has every entry missing, which tests the empty case.
    val df = Seq(Seq(Some(2f), None, Some(4f)), Seq(None, None, None)).toDF("s")
    val weighted = df.select(VectorUtils.calculateWeightedAverage(Array(1f, 1f, 3f))(col("s"))).collect().map(_.getFloat(0))
    // (2 + 3 * 4) / (1 + 3); all missing gives 0
    assertArrayEquals(Array(3.5f, 0f), weighted, 1e-6f)
    // missing counts as 0: (2 + 0 + 4) / 3
    assertEquals(2f, df.select(VectorUtils.calculateWeightedAverage()(col("s"))).head.getFloat(0), 1e-6f)
  }
}
