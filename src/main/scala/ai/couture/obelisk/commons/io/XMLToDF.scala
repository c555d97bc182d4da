package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.metrics.Metrics.addMetrics
import org.apache.spark.sql.DataFrame

object XMLToDF {

  private val spark = getSparkSession
  /**
   * Holds the result of the latest getDF call and is overwritten on every call.
   */
  private var df: DataFrame = _

  /**
   * Load XML files into a Dataframe
   *
   * @param filepath         path of XML file
   * @param rootTag          outer tag of XML
   * @param rowTag           tag by which row is separated
   * @param doDropDuplicates does require to drop duplicates
   * @param inferSchema      it gets the schema mentioned in XML
   * @param metrics          it computes the metrics of the dataframe
   * @param taskName         the taskname for which metrics module computes.
   */
  @throws[Exception]
  def getDF(
             filepath: String,
             rootTag: String,
             rowTag: String,
             doDropDuplicates: Boolean = false,
             inferSchema: Boolean = true,
             metrics: Boolean = false,
             taskName: String = ""
           ): DataFrame = {
    // Checks existence first so a missing path fails with the CTR101 message.
    if (HdfsUtils.existPath(filepath)) {
      // Each element named by rowTag becomes one row. This branch leaves inferSchema to the data
      // source's default.
      df = if (inferSchema)
        spark.read.format("xml")
          .option("rootTag", rootTag)
          .option("rowTag", rowTag)
          .load(filepath)
      else
        spark.read.format("xml")
          .option("rootTag", rootTag)
          .option("rowTag", rowTag)
          .option("inferSchema", inferSchema.toString)
          .load(filepath)
      // Duplicates are judged across all columns.
      if (doDropDuplicates) df = df.dropDuplicates()
      if (metrics) addMetrics(df, filepath, taskName)
      df
    } else
      throw new Exception(s"CTR101: $filepath doesn't exist. Loading XML file failed.")
  }
}
