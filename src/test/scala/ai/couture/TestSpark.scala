package ai.couture

import java.nio.file.Files

import org.apache.spark.sql.SparkSession

/** The one local SparkSession that all tests share; the library's own getOrCreate calls return it. */
object TestSpark {
  lazy val spark: SparkSession = SparkSession.builder
    .master("local[2]")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
    .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
    .getOrCreate()

  def tempDir(): String = Files.createTempDirectory("obelisk-test").toString
}
