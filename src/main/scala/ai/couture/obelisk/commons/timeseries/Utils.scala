package ai.couture.obelisk.commons.timeseries

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.zipArrayCols
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DateType, IntegerType}
import java.time.{LocalDate, Period}
import scala.collection.mutable.ArrayBuffer

object Utils {

  /**
   * The session's implicits provide toDF for the generated date Seq.
   */
  val spark = SparkConfig.getSparkSession
  import spark.implicits._

  /** Generate a list of date strings in the form YYYY-MM-DD between startDate and endDate (inclusive)
    *
    * @param period the spacing between each date (between dates if multiple dates)
    * @param startDate start date string (ISO formatted YYYY-MM-DD)
    * @param endDate end date string (ISO formatted YYYY-MM-DD)
    * @return Seq of ISO formatted YYYY-MM-DD date strings
    */
  def generateDatesBetween(period: Period)(startDate: String, endDate: String): Seq[String] = {

    val startLocalDate: LocalDate = LocalDate.parse(startDate)
    val endLocalDate: LocalDate = LocalDate.parse(endDate)

    var currentDate = startLocalDate
    val dateList = ArrayBuffer[String]()

    // Both ends are inclusive. A start after the end gives an empty Seq. A zero period never
    // advances, so the period must be positive.
    while (currentDate.isBefore(endLocalDate) || currentDate.isEqual(endLocalDate)) {
      dateList.append(currentDate.toString)
      currentDate = currentDate.plus(period)
    }
    dateList
  }

  /** Returns the cartesian product of groupColumns x timeSteps. I.e. generate all possible time steps and pair them
    * with all possible combinations of group values
    *
    * @param timeStepColumn name of resulting time step column
    * @param groupColumns names of columns which identify unique groups. E.g. Array("countryCode", "city", "isHoliday")
    * @param startDate inclusive, ISO formatted (YYYY-MM-DD)
    * @param endDate inclusive, ISO formatted (YYYY-MM-DD)
    * @param period period between each step. E.g Period.ofMonths(1)
    * @param df input dataframe
    */
  def getExhaustiveGroupDatePairs(timeStepColumn: String,
                                  groupColumns: Array[String],
                                  startDate: String,
                                  endDate: String,
                                  period: Period)
                                 (df: DataFrame): DataFrame = {

    // The result has (number of dates) × (distinct group combinations) rows.
    generateDatesBetween(period)(startDate, endDate)
      .toDF(timeStepColumn)
      .crossJoin(df.select(groupColumns.map(col): _*).distinct)
  }

  /** Convert the string column encoding date and optionally time into DateType
    *
    * @param dateColumn string column containing the date or date and time info
    * @param format any format supported by the pyspark.sql.functions.to_date. Additionally, format can be any format
    *               that is compatible with java.time.format.DateTimeFormatter plus the following encodings for quarter
    *               and week.
    *               (1) quarters in the form YYYY-QN. E.g. 2022-Q1 for 1st quarter of 2022. Must pass format="yyyy-'Q'q"
    *               (2) weeks in the form YYYY-WN. Must pass format="yyyy-'W'ww"
    * @return column of DateType
    */
  def convertToDate(dateColumn: String,
                    format: String = "yyyy-MM-dd"): org.apache.spark.sql.Column = {
    if (format == "yyyy-'Q'q") {
      // Maps quarter N to the first day of month 3N, e.g. "2022-Q1" becomes 2022-03-01. formatDate
      // turns it back into Q1 via ceil(3/3).
      to_date(
        concat(
          substring(col(dateColumn), 1, 5),
          substring(col(dateColumn), 7, 1).cast(IntegerType) * 3,
          lit("-01")
        ),
        "yyyy-M-dd"
      )
    } else if (format == "yyyy-'W'ww") {
      // Maps week N to day-of-year 7N-6, e.g. "2022-W05" becomes day 29. This inverts formatDate's
      // ceil(dayofyear/7).
      to_date(
        concat(
          substring(col(dateColumn), 1, 5),
          substring(col(dateColumn), 7, 2).cast(IntegerType) * 7 - 6,
        ),
        "yyyy-D"
      )
    } else {
      to_date(col(dateColumn), format)
    }

  }

