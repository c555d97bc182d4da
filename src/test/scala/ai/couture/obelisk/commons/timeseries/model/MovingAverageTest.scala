package ai.couture.obelisk.commons.timeseries.model

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MovingAverageTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-06")
  private def series(values: Double*) =
    values.zipWithIndex.map { case (y, i) => ("a", s"2024-01-0${i + 1}", y) }.toDF("g", "date", "y")

  // Mean 10, acf(1) = -0.4: theta solves -0.4 θ² - θ - 0.4 = 0, roots -0.5 (invertible) and -2. The errors e are
  // the minimum-norm solution of y_i - 10 = θ e_i + e_(i+1).
  private val ma1 = series(12, 9, 10, 11, 8)

  @Test def forecastsFollowTheFittedErrors(): Unit = {
    // 10 + θ e_5, then the mean
    val rows = ma1.transform(MovingAverage(ts, "y", 1, 2))
      .select("prediction_date", "forecast").as[(String, Double)].collect().sortBy(_._1)
    assertEquals(Seq("2024-01-06", "2024-01-07"), rows.map(_._1).toSeq)
    assertArrayEquals(Array(10.761904761904763, 10.0), rows.map(_._2), 1e-9)

    assertThrows(classOf[NotImplementedError], () => ma1.transform(MovingAverage(ts, "y", 3, 2)))
    assertThrows(classOf[IllegalArgumentException], () => ma1.transform(MovingAverage(ts, "y", 0, 2)))
  }

  @Test def predictTrainUsesTheErrorsBeforeEachRow(): Unit = {
    // Row i gets 10 + θ e_i with θ = -0.5, not the observed value
    val ma1Train = ma1.transform(MovingAverage.predictTrain(ts, "y", 1, 1))
      .select("date", "forecast").as[(String, Array[Double])].collect().sortBy(_._1).flatMap(_._2)
    assertArrayEquals(Array(10.380952380952381, 9.19047619047619, 10.095238095238095, 10.047619047619047,
      9.523809523809524), ma1Train, 1e-9)

    // acf(1) = 3/14, acf(2) = -1/7: the quartic's real roots are -6.34, -2, -0.5, -0.158; the invertible one is
    // θ2 = -0.158 with θ1 = (acf(1)/acf(2)) θ2 / (θ2 + 1) = 0.281. Row i gets 10 + θ2 e_i + θ1 e_(i+1).
    val ma2Train = series(8, 8, 11, 11, 10, 12).transform(MovingAverage.predictTrain(ts, "y", 2, 1))
      .select("date", "forecast").as[(String, Array[Double])].collect().sortBy(_._1).flatMap(_._2)
    assertArrayEquals(Array(9.9265720269, 9.4811708279, 9.8878862934, 10.545792651, 9.9521828708, 9.9418106943),
      ma2Train, 1e-9)
  }
}
