/*
 * Checks ACF, PACF and CCF in two forms. The plain-array forms are compared with hand-worked
 * values. The DataFrame forms must gather each series in time order before computing.
 */
package ai.couture.obelisk.commons.timeseries.evaluation

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CorrelationFunctionsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def arrayFormsGiveHandWorkedCorrelations(): Unit = {
    // 1..4: deviations -1.5, -0.5, 0.5, 1.5, sum of squares 5
    assertArrayEquals(Array(1.0, 0.25, -0.3), ACF(Array(1.0, 2, 3, 4), 2), 1e-12)
    // Asking for 10 lags yields only lags 0 to n − 1 = 3.
    assertArrayEquals(Array(1.0, 0.25, -0.3, -0.45), ACF(Array(1.0, 2, 3, 4), 10), 1e-12)
    // 1..6: acf 1, 0.5, 1/17.5; lags capped at n/2 - 1 = 2; pacf(2) = (r2 - r1^2) / (1 - r1^2)
    assertArrayEquals(Array(1.0, 0.5, (1 / 17.5 - 0.25) / 0.75), PACF(Array(1.0, 2, 3, 4, 5, 6), 5), 1e-12)
    // lags -1, 0, 1 over N * stdX * stdY = 2
    assertArrayEquals(Array(-0.5, 0.5, 0.5), CCF(Array(1.0, 2, 3), Array(1.0, 3, 2), 1), 1e-12)
    // Series of different lengths are rejected.
    assertThrows(classOf[IllegalArgumentException], () => CCF(Array(1.0), Array(1.0, 2), 1))
  }

  @Test def dataFrameFormsWorkPerSeriesInTimeOrder(): Unit = {
    val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-06")
    // The rows are shuffled by date, but each value equals its day, so time order gives 1..6 as in
    // the array case.
    val df = Seq(4, 1, 6, 2, 5, 3).map(i => ("a", s"2024-01-0$i", i)).toDF("g", "date", "x")

    assertArrayEquals(Array(1.0, 0.5, 1 / 17.5),
      df.transform(ACF(ts, "x", 2)).select("acf").as[Array[Double]].head, 1e-12)
    assertArrayEquals(Array(1.0, 0.5, (1 / 17.5 - 0.25) / 0.75),
      df.transform(PACF(ts, "x", 2)).select("pacf").as[Array[Double]].head, 1e-12)
    // Cross-correlating x with itself gives 1 at lag 0 and the lag-1 autocorrelation of 0.5 at
    // both −1 and +1.
    assertArrayEquals(Array(0.5, 1.0, 0.5),
      df.transform(CCF(ts, "x", "x", 1)).select("ccf").as[Array[Double]].head, 1e-12)
  }
}