  /** Format the date column to the appropriate string format.
    *
    * @param format accepts format "yyyy-'W'ww" for weeks, "yyyy-'Q'q" for quarters, or any
    *               column format as accepted by date_format.
    *               Spark's date_format accepts Java's datetime formats
    * @param df input dataframe
    * @param dateColumn date column to apply formatting to
    */
  def formatDate(dateColumn: String, format: String)(df: DataFrame): DataFrame = {
    require(df.schema(dateColumn).dataType == DateType, s"${dateColumn} must be of type=DateType")

    if (format == "yyyy-'W'ww") {
      // The week is zero-padded to two digits because convertToDate and getNFutureDates read it as
      // a fixed two-character field.
      df.withColumn(
        "year",
        year(col(dateColumn))
      ).withColumn(
        // Week N covers days 7N-6 to 7N of the year
        "week", ceil(dayofyear(col(dateColumn)) / 7)
      ).withColumn(
        "week",
        when(col("week") < 10, concat(lit(0), col("week")))
          .otherwise(concat(col("week")))
      ).withColumn(
        dateColumn, concat(col("year"), lit("-W"), col("week"))
      ).drop("year", "week")
    } else if (format == "yyyy-'Q'q") {
      df.withColumn("year", year(col(dateColumn)))
        .withColumn("quarter", ceil(month(col(dateColumn)) / 3))
        .withColumn(dateColumn, concat(col("year"), lit("-Q"), col("quarter")))
        .drop("year", "quarter")
    } else {
      df.withColumn(dateColumn, date_format(col(dateColumn), format))
    }
  }

  /** Creates udf that generates the next nSteps dates from current date
    *
    * @param format accepts "yyyy-MM-dd", "yyyy", "yyyy-MM", "yyyy-'Q'q" for quarters or "yyyy-'W'ww" for weeks
    * @param interval period between consecutive future dates, used for format "yyyy-MM-dd"
    * @param nSteps number of future dates to generate
    */
  def getNFutureDates(format: String, interval: Period, nSteps: Int ): UserDefinedFunction = {
    udf((currDate: String) => {
      if (format == "yyyy-MM-dd"){
        val futureDates = ArrayBuffer[String]()
        (1 to nSteps).foldLeft(LocalDate.parse(currDate))((date, _) => {
          val newDate = date.plus(interval)
          futureDates.append(newDate.toString)
         (newDate)
        })
        futureDates
      } else {
        (1 to nSteps).map({ n =>
          format match {
            case "yyyy" =>
              (currDate.toInt + n).toString

            case "yyyy-MM" =>
              // E.g. "2022-11" plus 3 gives m0=14, so the year becomes 2023 and the month 2,
              // zero-padded to "2023-02".
              val m0 = currDate.slice(5, 7).toInt + n
              val newYear = currDate.slice(0, 4).toInt + (m0 - 1) / 12
              val newMonth = (m0 - 1) % 12 + 1

              if (newMonth < 10) {
                newYear + "-0" + newMonth
              } else {
                newYear + "-" + newMonth
              }

            case "yyyy-'Q'q" =>
              // The quarter digit is at index 6 of "yyyy-Qq". E.g. "2022-Q4" plus 1 gives q0=5,
              // which becomes "2023-Q1".
              val q0 = currDate.slice(6, 7).toInt + n
              val newYear = currDate.slice(0, 4).toInt + (q0 - 1) / 4
              val newQuarter = (q0 - 1) % 4 + 1

              newYear + "-Q" + newQuarter

            case "yyyy-'W'ww" =>
              // The week digits sit at indices 6–7 of "yyyy-Www", and the count wraps after week
              // 53. E.g. "2022-W52" plus 3 gives w0=55, so the year is 2022+54/53=2023 and the
              // week is 54%53+1=2, giving "2023-W02".
              val w0 = currDate.slice(6, 8).toInt + n
              val newYear = currDate.slice(0, 4).toInt + (w0 - 1) / 53
              val newWeek = (w0 - 1) % 53 + 1

              if (newWeek < 10) {
                newYear + "-W0" + newWeek
              } else {
                newYear + "-W" + newWeek
              }

            // An unsupported format is only rejected when the UDF runs on a row, not when it is
            // created.
            case _ =>
              throw new IllegalArgumentException(s"Invalid format: $format")
          }
        })
      }
    })
  }

  /** nested helper to convert array of dates and time series column to more readable format
    *
    * @param predictionDates array of ISO formatted (YYYY-MM-DD) date strings
    */
  def destructureNStepPrediction(predictionDates: String, forecastColumn: String)(df: DataFrame): DataFrame = {
    df.withColumn(
      forecastColumn, zipArrayCols[String, Double].apply(col(predictionDates), col(forecastColumn))
    ).drop(predictionDates).withColumn(
      forecastColumn, explode(col(forecastColumn))
    ).withColumn("prediction_date", col(forecastColumn)("_1")
    ).withColumn(forecastColumn, col(forecastColumn)("_2"))
  }
}
