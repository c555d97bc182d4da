package ai.couture.obelisk.commons.sql

import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, ZoneOffset}

import ai.couture.obelisk.commons.Constants.DateTimeFormats.{DAY_HOUR_FORMAT, DAY_TIME_FORMAT, FULL_DATE}
import ai.couture.obelisk.commons.utils.Validator
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{coalesce, col, explode_outer, lit, udf, when}
import org.apache.spark.sql.types.{ArrayType, StringType, StructType}
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Various common Spark Column operations
  *
  */
object ColumnFunctions {

  val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(DAY_TIME_FORMAT)
  val fullDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(FULL_DATE)

  /**
    * Flattens Struct schema columns to individual columns
    *
    * @param df A data frame that may contain Struct type columns
    * @return The flattened data frame
    */
  def structToColumn(df: DataFrame): DataFrame = {
    var result = df
    val sch = df.schema
    // The schema is read once from the input, so structs nested inside structs are flattened only
    // one level.
    sch.foreach { field =>
      field.dataType match {
        case _: StructType =>
          val attr = field.dataType.asInstanceOf[StructType].fieldNames
          attr.foreach { subCol =>
            if (result.columns.contains(subCol)) {
              // When a top-level column already has this name, its non-null value wins over the
              // struct field.
              result = result.withColumn(subCol, coalesce(col(subCol), col(field.name + "." + subCol)))
            }
            else {
              result = result.withColumn(subCol, result(field.name + "." + subCol))
            }
          }
          result = result.drop(field.name)
        case _ =>
      }
    }
    result
  }

  /**
    * Explodes Array Type columns in the data frame to rows.
    *
    * @param df The input data frame
    * @return The resulting data frame that does not have array columns
    */
  def arrayColumnExploder(df: DataFrame): DataFrame = {
    var result = df
    val sch = df.schema
    sch.foreach { field =>
      if (field.dataType.isInstanceOf[ArrayType])
        // explode_outer keeps rows whose array is null or empty as a single null row. Several
        // array columns multiply the row count.
        result = result.withColumn(field.name, explode_outer(result(field.name)))
    }
    result

  }

  val timestampToHourUdf: UserDefinedFunction = udf[String, String](timestampToHourFunction)

  private def timestampToHourFunction(s: String): String = {

    if (s != null) {
      var result_datetime: String = null
      try {
        // Only the first 19 characters are parsed. A short or unparseable value gives null rather
        // than failing the job.
        val t = LocalDateTime.parse(s.substring(0, 19), dateTimeFormatter)
        result_datetime = t.format(DateTimeFormatter.ofPattern(DAY_HOUR_FORMAT))
      } catch {
        case _: Throwable =>
        // Ignore
      }
      result_datetime
    }
    else
      null
  }

  val timestampToMillisUdf: UserDefinedFunction = udf[String, String](timestampToMillisFunction)

  /**
    * Renames columns in the data frame after an aggregate operation.
    * In Spark Aggregate operations, column name is created based on the aggregate function function_name(column_name).
    * This function renames the column in the DataFrame to column_name based on the aggFuntionsMap passed.
    *
    * @param aggFuntionsMap A map where the key is the column on which the aggregation was done, and
    *                       the value is the aggration operation performed
    * @param df             The input data frame
    * @return The resulting data frame with column names renamed
    */
  def renameAggFields(aggFuntionsMap: Map[String, String])(df: DataFrame): DataFrame = {
    var result = df
    aggFuntionsMap.foreach { x =>
      // For example, "price" -> "sum" renames "sum(price)" to "price". A name that is absent
      // leaves the frame unchanged.
      result = result.withColumnRenamed(s"${x._2}(${x._1})", x._1)
    }
    result
  }

  /**
    * Rename multiple columns at once.
    *
    * @param colsMapper are there the keys represent the columns that we want to rename
    *                   and the value is the string that will be used as replacement.
    * @param df         The input data frame
    * @return The resulting data frame with column names renamed
    */
  def renameMultipleColumns(colsMapper: Map[String, String])(df: DataFrame): DataFrame = {
    colsMapper.keys.foldLeft(df)((memoDF, colName) => {
      memoDF.withColumnRenamed(colName, colsMapper(colName))
    })
  }

  def lowerColumnNames(df: DataFrame): DataFrame = {
    df.toDF(df.columns map(_.toLowerCase): _*)
  }

  def upperColumnNames(df: DataFrame): DataFrame = {
    df.toDF(df.columns map(_.toUpperCase): _*)
  }

  private def timestampToMillisFunction(s: String): String = {

    if (s != null) {
      var result_datetime: String = null
      var milliSecsString = ""
      try {
        // Inputs shorter than 19 characters, or ones that fail to parse, fall through to the outer
        // catch and return null.
        val t = LocalDateTime.parse(s.substring(0, 19), fullDateFormatter)
        try {
          // Index 19 is skipped as the separator before the fraction. A 19-character input yields
          // "" here, which becomes "000".
          milliSecsString = s.substring(20)
          if (milliSecsString.length >= 3)
            milliSecsString = milliSecsString.substring(0, 3)
          else if (milliSecsString.length == 2)
            milliSecsString = milliSecsString + "0"
          else if (milliSecsString.length == 1)
            milliSecsString = milliSecsString + "00"
          else
            milliSecsString = "000"
        }
        catch {
          case _: Throwable => milliSecsString = "000"
        }
        // Epoch seconds at a fixed +05:30 offset, with the three millisecond digits appended as
        // text. For example, a fraction of "5" becomes "500" and "12345" becomes "123", so the
        // result reads as epoch milliseconds.
        result_datetime = t.toEpochSecond(ZoneOffset.ofHoursMinutes(5, 30)) + milliSecsString
      } catch {
        case _: Throwable =>
        // Ignore
      }
      result_datetime
    }
    else
      null
  }

   def nullColumnHandler(dataFrame: DataFrame): DataFrame = {
    var result = dataFrame
    dataFrame.columns.foreach(colName => {

      // Every column ends up as a string.
      result = result.withColumn(colName,when(Validator.isColNull(result(colName)), null)
        .otherwise(result(colName).cast(StringType)))
    })
     result
  }

  def minCol(col1: Column, col2: Column): Column =
    // Nulls are skipped, so the result is null only when both inputs are null.
    when(col1.isNull, col2)
      .when(col2.isNull, col1)
      .when(col1 < col2, col1)
      .otherwise(col2)

  def minCols(cols: Column*): Column =
    // Seeding with a null literal makes an empty argument list give null.
    cols.fold(lit(null))(minCol)
}
