/*
 * Runs the HBase tools against a live server. A table written from a DataFrame is dumped to
 * Parquet, its rows are deleted and the dump is loaded back. An empty table still yields an empty
 * dump next to a full one. ConnectivityTest writes a small Parquet check when HBase answers and
 * logs a failure when the ZooKeeper port is closed.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToHBase, HBaseToDF, HBaseUtils, ParquetToDF}
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.WriterAppender
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The HBase mains, against the standalone HBase that .ci/hbase.sh starts. */
class HbaseDumpTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def dumpThenLoadBack(): Unit = {
    val ns = Constants.HBASE_LOAD_NAMESPACE
    val df = Seq(("p1", "red", "10"), ("p2", "blue", "20")).toDF("PK", "colour", "size")
    DFToHBase.putDF(df, "dump_src", ns)
    val dump = TestSpark.tempDir() + "/dump"
    // Arguments are the dump directory followed by one or more table names.
    HbaseDumpGenerator.main(Array(dump, "dump_src"))
    HBaseUtils.deleteRows(s"$ns:dump_src", df)
    val catalog = HBaseUtils.generateCatalog("PK", Array("colour", "size"), "dump_src", ns)
    // A zero count proves the rows are gone, so whatever is read after loading must come from the
    // dump.
    assertEquals(0L, HBaseToDF.getDF(catalog).count())
    HbaseDumpLoader.main(Array(dump))
    assertEquals(Seq("p1|red|10", "p2|blue|20"),
      HBaseToDF.getDF(catalog).orderBy("PK").collect().map(_.mkString("|")).toSeq)
  }

  @Test def emptyTableGivesAnEmptyDumpAndTheOthersAreDumped(): Unit = {
    val ns = Constants.HBASE_LOAD_NAMESPACE
    HBaseUtils.createTable(s"$ns:dump_empty")
    DFToHBase.putDF(Seq(("p1", "red")).toDF("PK", "colour"), "dump_full", ns)
    val dump = TestSpark.tempDir() + "/dump"
    HbaseDumpGenerator.main(Array(dump, "dump_empty", "dump_full"))
    // Each table is dumped into a subdirectory named after it.
    assertEquals(0L, ParquetToDF.getDF(dump + "/dump_empty").count())
    assertEquals(Seq("p1|red"), ParquetToDF.getDF(dump + "/dump_full").collect().map(_.mkString("|")).toSeq)
  }

  @Test def connectivityTestWritesItsParquet(): Unit = {
    val path = TestSpark.tempDir() + "/check"
    ConnectivityTest.main(Array(path, "etl:hb_rw"))
    // The check file's first column holds the sequence 1 to 5.
    assertEquals(Seq(1, 2, 3, 4, 5), ParquetToDF.getDF(path).head().getSeq[Int](0))
  }

  @Test def connectivityTestReportsHBaseDown(): Unit = {
    // Binding port 0 takes a free port; closing it leaves nothing listening there.
    val closedPort = { val socket = new java.net.ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val log = new java.io.StringWriter
    val root = LoggerContext.getContext(false).getConfiguration.getRootLogger
    // The appender writes log lines into the StringWriter, so the failure message can be searched
    // after the run.
    val capture = WriterAppender.createAppender(null, null, log, "capture", false, true)
    capture.start()
    root.addAppender(capture, null, null)
    System.setProperty("test.zookeeper.port", closedPort.toString)
    // Clearing the property and removing the appender in finally keeps them from leaking into
    // other tests even when main throws.
    try ConnectivityTest.main(Array(TestSpark.tempDir() + "/check", "etl:hb_rw"))
    finally { System.clearProperty("test.zookeeper.port"); root.removeAppender("capture") }
    assertTrue(log.toString.contains("Connection with hbase failed"))
  }
}
