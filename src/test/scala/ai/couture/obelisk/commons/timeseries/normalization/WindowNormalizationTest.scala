/*
 * Checks window normalisation, where each row's value is replaced by a statistic of the values
 * before it: min, max, mean, median, z-score and weighted mean. Rows near the start are padded,
 * with a per-column pad value where one is given. Dilation skips preceding values, and one mode
 * normalises every value column. A weighted mean without weights is rejected.
 */
package ai.couture.obelisk.commons.timeseries.normalization

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WindowNormalizationTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-04")
  private val values = Seq(1.0, 3.0, 2.0, 6.0)

  /**
   * Copies the same four values into each named column, so every method sees identical input and
   * only the method differs.
   */
  private def series(columns: Seq[String]) =
    values.zipWithIndex.map { case (v, i) => ("a", s"2024-01-0${i + 1}", v) }.toDF("g", "date", "v")
      .select(col("g") +: col("date") +: columns.map(c => col("v").as(c)): _*)

  @Test def normalizeDataUsesThePrecedingWindowOfEachRow(): Unit = {
    val methods = Map("vmin" -> "min", "vmax" -> "max", "vavg" -> "avg", "vmed" -> "median", "vz" -> "z_score",
      "vw" -> "weighted-avg")
    // Windows of 3 before each row, most recent first and padded: [0,0,0], [1,0,0], [3,1,0], [2,3,1];
    // vmax is padded with 5 instead.
    val out = series(methods.keys.toSeq)
      .transform(WindowNormalization.normalizeData(ts, 3, methods, Map("vmax" -> 5.0), weights = Array(3.0, 2.0, 1.0)))
      .orderBy("date")
    def values(c: String) = out.select(c).as[Double].collect()

    assertArrayEquals(Array(0.0, 0.0, 0.0, 1.0), values("vmin"))
    assertArrayEquals(Array(5.0, 5.0, 5.0, 3.0), values("vmax"))
    // Means of the padded windows: (1+0+0)/3, (3+1+0)/3, (2+3+1)/3.
    assertArrayEquals(Array(0.0, 1.0 / 3, 4.0 / 3, 2.0), values("vavg"), 1e-12)
    // Medians of the padded windows: row 3's [3,1,0] gives 1 and row 4's [2,3,1] gives 2.
    assertArrayEquals(Array(0.0, 0.0, 1.0, 2.0), values("vmed"))
    // (current - mean) / sample std; a zero std gives 0
    assertArrayEquals(Array(0.0, (3 - 1.0 / 3) / math.sqrt(1.0 / 3), (2 - 4.0 / 3) / math.sqrt(7.0 / 3), 4.0), values("vz"), 1e-12)
    // Weights 3, 2, 1 apply most recent first and are divided by their sum 6. Row 3 gives
    // (3·3+2·1+0)/6 = 11/6 and row 4 gives (3·2+2·3+1·1)/6 = 13/6.
    assertArrayEquals(Array(0.0, 3.0 / 6, 11.0 / 6, 13.0 / 6), values("vw"), 1e-12)
  }

  @Test def allColumnsDilationAndWeightCheck(): Unit = {
    // Dilation 1 keeps every second preceding value: row 4 sees [2, 1] of [2, 3, 1].
    val out = series(Seq("v"))
      .transform(WindowNormalization.normalizeData(ts, 2, dilation = 1, normalizeAllColumns = true))
      .orderBy("date")
    // With window 2 and dilation 1, row 2 sees [1, pad 0] → 0.5, row 3 sees [3, 0] → 1.5 and row 4
    // sees [2, 1] → 1.5, all plain means.
    assertEquals(Seq(("a", "2024-01-01", 0.0), ("a", "2024-01-02", 0.5), ("a", "2024-01-03", 1.5), ("a", "2024-01-04", 1.5)),
      out.as[(String, String, Double)].collect().toSeq)

    // Asking for weighted-avg without a weights array raises IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException],
      () => series(Seq("v")).transform(WindowNormalization.normalizeData(ts, 2, Map("v" -> "weighted-avg"))))
  }
}
