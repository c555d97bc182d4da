/*
 * Checks the HdfsUtils file operations on a temp folder, the UDFs helpers for times and arrays,
 * and savePairsUserObject.saveDevices.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import org.apache.spark.ml.linalg.Vectors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HdfsUtilsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def fileOperations(): Unit = {
    val dir = TestSpark.tempDir()
    HdfsUtils.writePlainText("hello", dir + "/a/t.txt")
    // With overWrite off, writing onto an existing file fails.
    assertThrows(classOf[Exception], () => HdfsUtils.writePlainText("x", dir + "/a/t.txt", overWrite = false))
    assertTrue(HdfsUtils.isFile(dir + "/a/t.txt") && HdfsUtils.isDirectory(dir + "/a"))
    assertTrue(HdfsUtils.getModificationTime(dir + "/a/t.txt") > 0)
    HdfsUtils.copy(dir + "/a", dir + "/b")
    HdfsUtils.writePlainText("old", dir + "/c/old.txt")
    // Copying into the existing folder c with deleteSource moves a there, after which old.txt is
    // gone and only t.txt remains.
    HdfsUtils.copy(dir + "/a", dir + "/c", deleteSource = true)
    assertFalse(HdfsUtils.existPath(dir + "/a"))
    assertEquals(Seq("t.txt"), HdfsUtils.getListOfFiles(dir + "/c").map(_.getName).toSeq)
    HdfsUtils.rename(dir + "/b/t.txt", dir + "/b/u.txt")
    assertEquals(Seq("hello"), TextToDF.getDF(dir + "/b/u.txt").as[String].collect().toSeq)
    HdfsUtils.writeObject(Map("runs" -> 2), dir + "/obj")
    assertEquals(Map("runs" -> 2), HdfsUtils.getObject(dir + "/obj"))
    // A missing object path gives CTR101.
    assertTrue(assertThrows(classOf[Exception], () => HdfsUtils.getObject(dir + "/none")).getMessage.startsWith("CTR101"))
    HdfsUtils.delete(dir + "/b")
    // Deleting an absent path is accepted.
    HdfsUtils.delete(dir + "/b")
    assertFalse(HdfsUtils.existPath(dir + "/b"))
    // createPath on the existing c leaves it as an empty folder.
    HdfsUtils.createPath(dir + "/c")
    assertTrue(HdfsUtils.isDirectory(dir + "/c") && HdfsUtils.getListOfFiles(dir + "/c").isEmpty)
  }

  @Test def udfsConvertTimesAndArrays(): Unit = {
    val df = Seq(("0", Seq(1.0, 2.0)), (null, Seq(3.0))).toDF("ts", "arr")
    val row = df.select(UDFs.MillisToDateTimeFormat()($"ts"), UDFs.TimestampToDate("yyyy")($"ts"), UDFs.convertToDense()($"arr")).collect()
    // Epoch millis 0 is formatted at offset +05:30, giving 05:30 local time at the epoch.
    assertEquals("1970-01-01T05:30:00+05:30", row(0).getString(0))
    // The year depends on the session time zone, so both values pass.
    assertTrue(Set("1969", "1970").contains(row(0).getString(1)))
    assertEquals(Vectors.dense(1.0, 2.0), row(0).get(2))
    // A null timestamp gives null from both time UDFs.
    assertTrue(row(1).isNullAt(0) && row(1).isNullAt(1))
  }

  @Test def saveDevicesKeepsLatestTimestampOfEachPair(): Unit = {
    val path = TestSpark.tempDir() + "/devices"
    val df = Seq(("u1", "d1", 5L), ("u1", "d1", 9L), ("u1", "d2", 1L), (null, "d1", 7L), ("u2", null, 3L))
      .toDF("userid", "device", "timestamp")
    savePairsUserObject.saveDevices(path, "device", df)
    // Each user–device pair keeps its latest timestamp (u1,d1: 9 over 5), and rows with a null
    // user or device are dropped.
    assertEquals(Set(("u1", "d1", 9L), ("u1", "d2", 1L)), ParquetToDF.getDF(path).as[(String, String, Long)].collect().toSet)
  }
}
