/*
 * Exercises the run-metrics flow end to end on the file system. DagsRunsInfo.main keeps a
 * serialized mutable map from DAG name to (run count, string). ParquetToDF.getDF with metrics on
 * records a read under a task name. GenerateHDFSMetricsFile.main then gathers the records into a
 * single CSV in the to-be-sent folder.
 */
package ai.couture.obelisk.commons.metrics

import java.time.LocalDateTime

import ai.couture.TestSpark
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{CSVToDF, DFToParquet, HdfsUtils, ParquetToDF}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class RunMetricsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def runsAreCountedAndReadersAddMetricsThatAreSentAsOneFile(): Unit = {
    // Deleting all three paths first makes the run count start from zero, whatever earlier tests
    // left behind.
    Seq(Constants.DAG_RUNS_INFO_PATH, Constants.METRICS_FILE_PATH, Constants.METRICS_FILE_TO_BE_SENT_PATH).foreach(HdfsUtils.delete)
    // The DAG key is the part of spark.app.name before the first hyphen.
    val dag = spark.conf.get("spark.app.name").split("-")(0)
    DagsRunsInfo.main(Array())
    // This is a def, not a val, so each call rereads the map that the latest run wrote.
    def runs = HdfsUtils.getObject(Constants.DAG_RUNS_INFO_PATH).asInstanceOf[mutable.Map[String, (Long, String)]]
    assertEquals(1L, runs(dag)._1)
    DagsRunsInfo.main(Array())
    assertEquals(2L, runs(dag)._1)
    // The map is overwritten with only an unrelated entry. The next run should keep "other" at 4
    // and restart this DAG at 1.
    HdfsUtils.writeObject(mutable.Map("other" -> (4L, "2024-01-01")), Constants.DAG_RUNS_INFO_PATH)
    DagsRunsInfo.main(Array())
    assertEquals(Set("other" -> 4L, dag -> 1L), runs.mapValues(_._1).toSet)

    val path = TestSpark.tempDir() + "/t"
    DFToParquet.putDF(path, Seq(1, 2, 3).toDF("n"))
    // The hour is read before and after the load, so the assertion still passes if the clock
    // crosses an hour.
    val before = LocalDateTime.now().getHour
    ParquetToDF.getDF(path, metrics = true, taskName = "load")
    val hour = LocalDateTime.now().getHour
    GenerateHDFSMetricsFile.main(Array())
    val sent = HdfsUtils.getListOfFiles(Constants.METRICS_FILE_TO_BE_SENT_PATH).map(_.getName).filter(_.endsWith(".csv"))
    assertEquals(1, sent.length)
    val row = CSVToDF.getDF(Constants.METRICS_FILE_TO_BE_SENT_PATH).head()
    // The CSV columns hold the task name, path, DAG, row count 3, a time whose second
    // colon-separated field is the hour, and "1" in column 5.
    assertEquals(Seq("load", path, dag, "3"), (0 to 3).map(row.getString))
    assertEquals("1", row.getString(5))
    assertTrue(Set(before, hour).contains(row.getString(4).split(":")(1).toInt))
  }
}
