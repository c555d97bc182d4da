package ai.couture.obelisk.commons.io

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode}

object DFToXML {
  /**
   * Writes a DataFrame in XML file format and saves it to the specified file path.
   *
   * @param filepath The path where the XML file will be written.
   * @param df The DataFrame to be written.
   * @param rootTag The root tag of the XML file.
   * @param rowTag The row tag of the XML file.
   * @param saveMode The SaveMode to use when writing the file (default is Overwrite).
   * @param doPartitionByColumnName Whether or not to repartition the data by a column before writing.
   * @param partitionedColumn The name of the column to repartition by.
   */

  def putDF(filepath: String, df: DataFrame, rootTag: String, rowTag: String, saveMode: SaveMode = SaveMode.Overwrite, doPartitionByColumnName: Boolean = false, partitionedColumn: String = "") {

      // This only repartitions in memory; no partitionBy is applied, so the output stays one XML
      // directory rather than one subdirectory per column value.
      if (doPartitionByColumnName) {
           df
            .repartition(col(partitionedColumn))
            .write.format("xml")
            .mode(saveMode)
            .option("rootTag", rootTag)
            .option("rowTag",rowTag)
            .save(filepath)
      }

      else {

          println("Entered DFToXML")

          // rootTag wraps the whole document and rowTag wraps each row, and the "xml" source must
          // be available on the classpath or save fails.
          df
            .write.format("xml")
            .mode(saveMode)
            .option("rootTag", rootTag)
            .option("rowTag",rowTag)
            .save(filepath)

      }
  }

}
