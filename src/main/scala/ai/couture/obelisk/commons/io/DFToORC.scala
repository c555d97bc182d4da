package ai.couture.obelisk.commons.io

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * Saves a DataFrame to a specified file path in ORC format.
 */
object DFToORC {

  /**
   * Saves a DataFrame to a specified file path in ORC format with a specified partitioning column.
   * @param filepath The file path where the ORC file will be saved.
   * @param DF The DataFrame to be saved as a ORC file.
   * @param saveMode The save mode for writing the DataFrame. Default is SaveMode.Overwrite.
   * @param partitionedColumn The column to use for partitioning the DataFrame. Default is an empty string,
   *                          indicating no partitioning.
   */
  def putDF(filepath: String, DF: DataFrame,
            saveMode: SaveMode = SaveMode.Overwrite,
            partitionedColumn: String = ""): Unit = {
    // Only the exact empty string turns partitioning off.
    if (partitionedColumn != "") {
      // Repartitioning first puts all rows of one value in one task, so each partition directory
      // gets one file per write.
      DF.repartition(col(partitionedColumn)).write.option("nullValue", null).mode(saveMode).partitionBy(partitionedColumn)
        .orc(filepath)
    }
    else
      DF.write.option("nullValue", null).mode(saveMode).orc(filepath)
  }

  /**
   * Saves a DataFrame to a specified file path in ORC format with multiple partitioning columns.
   * @param filepath The file path where the ORC file will be saved.
   * @param DF The DataFrame to be saved as a ORC file.
   * @param partitionedColumns An array of column names to use for partitioning the DataFrame. Can be empty
   *                           or contain one or more column names.
   */
  def putDF(filepath: String, DF: DataFrame, partitionedColumns: Array[String]): Unit = {
    // Only a one-element array holding "" skips partitioning. An array such as Array("", "x") goes
    // to the second case with "" included.
    partitionedColumns match {
      case Array("") =>
        DF.write
          .option("nullValue", null)
          .mode(SaveMode.Overwrite)
          .orc(filepath)

      // No repartition happens here, so every task may write a file into every partition
      // directory. The mode is always Overwrite.
      case _ =>
        DF.write
          .partitionBy(partitionedColumns: _*)
          .option("nullValue", null)
          .mode(SaveMode.Overwrite)
          .orc(filepath)
    }
  }
}
