package ai.couture.obelisk.commons.io

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * Saves a DataFrame to a specified file path in Parquet format.
 */
object DFToParquet {

  /**
   * Saves a DataFrame to a specified file path in Parquet format with optional partitioning.
   * @param filepath The file path where the Parquet file will be saved.
   * @param DF The DataFrame to be saved as a Parquet file.
   * @param saveMode The save mode for writing the DataFrame. Default is SaveMode.Overwrite.
   * @param partitionedColumn The name of the column to partition the DataFrame by. Default is an empty string, which means no partitioning will be performed.
   *                          */
  def putDF(filepath: String, DF: DataFrame,
            saveMode: SaveMode = SaveMode.Overwrite,
            partitionedColumn: String = ""): Unit = {
    // Only the exact empty string turns partitioning off.
    if (partitionedColumn != "") {
      // Repartitioning by the column gathers each value's rows in one task, so each partition
      // directory gets one file per write.
      DF.repartition(col(partitionedColumn)).write.option("nullValue", null).mode(saveMode).partitionBy(partitionedColumn)
        .parquet(filepath)
    }
    else
      DF.write.option("nullValue", null).mode(saveMode).parquet(filepath)
  }
  /**
   * Saves a DataFrame to a specified file path in Parquet format with optional multiple partitioning.
   * @param filepath The file path where the Parquet file will be saved.
   * @param DF The DataFrame to be saved as a Parquet file.
   * @param partitionedColumns An array of column names to partition the DataFrame by. If the array is empty or contains only an empty string, no partitioning will be performed.
   */
  def putDF(filepath: String, DF: DataFrame, partitionedColumns: Array[String]): Unit = {
    // Partitioning is skipped only for exactly Array(""). Any other array, including one that
    // holds "" among other names, reaches partitionBy as it is.
    partitionedColumns match {
      case Array("") =>
        DF.write.option("nullValue", null)
          .mode(SaveMode.Overwrite)
          .parquet(filepath)

      // There is no repartition here, unlike the single-column overload. Each task may write a
      // file into every partition directory. The mode is always Overwrite.
      case _ =>
        DF.write
          .partitionBy(partitionedColumns: _*)
          .option("nullValue", null)
          .mode(SaveMode.Overwrite)
          .parquet(filepath)
    }
  }
  /**
   * Saves a DataFrame to a specified file path in Parquet format with optional multiple partitioning.
   * @param filepath The file path where the Parquet file will be saved.
   * @param DF The DataFrame to be saved as a Parquet file.
   * @param partitionedColumns An array of column names to partition the DataFrame by. If the array is empty or contains only an empty string, no partitioning will be performed.
   * @param saveMode The save mode for writing the DataFrame.
   */
  def putDF(filepath: String, DF: DataFrame, partitionedColumns: Array[String], saveMode: SaveMode): Unit = {
    // Same matching as the overload above, but the caller chooses the save mode.
    partitionedColumns match {
      case Array("") =>
        DF.write.option("nullValue", null)
          .mode(saveMode)
          .parquet(filepath)

      // There is no repartition, so the number of files per directory follows the number of input
      // partitions.
      case _ =>
        DF.write
          .partitionBy(partitionedColumns: _*)
          .option("nullValue", null)
          .mode(saveMode)
          .parquet(filepath)
    }
  }
}
