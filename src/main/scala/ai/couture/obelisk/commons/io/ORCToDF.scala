package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType

object ORCToDF {

  val spark = getSparkSession

  /**
   * loads the ORC dataframe
   *
   * @param filepath    ORC file path
   * @param inferSchema it gets the column names and adds that information to schema
   * @param doDropDuplicates does require to drop duplicates
   * @param schema      schema for the file to load
   */
  @throws[Exception]
  def getDF(filepath: String, inferSchema: Boolean = false, doDropDuplicates: Boolean = false, schema: StructType = null): DataFrame = {
    // Checks existence first so a missing path fails with the CTR101 message instead of a Spark
    // read error.
    if (HdfsUtils.existPath(filepath)) {
      val reader = if (schema == null) spark.read else spark.read.schema(schema)
      val df = if (inferSchema) reader.option("inferSchema", "true").orc(filepath) else reader.orc(filepath)
      if (doDropDuplicates) df.dropDuplicates() else df
    } else throw new Exception(s"CTR101: $filepath doesn't exist. Loading ORC file failed.")
  }

  /**
   * load the DF from more than one orc paths
   *
   * @param filePaths Array of Strings (paths)
   * @param inferSchema it gets the column names and adds that information to schema
   */
  @throws[Exception]
  def getDF(filePaths: Array[String], inferSchema: Boolean): DataFrame = {
    // Missing paths are dropped without notice; the call throws only when every path is missing.
    val filesToRead = filePaths.filter(path => HdfsUtils.existPath(path))
    if (filesToRead.nonEmpty) {
      // The flag reaches the reader as the string "true" or "false".
      spark.read.option("inferSchema", inferSchema.toString).orc(filesToRead: _*)
    } else throw new Exception("None of the files in filePaths parameter are valid file paths(they dont exist). " +
      s"Filepaths: ${filePaths.mkString(", ")}")
  }
}
