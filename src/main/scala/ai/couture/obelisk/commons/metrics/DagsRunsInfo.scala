/*
 * Tracks how many times each DAG has run, and the date of its latest run, in a mutable map
 * serialized to HDFS at Constants.DAG_RUNS_INFO_PATH. Starting the App calls countRunNumber once;
 * it reads the map, adds or bumps the entry for the current app, and writes the map back.
 */
package ai.couture.obelisk.commons.metrics

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{HdfsUtils, SparkConfig}
import ai.couture.obelisk.commons.utils.DateTimeUtil

object DagsRunsInfo extends App {
  countRunNumber()

  def countRunNumber(): Unit = {
    val spark = SparkConfig.getSparkSession
    val date: String = DateTimeUtil.getCurrentDate()

    // get dag-name
    val dagName: String = spark.conf.get("spark.app.name").split("-")(0)

    // get history of runs
    var dagsRunHistory = (if (!HdfsUtils.existPath(Constants.DAG_RUNS_INFO_PATH)) null else HdfsUtils.getObject(Constants.DAG_RUNS_INFO_PATH)).asInstanceOf[scala.collection.mutable.Map[String, (Long, String)]]

    // update history
    if (dagsRunHistory == null) {
      val firstRun = scala.collection.mutable.Map[String, (Long, String)](dagName -> (1L, date))
      HdfsUtils.writeObject(firstRun, Constants.DAG_RUNS_INFO_PATH)
    }

    else {
      if (!dagsRunHistory.isDefinedAt(dagName)) {
        // ++ returns a new map rather than changing the old one, so the result is reassigned
        // before the write.
        dagsRunHistory = dagsRunHistory ++ scala.collection.mutable.Map(dagName -> (1L, date))
      }

      else {
        val previousRun = dagsRunHistory(dagName)
        // A stored (3, earlier date) becomes (4, today), so the count rises by one per run.
        val updatedDagRun = previousRun.copy(_1 = previousRun._1 + 1, _2 = date)
        dagsRunHistory.update(dagName, updatedDagRun)
      }

      // write run
      HdfsUtils.writeObject(dagsRunHistory, Constants.DAG_RUNS_INFO_PATH)
    }
  }
}
