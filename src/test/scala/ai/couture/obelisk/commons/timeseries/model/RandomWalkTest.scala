/*
 * Checks a random-walk forecaster on a series rising by 2 each day. Forecasts start from the last
 * observation and each step adds the bias plus the mean residual. They come back as dated rows or
 * as one ordered list. The in-sample variant predicts each day from the day before, and a horizon
 * of zero is rejected.
 */
package ai.couture.obelisk.commons.timeseries.model

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RandomWalkTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-04")
  // Residuals are all 2, so their std is 0 and the walk is deterministic.
  private val df = Seq(1.0, 3.0, 5.0, 7.0).zipWithIndex.map { case (y, i) => ("a", s"2024-01-0${i + 1}", y) }
    .toDF("g", "date", "y")

  @Test def forecastsWalkOnFromTheLastObservation(): Unit = {
    // each step adds bias 1 and the mean residual 2 to 7
    assertEquals(Seq(("a", "2024-01-05", 10.0), ("a", "2024-01-06", 13.0)),
      df.transform(RandomWalk(ts, "y", 2, bias = 1.0))
        .select("g", "prediction_date", "forecast").as[(String, String, Double)].collect().toSeq.sortBy(_._2))
    // The list form holds the same two forecasts, in step order.
    assertEquals(Seq(10.0, 13.0),
      df.transform(RandomWalk(ts, "y", 2, 1.0, returnPredictionAsList = true)).select("forecast").as[Seq[Double]].head)
    assertThrows(classOf[IllegalArgumentException], () => df.transform(RandomWalk(ts, "y", 0)))
  }

  @Test def predictTrainStepsFromThePreviousValue(): Unit = {
    // No bias is passed here, so each row from 2 January is the previous value plus the mean
    // residual 2: 1→3, 3→5, 5→7. 1 January has nothing before it and gets no row.
    assertEquals(Seq(("2024-01-02", Seq(3.0)), ("2024-01-03", Seq(5.0)), ("2024-01-04", Seq(7.0))),
      df.transform(RandomWalk.predictTrain(ts, "y")).select("date", "forecast").as[(String, Seq[Double])]
        .collect().toSeq.sortBy(_._1))
  }
}
