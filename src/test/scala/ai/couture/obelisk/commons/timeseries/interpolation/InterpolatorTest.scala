/*
 * Checks Interpolator.fill, which builds the full date grid for each series and fills gaps in each
 * value column by a chosen method. The fixture copies one column under each method's name, so one
 * call fills them all side by side. Further tests cover a group with no observed values, a coarser
 * monthly grid and rejected settings.
 */
package ai.couture.obelisk.commons.timeseries.interpolation

import java.time.Period

import ai.couture.TestSpark
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.commons.lang.NotImplementedException
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InterpolatorTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * The trailing 2 is the principal period that the seasonal method steps back by.
   */
  private val ts = new TimeSeries("date", "yyyy-MM-dd", Array("g"), "2024-01-01", "2024-01-05", Period.ofDays(1), 2)
  private val methods = Seq("none", "zeros", "locf", "nocb", "linear", "seasonal", "poly", "kernel")
  // The value equals the index; 3 January (index 3) has no row.
  private val df = Seq(1, 2, 4, 5).map(i => ("a", s"2024-01-0$i", i.toDouble)).toDF("g", "date", "v")
    .select(col("g") +: col("date") +: methods.map(m => col("v").as(m)): _*)

  @Test def fillInterpolatesTheMissingStepWithEachMethod(): Unit = {
    // The bandwidth of 2.0 is the kernel's scale d/2.
    val filled = df.transform(Interpolator.fill(ts, methods.map(m => m -> m).toMap, bandwidth = 2.0))
      .orderBy("date").collect()
    assertEquals(Seq("2024-01-01", "2024-01-02", "2024-01-03", "2024-01-04", "2024-01-05"), filled.map(_.getAs[String]("date")).toSeq)
    // No method changes an observed row; index i holds i + 1.
    for (m <- methods; i <- Seq(0, 1, 3, 4)) assertEquals(i + 1.0, filled(i).getAs[Double](m), 1e-9, m)

    val gap = filled(2)
    assertTrue(gap.isNullAt(gap.fieldIndex("none")))
    assertEquals(0.0, gap.getAs[Double]("zeros"))
    // locf carries forward 2 from the day before, and nocb carries back 4 from the day after.
    assertEquals(2.0, gap.getAs[Double]("locf"))
    assertEquals(4.0, gap.getAs[Double]("nocb"))
    // Halfway between 2 and 4 gives 3, and the polynomial also gives 3 because all the points lie
    // on a line.
    assertEquals(3.0, gap.getAs[Double]("linear"), 1e-9)
    // principalPeriod 2 × numSeasons 1: the value two steps back
    assertEquals(1.0, gap.getAs[Double]("seasonal"))
    assertEquals(3.0, gap.getAs[Double]("poly"), 1e-9)
    // K(d) = exp(-(d/2)^2) over the observed indices 1, 2, 4, 5: weights w solve K w = y, the gap gets sum K(3-i) w_i
    assertEquals(2.772452410531319, gap.getAs[Double]("kernel"), 1e-9)
  }

  @Test def polyAndKernelKeepTheRowsOfAGroupWithNoObservedValue(): Unit = {
    // Group b never observes v; its rows and its observed w stay, with v left null
    val two = Seq(("a", "2024-01-01", Some(1.0), 5.0), ("a", "2024-01-02", Some(2.0), 6.0), ("b", "2024-01-01", None, 7.0))
      .toDF("g", "date", "v", "w")
    for (m <- Seq("poly", "kernel")) {
      val b = two.transform(Interpolator.fill(ts, Map("v" -> m))).filter("g = 'b'").orderBy("date").collect()
      // Besides its single observed w, group b's other grid dates get null w as well.
      assertEquals(Seq(Some(7.0), None, None, None, None), b.map(r => Option(r.getAs[java.lang.Double]("w")).map(_.toDouble)).toSeq, m)
      assertTrue(b.forall(r => r.isNullAt(r.fieldIndex("v"))), m)
    }
  }

  @Test def fillBuildsCoarserGridsAndRejectsUnknownSettings(): Unit = {
    val monthly = new TimeSeries("month", "yyyy-MM", Array("g"), "2024-01-01", "2024-03-31")
    val filled = Seq(("a", "2024-01", 1.0), ("a", "2024-03", 3.0)).toDF("g", "month", "v")
      .transform(Interpolator.fill(monthly, Map("v" -> "locf")))
    // February is filled by locf with January's 1.0.
    assertEquals(Seq(("2024-01", 1.0), ("2024-02", 1.0), ("2024-03", 3.0)),
      filled.select("month", "v").as[(String, Double)].collect().toSeq.sorted)

    // An unknown method name throws NotImplementedException, and degree 0 is rejected with
    // IllegalArgumentException.
    assertThrows(classOf[NotImplementedException], () => df.transform(Interpolator.fill(ts, Map("zeros" -> "cubic"))))
    assertThrows(classOf[IllegalArgumentException], () => df.transform(Interpolator.fill(ts, degree = 0)))
  }
}
