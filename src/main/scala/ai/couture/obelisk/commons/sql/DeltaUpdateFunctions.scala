package ai.couture.obelisk.commons.sql

import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window

/**
 * Util functions to help with updating tables with a delta/change dataframe
 */
object DeltaUpdateFunctions {

  /**
   * Update a source table with a delta table
   *
   * @param sourceDF source table that needs updating
   * @param deltaDF delta table with new records and updated records
   * @param pk name of primary key
   * @return updated df
   */
  def mergeTables(sourceDF: DataFrame, deltaDF: DataFrame, pk: String): DataFrame = {
    // deltaDF must contain every source column, because it is selected by these names.
    val cols = sourceDF.columns
    val differentiatorString = "_delta"
    // The delta columns are renamed with the suffix so both sides survive the outer join. This
    // keeps rows that exist in only one table.
    var result = sourceDF.join(
      deltaDF.select(cols.head, cols.tail: _*).toDF(cols.map(_.concat(differentiatorString)): _*),
      col(pk) === col(pk.concat(differentiatorString)), "outer")
    cols.foreach(c => {
      // The delta value wins when it is non-null. A null in delta, or a row missing from delta,
      // keeps the source value.
      result = result.withColumn(c, coalesce(col(c.concat(differentiatorString)), col(c)))
    })
    result.select(cols.head, cols.tail: _*)
  }


  /**
   * Update a source dataframe with a delta dataframe using Window ranking partitioned by PK
   * Takes in consideration if the schema is different or not
   * 
   * This method does not use a "left anti join" between deltaDF and sourceDF to remove data eligible for change.
   * 
   * @param sourceDF source table that needs updating
   * @param deltaDF  delta table with new records and updated records 
   * @param pk name of primary key. If the table has multiple PKS, use a comma-separated string, such as:
   *           "primary_key_1,primary_key_2,primary_key_3"
   * @param ts name of timestamp column. All records of the resultant dataframe will be the ones with the largest
   *           value for this column, for each primary key.           
   * @param enableCountDebugging logs raw and merged record counts when enabled
   * @return updated df
   */
  def mergeTables(sourceDF: DataFrame, deltaDF: DataFrame, pk: String, ts: String, enableCountDebugging: Boolean = false): DataFrame = {
    import UnionFunctions._

    val totalDFIdb = unifyDifferentColumnTables(sourceDF, deltaDF)

    // Names are split on commas without trimming, so the pk string must not contain spaces around
    // them.
    val primaryKeyColumns = pk.split(",").toSeq

    //Window partitioned by primary key(s) and ordered by timestamp in descending in order to identify the latest column
    //value for each primary key(s)
    val pkTimestampWindow =
      Window.partitionBy(primaryKeyColumns.head, primaryKeyColumns.tail: _*).orderBy(desc(ts))
    // row_number keeps exactly one row per key even when timestamps tie; which tied row survives
    // is not fixed. Under desc, null timestamps sort last.
    val totalDF = totalDFIdb
      .withColumn("ts_order", row_number().over(pkTimestampWindow))
      .filter(col("ts_order") === 1)
      .drop("ts_order")

    if (enableCountDebugging) {
      // This sets the root logger to DEBUG for the whole application, not only for this call.
      val logManager = LogManager.getRootLogger
              logManager.setLevel(Level.DEBUG)

              // Each count runs a separate Spark job, so debugging triggers four extra passes over
              // the data.
              val rawCount = totalDFIdb.count()
              val rawCountUniquePK = totalDFIdb.select(primaryKeyColumns.head, primaryKeyColumns.tail: _*).distinct().count()
              val savedDeltaCount = totalDF.count()
              val savedDeltaUniquePK = totalDF.select(primaryKeyColumns.head, primaryKeyColumns.tail: _*).distinct().count()


              logManager.warn(s" Inside line 92 - mergeTables function begins ")
              logManager.warn(s" Inside line 106 ; Total raw counts = $rawCount, unique PK raw counts = $rawCountUniquePK, formatted count = $savedDeltaCount, formatted unique PK count = $savedDeltaUniquePK ")
              logManager.warn(s" Inside line 92 -  Ending mergeTables function ")
            }

    totalDF
  }

}
