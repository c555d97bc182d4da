/*
 * Appends one row of row-count metrics for a DataFrame to CSV, under Constants.METRICS_FILE_PATH
 * in a folder named by the app's stored run date. It needs DagsRunsInfo to have recorded the
 * current app first, because the run number and date are looked up in that map.
 */
package ai.couture.obelisk.commons.metrics

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToCSV, HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.{DataFrame, SaveMode}

object Metrics {
  def addMetrics(df: DataFrame, filepath: String = "" , taskName: String, tableName: String = "" ): Unit = {
    val spark = SparkConfig.getSparkSession

    val date: String = DateTimeUtil.getCurrentDate(outputDateFormat="yyyy-MM-dd:HH:mm:ss")

    // get app-name
    val appName: String = spark.conf.get("spark.app.name").split("-")(0)

    // get run-number and date
    val runNum_Date = HdfsUtils.getObject(Constants.DAG_RUNS_INFO_PATH).asInstanceOf[scala.collection.mutable.Map[String, (Long, String)]](appName)

    import spark.implicits._
    // df.count() runs a Spark job over the whole df.
    val tempDF = Seq((taskName, filepath, appName, df.count().toString, date, runNum_Date._1, tableName)).toDF(Constants.METRICS_COLUMNS_LIST: _*)

    DFToCSV.putDF(Constants.METRICS_FILE_PATH + s"/${runNum_Date._2}", tempDF, SaveMode.Append)
  }
}
