/*
 * Checks that STDecomposition appends trend, seasonal and noise columns after the input. The
 * series is built so a degree 1 trend with one harmonic fits it exactly, so each part can be
 * compared with its known value.
 */
package ai.couture.obelisk.commons.timeseries.decomposition

import java.time.Period

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class STDecompositionTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def decomposeSplitsTrendSeasonalAndNoise(): Unit = {
    // The last two arguments are a one-day interval and a principal period of 4, matching the
    // sine's period.
    val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-08", Period.ofDays(1), 4)
    // y = 2 + 0.5 t + 3 sin(2 pi t / 4) for t = 1..8, which a degree 1 trend with one harmonic of period 4 fits exactly
    val trend = (1 to 8).map(t => 2 + 0.5 * t)
    // The values are 3 sin(2πt/4) for t = 1..8, which repeat 3, 0, −3, 0.
    val seasonal = Seq(3.0, 0.0, -3.0, 0.0, 3.0, 0.0, -3.0, 0.0)
    val df = (1 to 8).map(t => ("a", s"2024-01-0$t", trend(t - 1) + seasonal(t - 1))).toDF("g", "date", "y")

    val out = df.transform(STDecomposition(ts, "y", trendDegree = 1, seasonalDegree = 1)).orderBy("date")
    assertEquals(Seq("g", "date", "y", "trend", "seasonal", "noise"), out.columns.toSeq)
    val rows = out.select("trend", "seasonal", "noise").as[(Double, Double, Double)].collect()
    assertArrayEquals(trend.toArray, rows.map(_._1), 1e-9)
    assertArrayEquals(seasonal.toArray, rows.map(_._2), 1e-9)
    // With an exact fit, every noise value is zero within the tolerance.
    assertArrayEquals(Array.fill(8)(0.0), rows.map(_._3), 1e-9)
  }
}
