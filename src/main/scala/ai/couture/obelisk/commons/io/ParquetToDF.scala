package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.metrics.Metrics.addMetrics
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType

import scala.util.Try

object ParquetToDF {

  /**
   * Holds the result of the latest getDF call and is overwritten on every call.
   */
  var df: DataFrame = _
  val spark = getSparkSession
  /**
   * Resolved once from the session's Hadoop configuration and used by getDFNested to list
   * directories.
   */
  val fs = org.apache.hadoop.fs.FileSystem.get(spark.sparkContext.hadoopConfiguration)

  /**
   *
   * @param filepath         path of parquet file
   * @param doDropDuplicates does require to drop duplicates
   * @param schema           schema for the file to load. It takes dataframe's schema
   * @param defaultSchema    If no schema is defined but need to put a default schema.
   *                         In case of Array[Struct[]] but in reality no records for Struct,
   *                         so an object of that
   * @param metrics          it computes the metrics of the dataframe
   * @param taskName         the taskname for which metrics module computes.
   */
  @throws[Exception]
  def getDF(filepath: String, doDropDuplicates: Boolean = false, schema: StructType = null,
            defaultSchema: StructType = null, metrics: Boolean = false, taskName: String = "", basePath: String = ""): DataFrame = {
    // TODO: Refactor this mess
    if (Try(spark.read.parquet(filepath)).isSuccess) {
      // Reaching here means the path reads as parquet without a given schema; a supplied non-empty
      // schema then replaces the one read from the files.
      df = if (schema != null && !schema.isEmpty) {
        if (basePath.isEmpty)
          spark.read.schema(schema).parquet(filepath)
        else
          spark.read.option("basePath", basePath).schema(schema).parquet(filepath)
      }
      else {
        if (basePath.isEmpty)
          spark.read.parquet(filepath)
        else
          spark.read.option("basePath", basePath).parquet(filepath)
      }
      // Duplicates are judged across all columns.
      if (doDropDuplicates) df = df.dropDuplicates()
      if (metrics) addMetrics(df, filepath, taskName)
      df
    } else {
      // Fallback for a path that exists but that Spark cannot read with an inferred schema;
      // defaultSchema then supplies the columns.
      if (HdfsUtils.existPath(filepath)) {
        if (Try(spark.read.schema(defaultSchema).parquet(filepath)).isSuccess) {
          df = spark.read.schema(defaultSchema).parquet(filepath)
          if (metrics) addMetrics(df, filepath, taskName)
          df
        } else {
          throw new Exception(s"CTR101: $filepath: doesn't exist. Loading parquet file failed.")

        }
      }
      else {
        throw new Exception(s"CTR101: $filepath: doesn't exist. Loading parquet file failed.")
      }
    }
  }

  /**
   * only loads valid filePaths and creates a dataframe out of it, invalid files are not considered
   * @param filePaths Array of Strings (paths)
   */
  @throws[Exception]
  def getDFValidFiles(filePaths: Array[String]): DataFrame = {
    // Filtered first so that one missing path does not make the multi-path read fail.
    val validFilePaths: Array[String] = filePaths.filter(elem => HdfsUtils.existPath(elem))
    // Returns a DataFrame with no columns rather than throwing when none of the paths exist.
    if (validFilePaths.isEmpty) spark.emptyDataFrame
    else getDF(validFilePaths)
  }

  /**
   * load the DF from more than one path
   *
   * @param filePaths Array of Strings (paths)
   */
  @throws[Exception]
  def getDF(filePaths: Array[String]): DataFrame = {
    val filepaths = filePaths.mkString(" ")
    // The first read only checks that all paths load; the second builds the returned DataFrame. A
    // single missing path fails the whole call.
    if (Try(spark.read.parquet(filePaths: _*)).isSuccess) spark.read.parquet(filePaths: _*)
    else throw new Exception(s"CTR102: One or more [$filepaths]: doesn't exist. Loading parquet files failed.")
  }

  /**
   * for loading the files if present in a nested Hdfs folder structure
   * @param directoryPath:
   * directory path whose sub-directories contains files/data.
   * makes sure to load those files to df as well.
   */
  def getDFNested(directoryPath: String): DataFrame = {
    // Each file becomes its own DataFrame and they are joined by union, which matches columns by
    // position, so every file needs the same column order.
    fs.listStatus(new Path(directoryPath))
      .filterNot(x => x.getPath.getName.startsWith("_SUCCESS"))
      .flatMap { fileStatus =>
        if (fileStatus.isDirectory) List(getDFNested(fileStatus.getPath.toString))
        else List(spark.read.parquet(fileStatus.getPath.toString))
      }
      .reduceOption((df1, df2) => df1.union(df2))
      .getOrElse(throw new IllegalArgumentException(s"No parquet files found in $directoryPath"))
  }
}
