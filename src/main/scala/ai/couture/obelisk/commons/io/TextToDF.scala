package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import org.apache.spark.sql.DataFrame

object TextToDF {

  val spark = getSparkSession

  /**
   *
   * @param filepath path of text file
   * @param doDropDuplicates does require to drop duplicates
   */
  @throws[Exception]
  def getDF(filepath: String, doDropDuplicates: Boolean = false): DataFrame = {
    if (HdfsUtils.existPath(filepath)) {
      // Each line becomes one row in a single string column named value.
      val df = spark.read.text(filepath)
      // Removes repeated lines wherever they appear, not only adjacent ones.
      if (doDropDuplicates) df.dropDuplicates()
      else df
    } else {
      throw new Exception(s"CTR101: $filepath doesn't exist. Loading Text file failed.")
    }
  }
}
