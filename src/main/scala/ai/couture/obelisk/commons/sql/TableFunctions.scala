package ai.couture.obelisk.commons.sql

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions._
import scala.util.Try

object TableFunctions {

  /**
   * Preprocesses a data frame to extract and unify column names
   *
   * @param dataFrame input data frame
   * @return preprocessed data frame
   */
  def removeAndUnifyCol(escapeCharString: String = "[^a-z0-9]")
                       (dataFrame: DataFrame): DataFrame = {
    var result = dataFrame
    if (Try(result("_corrupt_record")).isSuccess) result = result.drop("_corrupt_record")
    val dfCol = dataFrame.columns
    // Loops over the original names while result keeps changing.
    for (i <- dfCol.indices) {
      // handle non-ascii column name
      if (dfCol(i).toCharArray.map(_.toInt).exists(_ > 127)) result = result.drop(dfCol(i))
      else {
        // Backticks make a dotted name one column rather than a struct field path. drop and
        // withColumnRenamed take the plain name, so the backticks are stripped there.
        val leftCol = if (dfCol(i).contains(".")) '`' + dfCol(i) + '`' else dfCol(i)
        // "`Product.Name`" becomes "productname", and the backticks are removed too.
        val rightCol = leftCol.toLowerCase.replaceAll(escapeCharString, "")
        if (leftCol != rightCol) {
          // If the unified name already exists, the two are merged and the left column's non-null
          // values win.
          if (Try(result(rightCol)).isSuccess) {
            result = result.withColumn("temp", coalesce(result(leftCol), result(rightCol)))
              .drop(leftCol.replace("`", "")).drop(rightCol).withColumnRenamed("temp", rightCol)
          } else
            result = result.withColumnRenamed(leftCol.replace("`", ""), rightCol)
        }
      }
    }
    result
  }

  /**
   * Replace certains column name by a harmonized column name
   *
   * @param dataFrame input dataFrame
   * @return processed dataFrame
   */
  def columnNameMapper(dataFrame: DataFrame): DataFrame = {
    val spark: SparkSession = SparkConfig.getSparkSession
    var result = dataFrame

    // Get correspondence between old and new column name
    val columnMapper: Array[Row] = spark.read.option("header", "true").csv(Constants.COLUMN_MAPPER_PATH).collect()
    
    columnMapper.foreach { row => {
      if (Try(result(row(0).toString)).isSuccess) {
        if (Try(result(row(1).toString)).isSuccess) {
          result = result.withColumn("temp", coalesce(result(row(0).toString), result(row(1).toString)))
            .drop(row(0).toString).drop(row(1).toString).withColumnRenamed("temp", row(0).toString)
        }
        result = result.withColumnRenamed(row(0).toString, row(1).toString)}
      }
    }
    result
  }

}
