package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToHBase, HBaseToDF, HBaseUtils, ParquetToDF}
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
    HbaseDumpGenerator.main(Array(dump, "dump_src"))
    HBaseUtils.deleteRows(s"$ns:dump_src", df)
    val catalog = HBaseUtils.generateCatalog("PK", Array("colour", "size"), "dump_src", ns)
    assertEquals(0L, HBaseToDF.getDF(catalog).count())
    HbaseDumpLoader.main(Array(dump))
    assertEquals(Seq("p1|red|10", "p2|blue|20"),
      HBaseToDF.getDF(catalog).orderBy("PK").collect().map(_.mkString("|")).toSeq)
  }

  @Test def connectivityTestWritesItsParquet(): Unit = {
    val path = TestSpark.tempDir() + "/check"
    ConnectivityTest.main(Array(path, "etl:hb_rw"))
    assertEquals(Seq(1, 2, 3, 4, 5), ParquetToDF.getDF(path).head().getSeq[Int](0))
  }
}
