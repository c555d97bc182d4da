/*
 * Reads CSV files into Spark DataFrames from one shared session. The single-path reader checks
 * that the path exists, then applies the header, delimiter, inference, multiline and escape
 * options, adding an explicit schema when one is given. The multi-path reader probes with a plain
 * load and then reads with a header and a comma delimiter.
 */
package ai.couture.obelisk.commons.io

import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

object CSVToDF {

  val spark: SparkSession = SparkConfig.getSparkSession

  @throws[Exception]
  def getDF(filepath: String, doDropDuplicates: Boolean = false,
            containsHeader: Boolean = true, delimiter: Char = ',',
            schema:StructType = null, inferSchema: Boolean = false,multiline:Boolean=false, escapeChar:String=null): DataFrame = {

    if (!HdfsUtils.existPath(filepath))
      throw new Exception(s"CTR101: $filepath doesn't exist. Loading CSV file failed.")

    val df = if(schema==null) spark.read
      .option("header", containsHeader.toString)
      .option("delimiter", delimiter.toString)
      .option("inferSchema", inferSchema.toString)
      .option("multiline",multiline.toString)
      .option("escape", escapeChar)
      .csv(filepath)
    else spark.read
      .schema(schema)
      .option("header", containsHeader.toString)
      .option("delimiter", delimiter.toString)
      .option("inferSchema", inferSchema.toString)
      .option("multiline",multiline.toString)
      .option("escape",escapeChar)
      .csv(filepath)

    if (doDropDuplicates)
      df.dropDuplicates()
    else df
  }

  //This method can be used if files contain header.
  @throws[Exception]
  def getDF(filePaths: Array[String]): DataFrame = {
    // The space-joined paths are used only in the error message.
    val filepaths= filePaths.mkString(" ")

    // The probe load with default options only decides whether to read or throw, and its frame is
    // discarded.
    if (Try(spark.read.csv(filePaths: _*)).isSuccess)
      // Read csv file
      spark.read
        .option("header", "true")
        .option("delimiter", ",")
        .csv(filePaths: _*)
    else {
      // File not exist.
      throw new Exception(s"CTR102: One or more [$filepaths]: doesn't exist. Loading csv files failed.")
    }
  }

}
