package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

object DFToText {

  /**
   * Writes a single-column DataFrame to a text file, with optional partitioning.
   *
   * The Text data souce supports the write of DataFrame with a single column. The DataFrame column must be of string type
   * otherwise .write.text() will throw an error at runtime.
   *
   * @param filepath The output file path where the text file will be written.
   * @param DF The input DataFrame to be written to the text file.
   * @param saveMode The SaveMode to use when writing the text file (default is Overwrite).
   * @param doPartitionByColumnName Whether to partition the data by a specific column (default is false).
   * @param partitionedColumn The name of the column to use for partitioning (default is empty string).
   * @throws IllegalArgumentException if the input DataFrame has more than one column besides the partition column.
   */

  def putDF(filepath: String, DF: DataFrame, saveMode: SaveMode = SaveMode.Overwrite, doPartitionByColumnName: Boolean = false, partitionedColumn: String = "") = {

      // The check runs before any write, so a DataFrame with more than one column besides the
      // partition column fails with IllegalArgumentException and nothing is written to filepath.
      require((if (doPartitionByColumnName) DF.columns.filter(_ != partitionedColumn) else DF.columns).length == 1,
        "Text data source supports only a single column")

      // Repartition and partition the output by the given column.
      if (doPartitionByColumnName) {
           // Repartitioning by the same column that partitionBy uses puts all rows for one value
           // into one task, so each value directory gets one file instead of one per task.
           DF
            .repartition(col(partitionedColumn))
            .write
            .mode(saveMode)
            .partitionBy(partitionedColumn)
            .text(filepath)
      }

      // Otherwise, write the text without partitioning.
      else {

          DF
            .write
            .mode(saveMode)
            .text(filepath)
      }
  }

}
