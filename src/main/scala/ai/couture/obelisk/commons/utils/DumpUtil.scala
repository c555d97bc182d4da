package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.functions.{col, when}
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Collection of utility functions
  */

object DumpUtil {

  /**
    * used to replace null values with "" at all columns of a Dataframe
    *
    * @param df dataframe with null columns
    * @return Dataframe with no null values in any columns
    */
  def nullReplace(df: DataFrame): DataFrame = {
    var result = df
    val columns = df.columns
    // Every column, whatever its type, gets the same null check. withColumn with an existing name
    // replaces it in place.
    columns.foreach(column => result=result.withColumn(column,nullReplaceColumn(col(column))))
    result
  }

  private def nullReplaceColumn(c: Column, replaceString: String = ""): Column = when(c.isNull, replaceString).otherwise(c)

}
