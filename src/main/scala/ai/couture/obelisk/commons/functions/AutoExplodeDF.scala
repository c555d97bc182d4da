package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame}

class AutoExplodeDF {
  /**
   * provides an alias to the nested data element
   *
   * @param x The data element
   * @return the exploded alias with actual data
   */
  private def provideAlias(x: String): String = {
    // Only "root.field" names with exactly one dot get rewritten. For example, "addr.city" becomes
    // "addr_city". Plain names and deeper paths are kept as they are.
    val l = x.split("\\.")
    if (l.length == 2) {
      x.split("\\.")(0) + "_" + x.split("\\.")(1)
    } else {
      x
    }
  }

  /**
   * Flattens the top-level struct columns of the schema into "root.field" names
   *
   * @param data A spark dataframe with an schema (preferably nested)
   * @return Array of Strings with exploded columns
   */

  private def explodeColumns(data: DataFrame): Array[String] = {
    val dataSchema = data.schema
    var explodedColNames: Array[String] = Array()
    dataSchema.foreach { rootColSchema: StructField =>
      val dType = rootColSchema.dataType.typeName
      val rootColName = rootColSchema.name

      if (dType == "struct") {
        // Reads the field names from the struct type. For example, "struct<a:int,b:string>" gives
        // ["a", "b"], which then become "root.a" and "root.b".
        val colNames = rootColSchema.dataType.asInstanceOf[StructType].fieldNames
        val colsWithRoot = colNames.map(el => rootColName + "." + el)
        explodedColNames ++= colsWithRoot
      } else {
        // Non-struct columns are kept as their bare name. Only one struct level is flattened.
        val colsWithRoot = rootColName
        explodedColNames ++= Array(colsWithRoot)
      }

    }
    explodedColNames
  }

  /**
   *
   * @param data Spark Dataframe with nested data
   * @return Spark Dataframe with exploded data
   */
  def autoExplodeDF(data: DataFrame): DataFrame = {
    val explodedColumns = explodeColumns(data)
    data.select(explodedColumns.map(c => data.col(c).as(provideAlias(c))): _*)
  }

}
