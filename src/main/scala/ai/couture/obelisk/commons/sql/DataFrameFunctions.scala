package ai.couture.obelisk.commons.sql

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._

/**
 * Object containing common unbound functions to be applied on DataFrames, useful in .transform().
 *
 * example:
 * {{{
 *   import ai.couture.obelisk.commons.sql.DataFrameFunctions._
 *   val df = Seq(
 *     ("A type", 2, 4, 1),
 *     ("B type", 4, 6, 2),
 *     ("C type", 3, 5, 3)
 *   ).toDF("id", "val1", "val2", "val3")
 *   val unpivotedDf = df.transform(unpivot("tech_id", "tech_val", Array("val1", "val2", "val3")))
 *   unpivotedDf.show()
 *   // +------+-------+--------+
 *   // |id    | tech_id|tech_val|
 *   // +------+-------+--------+
 *   // |A type|   val1 |     2  |
 *   // |A type|   val2 |     4  |
 *   // |A type|   val3 |     1  |
 *   // |B type|   val1 |     4  |
 *   // |B type|   val2 |     6  |
 *   // |B type|   val3 |     2  |
 *   // |C type|   val1 |     3  |
 *   // |C type|   val2 |     5  |
 *   // |C type|   val3 |     3  |
 *   // +------+-------+--------+
 * }}}
 */
object DataFrameFunctions {

  /**
   * Explodes X columns to a key and value column, specifying names of key and value columns and
   * which columns to use.
   *
   * example:
   * {{{
   *   val unpivotedDf = df.transform(unpivot("tech_id", "tech_val", Array("val1", "val2", "val3")))
   * }}}
   *
   * @param keyColumnName   name of the key column
   * @param valueColumnName name of the value column
   * @param cols            array of column names to explode.
   * @param df              dataframe on which it is applied
   * @return                dataframe with exploded columns.
   */
  def unpivot(keyColumnName: String, valueColumnName: String, cols: Array[String])(df: DataFrame): DataFrame = {
    // Every column not being unpivoted is carried through unchanged on each output row.
    val otherCols = df.columns.filterNot(cols.contains)
    // For the three columns in the example this builds "stack(3, 'val1', val1, 'val2', val2,
    // 'val3', val3) as (tech_id, tech_val)", turning each input row into three rows. All listed
    // columns feed one value column, so Spark's stack needs them to share a type.
    val stackExpression = s"stack(${cols.length}, " +
      s"${cols.map(c => s"'$c', $c").mkString(", ")}) as ($keyColumnName, $valueColumnName)"
    df.select(otherCols.map(col) :+ expr(stackExpression): _*)
  }

  /**
   * Adds a row number column to a dataset, with the possibility to sort the row number by some columns.
   *
   * example:
   * {{{
   *   val dfWithRowNumber = df.transform(addRowNumber("row_number", doSort = true, sortCols = Array("val1")))
   * }}}
   *
   * @param rowColumn       name of the row number column
   * @param doSort          specifies if sorting is needed for row number
   * @param sortCols        array of column names used for sorting
   * @param df              dataframe on which it is applied
   * @return                dataframe with row number column
   */
  def addRowNumber(rowColumn: String,
                   doSort: Boolean = false,
                   sortCols: Array[String] = Array.empty)
                  (df: DataFrame): DataFrame = {
    // The row number is appended last, matching the value appended to each row below.
    val schema = StructType(df.schema ++ StructType(Array(StructField(rowColumn, LongType, true))))
    // When doSort is true, sortCols must be non-empty, since head throws on an empty array.
    val df1 = if (doSort) df.sort(sortCols.head, sortCols.tail: _*) else df
    // zipWithIndex counts from 0 in partition order, so +1 makes numbers start at 1. After a sort,
    // that order follows the sort columns.
    val rows = df1.rdd.zipWithIndex.map { r => Row.fromSeq(r._1.toSeq ++ Seq(r._2 + 1)) }
    val spark: SparkSession = SparkConfig.getSparkSession
    spark.createDataFrame(rows, schema)
  }

  /**
    * Checks the schema of two dataframes to find if they match exactly
    * This method is more relaxed than a simple schema == func because it ignore the ordering of the columns
    *
    * @param df1 first dataframe
    * @param df2 second dataframe
    * @return true if both schemas contain the same fields, regardless of column order
    */
  def schemaMatches(df1: DataFrame, df2: DataFrame): Boolean = (df1.schema.sortBy(_.name) == df2.schema.sortBy(_.name))

  /**
   * Fields are compared whole after sorting by name, so type, nullability and metadata must match
   * too, not just names.
   */
  def schemaMatches(schema1: StructType, df2: DataFrame): Boolean = (schema1.sortBy(_.name) == df2.schema.sortBy(_.name))

  def schemaMatches(df1: DataFrame, schema2: StructType): Boolean = (df1.schema.sortBy(_.name) == schema2.sortBy(_.name))

  def schemaMatches(schema1: StructType, schema2: StructType): Boolean = (schema1.sortBy(_.name) == schema2.sortBy(_.name))

}
