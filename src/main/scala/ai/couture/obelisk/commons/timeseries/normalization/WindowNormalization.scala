/*
 * Replaces chosen columns of a time-series DataFrame with a statistic of their earlier values.
 * normalizeData builds a row window from the TimeSeries window spec and collects each column's
 * values in that window. It passes those values, with the current value, to a UDF that applies the
 * method set for that column. Columns are handled one after another by folding over the DataFrame,
 * and each one is overwritten in place.
 */
package ai.couture.obelisk.commons.timeseries.normalization

import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, udf}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

object WindowNormalization extends Serializable {

  private object Defaults extends Serializable {
    val padding              = 0.0
    val windowLength         = 3
    val dilation             = 0
    val offset               = 1
    val normalizationMethod  = "avg"
    val normalizeAllColumns  = false
  }

  /**
   * Values arrive oldest first. With dilation 1 and windowLength 3, rows -5..-1 are reversed and
   * grouped in pairs, and keeping each group's head leaves -1, -3, -5.
   */
  private def customNormalizationUDF(windowLength: Int,
                                     normalizationMethod: String,
                                     padding: Double,
                                     dilation: Int,
                                     weights: Array[Double]): UserDefinedFunction = udf {
    (values: Seq[Double], currValue: Double) =>

      // most recent value first, keeping every (dilation + 1)-th value
      var valuesToUse: Array[Double] = values
        .toArray
        .reverse
        .grouped(dilation + 1)
        .map(_.head)
        .toArray

      // Early rows have short histories, so the missing slots take the padding value and every
      // method sees windowLength values.
      if (windowLength > valuesToUse.length)
        valuesToUse = valuesToUse ++ Array.fill[Double](windowLength - valuesToUse.length)(padding)

      normalizationMethod match {
        case "min" => {
          valuesToUse.min
        }
        case "max" => {
          valuesToUse.max
        }
        case "avg" => {
          // Divides by windowLength rather than by the list size; the padding step makes the two
          // equal.
          valuesToUse.sum / windowLength
        }
        // For windowLength 4 the slice takes sorted indices 1 and 2 and divides by 2. For
        // windowLength 3 it takes index 1 alone and divides by 1.
        case "median" => {
          //for both odd and even window lengths
          valuesToUse.sorted.slice((windowLength - 1) / 2, windowLength / 2 + 1).sum / (2.0 - windowLength % 2)
        }
        case "z_score" => {
          val mean: Double = valuesToUse.sum / windowLength
          //sample standard deviation
          val std: Double = math.sqrt((valuesToUse.map(value => (value - mean) * (value - mean))
            .sum / (windowLength - 1.0)))
          // A flat window returns 0.0 instead of dividing by zero.
          if (std > 0)
            (currValue - mean) / std
          else
            0.0
        }
        // zip pairs the first weight with the most recent value.
        case "weighted-avg" => {
          valuesToUse
            .zip(weights)
            .map { case (x, y) => x * y }
            .sum / weights.sum
        }
        case _ => {
          throw new NotImplementedError(s"$normalizationMethod is not implemented."+
            s" Available methods are: min, max, avg, z_score, median, weighted-avg")
        }
      }
  }

  def normalizeData(timeSeriesObj: TimeSeries,
                    windowLength: Int = Defaults.windowLength,
                    normalizationMethods: Map[String, String] = Map[String,String](),
                    padDefault: Map[String, Double] = Map[String, Double](),
                    offset: Int = Defaults.offset,
                    dilation: Int = Defaults.dilation,
                    weights: Array[Double] = Array(),
                    normalizeAllColumns: Boolean = Defaults.normalizeAllColumns)(df: DataFrame): DataFrame = {

    // Passes when no column asks for weighted-avg, or when the weights match the window length.
    require(!normalizationMethods.values.toArray.containsSlice(Array("weighted-avg")) || (weights.length == windowLength),
      "When weighted normalizations are applied please specify weights which are of the same size of the window")

    val windowSpec = timeSeriesObj.getWindowSpec

    // With offset 1 the window ends at the previous row, so the current row is left out. The
    // window reaches back a further (windowLength - 1) * (dilation + 1) rows.
    val windowStart = -1 * offset - (windowLength - 1) * (dilation + 1)
    val windowEnd   = -1 * offset

    // When normalizeAllColumns is set, every column except the group and time-step columns is
    // normalized. Columns with no entry in the maps fall back to avg and padding 0.0.
    val columnsToNormalize =
      if (normalizeAllColumns)
        df.columns
          .filterNot((timeSeriesObj.getConfig.groupColumns ++ Array(timeSeriesObj.getConfig.timeStepColumn)).toSet)
      else
        normalizationMethods.keySet.toArray

    columnsToNormalize
      .foldLeft(df) { (modifiedDF, column) =>
        val normalizationMethod = normalizationMethods.getOrElse(column, Defaults.normalizationMethod)
        val padding = padDefault.getOrElse(column, Defaults.padding)

        // Casting first makes the collected list hold doubles for the UDF.
        modifiedDF
          .withColumn(column, col(column).cast(DoubleType))
          .withColumn(column, customNormalizationUDF(windowLength, normalizationMethod, padding, dilation, weights)
          (collect_list(column).over(windowSpec.rowsBetween(windowStart, windowEnd)), col(column)))
      }
  }
}
