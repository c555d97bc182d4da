/*
 * Rewrites cell values in a DataFrame using a lookup DataFrame whose first three columns are read
 * as column name, source value and replacement value. The lookup is collected into a per-column
 * map held in object fields, then each map becomes a UDF applied to its matching column.
 * setValueMapBuilderColumns must run before columnValueMapBuilder, since the builder reads the
 * column names it stores.
 */
package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.functions.{col, collect_list, udf}
import org.apache.spark.sql.{DataFrame, Row}

import scala.util.Try

object ColumnValueMapper {

  /**
   * Overwritten on every mapAttributeValues call and shared by all callers of this object.
   */
  var columnValueMapper: Map[String, Map[String, String]] = _
  private var attrTypeColumn: String = _
  private var sourceColumn: String = _
  private var mappedColumn: String = _

  def mapAttributeValues(df: DataFrame, valueMapperDF: DataFrame): DataFrame = {
    setValueMapBuilderColumns(valueMapperDF.columns)
    columnValueMapBuilder(valueMapperDF)

    var result = df
    columnValueMapper.foreach{
      case (column, map) =>
        // Lookup names absent from df are skipped rather than failing.
        if (Try(result(column)).isSuccess) {
          result = result.withColumn(column, updateColValues(map)(result(column)))
        }
    }
    result
  }

  private def setValueMapBuilderColumns(valueMapperFileColumns: Seq[String]) = {
    // Column roles come from position only, so a lookup with fewer than three columns throws here.
    attrTypeColumn  = valueMapperFileColumns.head
    sourceColumn    = valueMapperFileColumns(1)
    mappedColumn    = valueMapperFileColumns(2)
    this
  }

  private def columnValueMapBuilder(valueMapperDF: DataFrame): Unit = {
    val tupleMaker = udf((x: String, y: String) => (x, y))
    columnValueMapper = valueMapperDF
      .withColumn("attributeMapper", tupleMaker(col(sourceColumn), col(mappedColumn)))
      .groupBy(attrTypeColumn)
      .agg(collect_list("attributeMapper").as("valueMapper"))
      .collect.par
      .map((row: Row) => row.getString(0) ->  row.get(1).asInstanceOf[scala.collection.mutable.WrappedArray[_root_.java.io.Serializable]]
        // each entry is a (source, mapped) struct; its fields are read as they are, commas included
        .map(x => x.asInstanceOf[Row])
        .map(x => (x.getString(0), x.getString(1))).toMap).toArray.toMap
  }

  private def updateColValues(m: Map[_ >: String <: java.io.Serializable, String]) = {
    udf((s: String) => {
      // With m = {"red" -> "RED"}, "red" becomes "RED", while "blue" and null have no entry and
      // pass through unchanged.
      if (Try(m(s)).isSuccess) {
        m(s)
      } else {
        s
      }
    })
  }
}
