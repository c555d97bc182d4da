package ai.couture.obelisk.commons.io

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SaveMode}

/**
 * Saves a DataFrame to a specified file path in json data format.
 */
object DFToJSON {

  /**
   * Saves a DataFrame to a specified file path in json data format.
   * @param filepath The file path where the json file will be saved.
   * @param DF The DataFrame to be saved as a json file.
   * @param saveMode The save mode for writing the DataFrame. Default is SaveMode.Overwrite.
   * @param doPartitionByColumnName Whether to partition the DataFrame by a column. Default is false.
   * @param partitionedColumn The name of the column to partition the DataFrame by. Only applicable if doPartitionByColumnName is true.
   */
  def putDF (filepath: String, DF: DataFrame, saveMode: SaveMode = SaveMode.Overwrite, doPartitionByColumnName: Boolean = false, partitionedColumn: String = ""): Unit = {
    // partitionedColumn is read only when the flag is true. With the flag false, a given column
    // name is ignored.
    if(doPartitionByColumnName)
      // The partition column becomes directory names and is left out of the JSON records
      // themselves.
      DF.repartition(col(partitionedColumn)).write.mode(saveMode).partitionBy(partitionedColumn).json(filepath)
    else
      DF.write.mode(saveMode).json(filepath);
  }
}
