/*
 * Checks Aggregator.aggregate, which groups each series by a coarser time label and sums the
 * chosen value columns. The fixture has series a spread from January to April and series b with
 * one row. The helper runs one level, with an optional interval or chunk size, and returns g, date
 * and v as a set. The second test covers skipping the sum and invalid arguments.
 */
package ai.couture.obelisk.commons.timeseries.aggregation

import java.time.Period

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AggregatorTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-04-30")
  private val df = Seq(("a", "2024-01-01", 1.0), ("a", "2024-01-02", 2.0), ("a", "2024-02-15", 3.0),
    ("a", "2024-04-10", 4.0), ("b", "2024-01-01", 10.0)).toDF("g", "date", "v")

  private def aggregate(level: String, interval: Period = Period.ofDays(1), n: Int = 1) =
    df.transform(Aggregator.aggregate(ts, level, Array("v"), aggregationInterval = interval, numTimeStepsToGroup = n))
      .select("g", "date", "v").as[(String, String, Double)].collect().toSet

  @Test def aggregateSumsEachLevel(): Unit = {
    // For series a, 1 + 2 + 3 + 4 = 10 for the year.
    assertEquals(Set(("a", "2024", 10.0), ("b", "2024", 10.0)), aggregate("year"))
    // Q1 sums 1 + 2 + 3 = 6, and April's 4 goes to Q2.
    assertEquals(Set(("a", "2024-Q1", 6.0), ("a", "2024-Q2", 4.0), ("b", "2024-Q1", 10.0)), aggregate("quarter"))
    assertEquals(Set(("a", "2024-01", 3.0), ("a", "2024-02", 3.0), ("a", "2024-04", 4.0), ("b", "2024-01", 10.0)),
      aggregate("month"))
    // Day 46 (15 February) is in week ceil(46/7) = 7, day 101 (10 April) in week 15.
    assertEquals(Set(("a", "2024-W01", 3.0), ("a", "2024-W07", 3.0), ("a", "2024-W15", 4.0), ("b", "2024-W01", 10.0)),
      aggregate("week"))
    assertEquals(Set(("a", "2024-01-01", 1.0), ("a", "2024-01-02", 2.0), ("a", "2024-02-15", 3.0),
      ("a", "2024-04-10", 4.0), ("b", "2024-01-01", 10.0)), aggregate("day"))
    // Labels are the year plus a weekday abbreviation; 2024-01-01 falls on a Monday.
    assertEquals(Set(("a", "2024-Mon", 1.0), ("a", "2024-Tue", 2.0), ("a", "2024-Thu", 3.0),
      ("a", "2024-Wed", 4.0), ("b", "2024-Mon", 10.0)), aggregate("dayofweek"))
    // 7-day buckets from 1 January: 15 February falls in the one starting 12 February, 10 April in 8 April.
    assertEquals(Set(("a", "2024-01-01", 3.0), ("a", "2024-02-12", 3.0), ("a", "2024-04-08", 4.0),
      ("b", "2024-01-01", 10.0)), aggregate("custom", interval = Period.ofDays(7)))
    // Chunks of 2 rows per series, labelled by their earliest time step.
    assertEquals(Set(("a", "2024-01-01", 3.0), ("a", "2024-02-15", 7.0), ("b", "2024-01-01", 10.0)),
      aggregate("customV2", n = 2))
  }

  @Test def skipAggregationAndInvalidArguments(): Unit = {
    // Skipping aggregation relabels each row by month but keeps it, so a has two 2024-01 rows.
    assertEquals(Seq(("a", "2024-01", 1.0), ("a", "2024-01", 2.0), ("a", "2024-02", 3.0), ("a", "2024-04", 4.0),
      ("b", "2024-01", 10.0)),
      df.transform(Aggregator.aggregate(ts, "month", skipAggregation = true))
        .select("g", "date", "v").as[(String, String, Double)].collect().toSeq.sorted)
    // Asking for real aggregation with no value columns named throws.
    assertThrows(classOf[IllegalArgumentException], () => df.transform(Aggregator.aggregate(ts, "month")))
    // The hour level is not implemented.
    assertThrows(classOf[NotImplementedError], () => df.transform(Aggregator.aggregate(ts, "hour", Array("v"))))
  }
}
