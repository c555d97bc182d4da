/*
 * Checks the AIC, MAPE and RMSE objects in three forms: plain sequences of actuals and
 * predictions, column functions over array columns, and per-group DataFrame functions keyed by id
 * columns.
 */
package ai.couture.obelisk.commons.ml.metrics.regression

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RegressionMetricsTest {
  import TestSpark.spark.implicits._

  // n 4, rss 4: sigma^2 1, llh 2 ln(2 pi) + 2, AIC 2 llh + 2 k with k 2
  private val aic = 4 * math.log(2 * math.Pi) + 8

  @Test def valuesAndUdfs(): Unit = {
    assertEquals(aic, AIC(Seq(1.0, 2.0, 3.0, 4.0), Seq(2.0, 3.0, 4.0, 5.0), 2), 1e-9)
    // MAPE is a percentage. Errors of 10 % on 100 and 10 % on 50 average to 10.
    assertEquals(10.0, MAPE(Seq(100.0, 50.0), Seq(90.0, 55.0)), 1e-9)
    assertEquals(math.sqrt(12.5), RMSE(Seq(3.0, 4.0), Seq(0.0, 0.0)), 1e-9)
    // Sequences of different lengths throw IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => RMSE(Seq(1.0), Seq(1.0, 2.0)))

    val arrays = Seq((Seq(100.0, 50.0), Seq(90.0, 55.0))).toDF("a", "p")
    // AIC(1) fixes k at 1 and returns a two-column function, while MAPE and RMSE are used through
    // apply.
    val row = arrays.select(AIC(1)(col("a"), col("p")), MAPE.apply(col("a"), col("p")), RMSE.apply(col("a"), col("p"))).head
    // rss 125, n 2: sigma^2 62.5, AIC 2 (ln(2 pi 62.5) + 1) + 2
    assertEquals(2 * (math.log(2 * math.Pi * 62.5) + 1) + 2, row.getDouble(0), 1e-9)
    assertEquals(10.0, row.getDouble(1), 1e-9)
    assertEquals(math.sqrt(62.5), row.getDouble(2), 1e-9)
  }

  @Test def groupedFrames(): Unit = {
    val df = Seq(("g", 1.0, 2.0), ("g", 2.0, 3.0), ("g", 3.0, 4.0), ("g", 4.0, 5.0), ("h", 100.0, 90.0), ("h", 50.0, 55.0))
      .toDF("id", "y", "yhat")
    // Group g's rows are the sequences used above, so its AIC equals aic. The AIC value comes back
    // first and the group key second.
    val a = AIC("y", "yhat", 2, Array("id"))(df).orderBy("id").collect()
    assertEquals(aic, a(0).getDouble(0), 1e-9)
    assertEquals("g", a(0).getString(1))
    val m = MAPE("y", "yhat", Array("id"))(df).orderBy("id").collect()
    assertEquals(10.0, m(1).getAs[Double]("mape"), 1e-9)
    val r = RMSE("y", "yhat", Array("id"))(df).orderBy("id").collect()
    // Each g row misses by 1, so its RMSE is 1. Group h misses by 10 and 5, giving sqrt((100 + 25)
    // / 2).
    assertEquals(1.0, r(0).getAs[Double]("rmse"), 1e-9)
    assertEquals(math.sqrt(62.5), r(1).getAs[Double]("rmse"), 1e-9)
  }
}
