/*
 * Covers TimeSeries settings and the timeseries Utils. The tests list dates between bounds, order
 * each group's rows by date, build a full group-by-date grid, and convert quarter and week labels
 * to dates and back. They also generate the next N labels and explode array forecasts into rows.
 * The second test checks which inputs fail when a series is built and which fail only when a UDF
 * runs.
 */
package ai.couture.obelisk.commons.timeseries

import java.sql.Date
import java.time.Period

import ai.couture.TestSpark
import org.apache.spark.SparkException
import org.apache.spark.sql.functions.{col, row_number}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UtilsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def timeSeriesWindowGridsFormatsAndFutureDates(): Unit = {
    val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-30", "2024-02-01")
    assertEquals(Seq("2024-01-30", "2024-01-31", "2024-02-01"),
      Utils.generateDatesBetween(ts.getConfig.interval)(ts.getConfig.startDate, ts.getConfig.endDate))

    val df = Seq(("a", "2024-02-01", 3.0), ("b", "2024-01-31", 2.0), ("a", "2024-01-30", 1.0)).toDF("g", "date", "v")
    // The window partitions by g and orders by date, so a's rows are numbered in date order
    // although the input lists them reversed.
    assertEquals(Set(("a", "2024-01-30", 1), ("a", "2024-02-01", 2), ("b", "2024-01-31", 1)),
      df.withColumn("rn", row_number().over(ts.getWindowSpec)).select("g", "date", "rn")
        .as[(String, String, Int)].collect().toSet)

    // Every group is crossed with every date, giving 2 × 3 = 6 rows, including dates a group never
    // had.
    val grid = df.transform(Utils.getExhaustiveGroupDatePairs("date", Array("g"), "2024-01-30", "2024-02-01", Period.ofDays(1)))
    assertEquals(Seq("a", "b").flatMap(g => Seq("2024-01-30", "2024-01-31", "2024-02-01").map(d => (g, d))).toSet,
      grid.select("g", "date").as[(String, String)].collect().toSet)
    assertEquals(6, grid.count())

    // Quarter N maps to the first day of month 3N and week N to day 7N-6; formatDate turns them back.
    val dates = Seq(("2022-Q2", "2022-W05")).toDF("q", "w")
      .withColumn("q", Utils.convertToDate("q", "yyyy-'Q'q"))
      .withColumn("w", Utils.convertToDate("w", "yyyy-'W'ww"))
    assertEquals((Date.valueOf("2022-06-01"), Date.valueOf("2022-01-29")), dates.as[(Date, Date)].head)
    val formatted = dates.withColumn("m", col("q"))
      .transform(Utils.formatDate("q", "yyyy-'Q'q"))
      .transform(Utils.formatDate("w", "yyyy-'W'ww"))
      .transform(Utils.formatDate("m", "yyyy-MM"))
    // The month column, copied from the quarter's date, formats as 2022-06.
    assertEquals(("2022-Q2", "2022-W05", "2022-06"), formatted.select("q", "w", "m").as[(String, String, String)].head)

    val future = Seq(("2024-12-30", "2022-11", "2022-Q4", "2022-W52", "2022")).toDF("d", "m", "q", "w", "y")
      .select(
        Utils.getNFutureDates("yyyy-MM-dd", Period.ofDays(7), 2)(col("d")),
        Utils.getNFutureDates("yyyy-MM", Period.ofDays(1), 3)(col("m")),
        Utils.getNFutureDates("yyyy-'Q'q", Period.ofDays(1), 2)(col("q")),
        Utils.getNFutureDates("yyyy-'W'ww", Period.ofDays(1), 2)(col("w")),
        Utils.getNFutureDates("yyyy", Period.ofDays(1), 1)(col("y"))
      ).head
    // With a daily format the period is the step: 2024-12-30 plus 7 and 14 days.
    assertEquals(Seq("2025-01-06", "2025-01-13"), future.getSeq[String](0))
    // For month, quarter, week and year formats the expected values advance one unit of the format
    // per step, even with a one-day period.
    assertEquals(Seq("2022-12", "2023-01", "2023-02"), future.getSeq[String](1))
    assertEquals(Seq("2023-Q1", "2023-Q2"), future.getSeq[String](2))
    // Week 53 starts on day 7 × 53 − 6 = 365, still in 2022, so it comes before 2023-W01.
    assertEquals(Seq("2022-W53", "2023-W01"), future.getSeq[String](3))
    assertEquals(Seq("2023"), future.getSeq[String](4))

    val exploded = Seq(("a", Seq("2024-01-02", "2024-01-03"), Seq(1.5, 2.5))).toDF("g", "dates", "forecast")
      .transform(Utils.destructureNStepPrediction("dates", "forecast"))
    assertEquals(Set(("a", 1.5, "2024-01-02"), ("a", 2.5, "2024-01-03")),
      exploded.select("g", "forecast", "prediction_date").as[(String, Double, String)].collect().toSet)
    assertFalse(exploded.columns.contains("dates"))
  }

  @Test def invalidSettingsAreRejected(): Unit = {
    // A dd/MM/yyyy format is rejected, and so is a start date that does not match yyyy-MM-dd.
    assertThrows(classOf[IllegalArgumentException], () => new TimeSeries("date", "dd/MM/yyyy", Array(), "2024-01-01", "2024-01-02"))
    assertThrows(classOf[IllegalArgumentException], () => new TimeSeries("date", "yyyy-MM-dd", Array(), "2024-1-1", "2024-01-02"))
    val df = Seq("2024-01-01").toDF("date")
    // formatDate throws as soon as the transform is built, with no action needed.
    assertThrows(classOf[IllegalArgumentException], () => df.transform(Utils.formatDate("date", "yyyy")))
    // An unsupported format fails only when the UDF runs on a row.
    assertThrows(classOf[SparkException], () => df.select(Utils.getNFutureDates("MM-yyyy", Period.ofDays(1), 1)(col("date"))).collect())
  }
}
