/*
 * Loads Avro files into Spark DataFrames through one shared session. The main reader first probes
 * the path with a plain load. If the probe succeeds, it reads again, adding the given schema and
 * base path when they are set. If it fails, the reader either throws or builds an empty frame from
 * the fallback schema. The result is stored in the object's mutable df field before it is
 * returned.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.metrics.Metrics
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

object AvroToDF {

  val spark: SparkSession = SparkConfig.getSparkSession
  var df:DataFrame = _

  @throws[Exception]
  def getDF(filepath: String, doDropDuplicates: Boolean = false,
            schema: StructType = null, defaultSchema:StructType=null,
            metrics: Boolean = false,taskName:String="", basePath: String = ""): DataFrame = {

    // The probe's frame is discarded and only decides which branch runs, so a path Spark cannot
    // read falls through to the existence check.
    if (Try(spark.read.format("avro").load(filepath)).isSuccess) {

      //load avro with the provided schema
      df = if(schema !=null && !schema.isEmpty)
        if(basePath.isEmpty)
          spark.read.schema(schema).format("avro").load(filepath)
        else
          spark.read.option("basePath",basePath).schema(schema).format("avro").load(filepath)
      else if(basePath.isEmpty)
        spark.read.format("avro").load(filepath)
      else
        spark.read.option("basePath",basePath).format("avro").load(filepath)

      if (doDropDuplicates) df = df.dropDuplicates()

    }
    else if(!HdfsUtils.existPath(filepath))
      throw new Exception(s"CTR102: One or more $filepath: doesn't exist. Loading Avro files failed.")
    else
      df = spark.read.schema(defaultSchema).format("avro").load(filepath) //create an empty data frame

    if (metrics)
      Metrics.addMetrics(df, filepath, taskName)

    df
  }

  def getDF(filePaths: Array[String]): DataFrame = {
    // Read avro files
    spark.read.format("avro").load(filePaths: _*)
  }

}
