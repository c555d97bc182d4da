package ai.couture.obelisk.commons.timeseries.operators

import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.lag

/**
  * The value of a column n time steps back within its series, null where there is none.
  */
object Shift {
  def apply(ts: TimeSeries, column: String, n: Int): Column =
    lag(column, n).over(ts.getWindowSpec)
}
