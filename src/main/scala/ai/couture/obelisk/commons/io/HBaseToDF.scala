package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.commons.metrics.Metrics.addMetrics
import ai.couture.obelisk.commons.sql.DeltaUpdateFunctions.mergeTables
import ai.couture.obelisk.commons.utils.HBaseTable
import ai.couture.obelisk.commons.utils.TableLoadStyle.{APPEND, UPDATE}
import org.apache.spark.sql.execution.datasources.hbase.{HBaseRelation, HBaseTableCatalog}
import org.apache.spark.sql.{DataFrame, SaveMode}

import scala.util.Try

/**
 * Functions to get DataFrames from HBase database and store them as parquet
 */
object HBaseToDF {
  /**
   * Retrieves a DataFrame from HBase database
   *
   * @param catalog   : HBase table schema in json format
   * @param taskName  : name of the given task
   * @param metrics   : to add metrics about the data while loading
   * @return DataFrame
   * @throws Exception if HBase file doesn't exist
   */
  @throws[Exception]
  def getDF(catalog: String, taskName: String = "", metrics: Boolean = false): DataFrame = {
    // Check if the table can be loaded
    if (!Try(SparkConfig.getSparkSession.read.options(
      Map(HBaseTableCatalog.tableCatalog -> catalog)).format("org.apache.spark.sql.execution.datasources.hbase")
      .load())
      .isSuccess)
      // The probe load only checks that the catalog resolves; the DataFrame below is built again
      // from scratch.
      throw new Exception(s"CTR101: $catalog: doesn't exist. Loading HBase file failed.")
    val df = SparkConfig.getSparkSession.read.options(
      Map(HBaseTableCatalog.tableCatalog -> catalog)).format("org.apache.spark.sql.execution.datasources.hbase")
      .load()
    // Parses the table name out of the catalog JSON, so it relies on "namespace" coming before
    // "name" as generateCatalog writes them. For {"table":{"namespace":"etl", "name":"t"}, ...}
    // the split on , : } gives piece 4 as "t" in quotes, and splitting that on the quote gives t.
    val tableName: String = catalog.split("[,:}]")(4).split('"')(1)
    if (metrics)
      addMetrics(df, taskName = taskName, tableName = tableName)
    df
  }

  /**
   * Merges new data extracted from HBase database to already existing data in parquet file
   *
   * @param hBaseTable            : table from HBase to merge
   * @param startTime             : start timestamp of cells to be read
   * @param endTime               : end timestamp of cells to be read
   * @param historyPath           : path that contains already extracted data
   * @param loadIfSchemaMismatches: Boolean to load the data from HBase if there is a schema mismatch
   * @param initialTransformation : to specify any transformation before merging
   * @return Boolean: true if merge is successful, false otherwise
   */
  def saveDelta(hBaseTable: HBaseTable,
                startTime: String,
                endTime: String,
                historyPath: String,
                loadIfSchemaMismatches: Boolean = true,
                initialTransformation: DataFrame => DataFrame = data => data): Boolean = {

    // Adding the minimum number of partitions (default: 200)
    val partitionConfig = SparkConfig.getSparkSession.conf.get(Constants.NUMBER_OF_PARTITIONS_MIN,
      SparkConfig.getSparkSession.conf.get(Constants.NUMBER_OF_PARTITIONS, "200"))
    // Written back into the shared session conf, so the value stays in force for every later job
    // in this session. It falls back to the current NUMBER_OF_PARTITIONS, then to "200".
    SparkConfig.getSparkSession.conf.set(Constants.NUMBER_OF_PARTITIONS, partitionConfig)

    // Load delta data
    val dfDelta = SparkConfig.getSparkSession
      .read.options(Map(HBaseTableCatalog.tableCatalog -> hBaseTable.getTableCatalog, HBaseRelation
      .MIN_STAMP -> startTime, HBaseRelation.MAX_STAMP -> endTime))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .load().transform(initialTransformation)

    // Check if historyPath exists
    val isFirstLoad: Boolean = !HdfsUtils.existPath(historyPath)

    // With no history yet, the delta window alone becomes the history.
    if (isFirstLoad) {
      // Save DataFrame as Parquet
      putDF(historyPath, dfDelta)
      true
    }
    else {
      // Load already extracted data
      val dfRaw = ParquetToDF.getDF(historyPath)
      // Check if the schema matches, by names and types only: the history read back from parquet is all nullable
      val namesAndTypes = (df: DataFrame) => df.schema.map(field => (field.name, field.dataType)).sortBy(_._1)
      val isSchemaMatched = namesAndTypes(dfRaw) == namesAndTypes(dfDelta)

      // If schema doesn't match and loadIfSchemaMismatches is not true, return false
      if (!isSchemaMatched && !loadIfSchemaMismatches)
        // Nothing is written; the existing history is left untouched.
        false
      // Load the full data if schema doesn't match and loadIfSchemaMismatches is true
      else if (!isSchemaMatched && loadIfSchemaMismatches) {
        // Load full data from HBase, transformed as the delta is
        putDF(historyPath, getDF(hBaseTable.getTableCatalog).transform(initialTransformation))
        true
      }
      // Append the delta data
      else if (hBaseTable.getTableLoadStyle == APPEND) {
        // Append dfDelta to the existing data
        putDF(historyPath, dfDelta.repartition(1), SaveMode.Append)
        true
      }
      // Update the changed data
      else if (hBaseTable.getTableLoadStyle == UPDATE) {
        // Merge dfRaw and dfDelta
        putDF(historyPath.concat("_tmp"),
          mergeTables(dfRaw, dfDelta, hBaseTable.getPrimaryKey))
        // Delete before rename, since renaming onto an existing directory would nest _tmp inside
        // it. Between these two steps the data exists only under _tmp.
        HdfsUtils.delete(historyPath)
        HdfsUtils.rename(historyPath.concat("_tmp"), historyPath)
        true
      }
      else false
    }
  }
}
