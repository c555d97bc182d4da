package ai.couture.obelisk.commons.io

import io.delta.tables.DeltaTable
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}
import scala.util.{Failure, Success, Try}

object DFToDelta {
  /**
   * Fetched once, on first use of the object. Only putMergeDF reads it, to look up and open the
   * Delta table.
   */
  val spark: SparkSession = SparkConfig.getSparkSession
  /**
   * @param filepath  : String    : filePath
   * @param df        : DataFrame : Data Frame
   * @param SaveMode  : String    : saveMode
   *                This function takes the the data frame as input and put it to the given location
   *                */
  @throws[Exception]
  def putDF(
             filepath: String,
             df: DataFrame,
             SaveMode: String = "overwrite",
             deletedFileRetentionDuration: String = "10 days",
             logRetentionDuration: String = "30 days",
             partitionedColumn: String = ""
           ): Unit = {
    // Any write failure is caught and rethrown with the target path in the message and the
    // original error kept as the cause.
    val result = Try({
      if (partitionedColumn.nonEmpty) {
        // Repartitioning on the partition column sends all rows of one value to one task. Each
        // partition directory then gets one file per write, not one per task.
        df.repartition(col(partitionedColumn))
          .write
          .format("delta")
          .mode(SaveMode)
          .option("delta.deletedFileRetentionDuration", deletedFileRetentionDuration)
          .option("delta.logRetentionDuration", logRetentionDuration)
          .partitionBy(partitionedColumn)
          .save(filepath)

      } else {
        df.write
          .format("delta")
          .mode(SaveMode)
          .option("delta.deletedFileRetentionDuration", deletedFileRetentionDuration)
          .option("delta.logRetentionDuration", logRetentionDuration)
          .save(filepath)
      }
    })

    result match {
      case Success(r) =>
      case Failure(e) =>
        // Throw a new exception with a custom message
        throw new Exception(s"Failed to write DataFrame to Delta table at $filepath", e)
    }
  }

  /**
   * @param filepath: String              : File path where Delta table is stored
   * @param df: DataFrame                 : DataFrame to be merged using upsert
   * @param mergeKeys: Seq[String]        : Merge key columns to differentiate between old and new data
   * @param sumColumns: Seq[String]       : Column names to be aggregated if key matches
   * @param partitionedColumn: String     : Column name on which partition should be performed
   *                                        This function performs a merge operation on a specified Delta table with a given DataFrame.
   */
  def putMergeDF (
            filepath: String,
            df: DataFrame,
            mergeKeys: Seq[String],
            sumColumns: Seq[String],
            partitionedColumn: String = "",
            deletedFileRetentionDuration: String = "10 days",
            logRetentionDuration: String = "30 days"
           ): Unit =
  {
    // No Delta table exists at the path yet, so there is nothing to merge into. df is written
    // whole and becomes the table.
    if (!DeltaTable.isDeltaTable(spark, filepath)) {
      val writer = if (partitionedColumn.nonEmpty) {
        df.repartition(col(partitionedColumn)).write.format("delta").partitionBy(partitionedColumn)
      } else {
        df.write.format("delta")
      }
      writer.option("overwriteSchema", "true").option("mergeSchema", "true")
        .option("delta.logRetentionDuration", logRetentionDuration)
        .option("delta.deletedFileRetentionDuration", deletedFileRetentionDuration).mode("overwrite").save(filepath)
    } else {
      val deltaTable = DeltaTable.forPath(spark, filepath)
      // Example: mergeKeys Seq("id", "day") gives "target.id = source.id AND target.day =
      // source.day".
      val mergeCondition = mergeKeys.map(k => s"target.$k = source.$k").mkString(" AND ")
      // Example: Seq("qty") gives Map("qty" -> "target.qty + source.qty"). Matched rows change
      // only these columns and add onto the stored totals, so merging the same df twice counts it
      // twice. A null on either side makes the sum null.
      val updateExpr = sumColumns.map(col => col -> s"target.$col + source.$col").toMap

      // Rows with no match are inserted with all their columns. Delta rejects the merge if several
      // source rows match one target row, so df needs at most one row per key combination.
      deltaTable.as("target").merge(df.as("source"), mergeCondition)
        .whenMatched.updateExpr(updateExpr).whenNotMatched.insertAll().execute()
    }
  }

}
