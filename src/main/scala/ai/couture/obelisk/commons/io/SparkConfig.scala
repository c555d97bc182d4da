/*
 * Holds one lazily built SparkSession with case-sensitive column resolution, created on first
 * access and then reused by the getters, the checkpoint setter and the loaders that import it.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.Constants._
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession

object SparkConfig {

  private lazy val spark: SparkSession = SparkSession.builder
    .config(SPARK_CASE_SENSITIVE, "true")
    .getOrCreate

  def getSparkSession: SparkSession = this.spark

  def getSparkContext: SparkContext = spark.sparkContext

  def setCheckpointDir(): Unit = {
    val sc = spark.sparkContext
    sc.setCheckpointDir(SPARK_CONFIG.CHECKPOINTS_DIRECTORY)
  }

  def useImplicitConversions(): Unit = {
  }

}
