/*
 * Checks an autoregressive forecaster fitted per group on a daily series. The data obeys y_t = 1 +
 * 0.5 y_(t-1) exactly, so forecasts must continue that recursion, either as one row per prediction
 * date or as one list per group. Groups with too few complete rows get no forecast, and rows whose
 * target is missing are left out of the fit. The in-sample variant gives each row the forecasts
 * made from the value before it, and a lag order of zero is rejected.
 */
package ai.couture.obelisk.commons.timeseries.model

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AutoRegressionTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-05")
  // y_t = 1 + 0.5 y_(t-1) exactly; series b is too short to fit
  private val df = (Seq(0.0, 1.0, 1.5, 1.75, 1.875).zipWithIndex.map { case (y, i) => ("a", s"2024-01-0${i + 1}", y) } :+
    (("b", "2024-01-01", 3.0))).toDF("g", "date", "y")

  @Test def forecastsContinueTheFittedRecursion(): Unit = {
    // Lag 1, horizon 2: from the last value 1.875 the forecasts are 1 + 0.5·1.875 = 1.9375, then 1
    // + 0.5·1.9375 = 1.96875. In row form series b, with one row, yields no rows at all.
    val rows = df.transform(AutoRegression(ts, "y", 1, 2))
      .select("g", "prediction_date", "forecast").as[(String, String, Double)].collect().sortBy(_._2)
    assertEquals(Seq(("a", "2024-01-06"), ("a", "2024-01-07")), rows.map(r => (r._1, r._2)).toSeq)
    assertArrayEquals(Array(1.9375, 1.96875), rows.map(_._3), 1e-9)

    val lists = df.transform(AutoRegression(ts, "y", 1, 2, returnPredictionAsList = true))
      .select("g", "forecast").as[(String, Option[Array[Double]])].collect().sortBy(_._1)
    assertArrayEquals(Array(1.9375, 1.96875), lists(0)._2.get, 1e-9)
    // In list form b is kept, but its forecast is null because one row cannot fit an intercept and
    // a lag.
    assertEquals(("b", None), (lists(1)._1, lists(1)._2))
  }

  @Test def fitNeedsMoreRowsThanCoefficientsAndSkipsRowsWithoutTarget(): Unit = {
    // c has one complete row for an intercept and one lag; d's gap on 4 January is left out of its fit
    val gaps = Seq(("c", "2024-01-01", Some(1.0)), ("c", "2024-01-02", Some(2.0)), ("d", "2024-01-01", Some(0.0)),
      ("d", "2024-01-02", Some(1.0)), ("d", "2024-01-03", Some(1.5)), ("d", "2024-01-04", None), ("d", "2024-01-05", Some(1.875)))
      .toDF("g", "date", "y")
    // For d, the pairs (0, 1) and (1, 1.5) give the same recursion, and forecasting from 1.875
    // gives 1.9375. For c, two rows give only one lagged pair, too few for two coefficients.
    val lists = gaps.transform(AutoRegression(ts, "y", 1, 1, returnPredictionAsList = true))
      .select("g", "forecast").as[(String, Option[Array[Double]])].collect().sortBy(_._1)
    assertEquals(("c", None), (lists(0)._1, lists(0)._2))
    assertArrayEquals(Array(1.9375), lists(1)._2.get, 1e-9)
  }

  @Test def predictTrainForecastsFromThePrecedingValues(): Unit = {
    val rows = df.transform(AutoRegression.predictTrain(ts, "y", 1, 2))
      .select("date", "forecast").as[(String, Array[Double])].collect().sortBy(_._1)
    assertEquals(Seq("2024-01-02", "2024-01-03", "2024-01-04", "2024-01-05"), rows.map(_._1).toSeq)
    // Rows are flattened in date order, two forecasts each. 2 January starts from 0 and gets 1.0,
    // 1.5; 5 January starts from 1.75 and gets 1.875, 1.9375. 1 January has no preceding value and
    // no row.
    assertArrayEquals(Array(1.0, 1.5, 1.5, 1.75, 1.75, 1.875, 1.875, 1.9375), rows.flatMap(_._2), 1e-9)

    assertThrows(classOf[IllegalArgumentException], () => df.transform(AutoRegression(ts, "y", 0, 2)))
  }
}
