package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.HdfsUtils.existPath
import io.delta.tables._
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.{Failure, Success, Try}

object DeltaToDF {

  /**
   * The session is taken once, when the object is first used, and shared by every call.
   */
  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * Reads data from a Delta Lake table at a specified path and optionally filters based on a specified partition column and value.
   *
   * @param filepath The path to the Delta Lake table.
   * @param partitionFilter An optional tuple specifying a partition column and value to filter on.
   * @return A DataFrame containing the data from the Delta Lake table.
   * @throws Exception if the specified path does not exist or if there is an error reading from the table.
   */
  @throws(classOf[Exception])
  def getDF(filepath: String, partitionFilter: Option[(String, String)] = None): DataFrame = {

    // The path is checked first, so a missing location reports "Path does not exist" instead of a
    // Delta error.
    if (existPath(filepath)) {

      Try {

        val deltaTable = DeltaTable.forPath(filepath)

          deltaTable.toDF

      } match {
        case Success(df) =>
            partitionFilter match {
              // The filter is applied after the Try, so an unknown column name surfaces unwrapped
              // rather than as "Failed to read Delta table".
              case Some((column, value)) => df.filter(col(column) === value)
              case None => df
            }
        case Failure(e) => throw new Exception(s"Failed to read Delta table from $filepath", e)
      }

    } else {
      throw new Exception(s"Path does not exist: $filepath")
    }
  }

  /**
   * Reads data from a Delta Lake table at a specified path as of a specific version.
   *
   * @param filepath The path to the Delta Lake table.
   * @param version The version of the Delta Lake table to retrieve.
   * @return A DataFrame containing the data from the Delta Lake table at the specified version.
   * @throws Exception if the specified path does not exist or if there is an error reading from the table at the specified version.
   */
  @throws(classOf[Exception])
  def getDF(filepath: String, version: Long): DataFrame = {
    if (existPath(filepath)) {
      Try {
        // A version missing from the table history fails inside load, so the error is wrapped with
        // the path and version.
        spark.read.format("delta")
          .option("versionAsOf", version)
          .load(filepath)
      } match {
        case Success(df) => df
        case Failure(e) => throw new Exception(s"Failed to read Delta table from $filepath at version $version", e)
      }
    }
    else {
      throw new Exception(s"Path does not exist: $filepath")
    }
  }
}
