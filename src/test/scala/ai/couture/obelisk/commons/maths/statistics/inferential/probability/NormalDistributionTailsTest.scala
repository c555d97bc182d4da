/*
 * Checks that NormalDistributionTails.confidenceThreshold, applied as a DataFrame transform, adds
 * a column named by its first argument that holds avg plus z standard errors, where the standard
 * error is sd / sqrt(n).
 */
package ai.couture.obelisk.commons.maths.statistics.inferential.probability

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NormalDistributionTailsTest {
  import TestSpark.spark.implicits._

  @Test def confidenceThresholdAddsZStandardErrors(): Unit = {
    val df = Seq((10.0, 4.0, 16L)).toDF("avg", "sd", "n")
    val out = NormalDistributionTails.confidenceThreshold("upper", col("avg"), col("sd"), col("n"), 1.96)(df)
    // 10 + 4 / sqrt(16) * 1.96
    assertEquals(11.96, out.select("upper").head.getDouble(0), 1e-9)
  }
}
