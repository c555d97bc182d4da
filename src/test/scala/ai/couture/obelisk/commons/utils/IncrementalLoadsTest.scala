/*
 * Checks incremental loading. DeltaLoad reads only subdirectories not yet in its metadata history.
 * DeltaLoadWithLatestSchema copies recent dated raw folders into date partitions and replaces the
 * output when the schema changes. TrailRunUtil picks hourly files within a time window, and
 * mergeDataFrames folds each dated delta into an accumulator once. extractDeltaData, persistToHDFS
 * and ClusterUtil are checked against the local session.
 */
package ai.couture.obelisk.commons.utils

import java.time.LocalDateTime

import ai.couture.TestSpark
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class IncrementalLoadsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def deltaLoadReadsOnlyNewSubdirectories(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/data/a", Seq((1, "x")).toDF("id", "v"))
    val meta = dir + "/meta"
    val first = new DeltaLoad(dir + "/data", meta)
    assertEquals(Seq(1), first.load().as[(Int, String)].collect().map(_._1).toSeq)
    // saveHistory stores what this load read, so the next DeltaLoad on the same metadata path
    // skips a.
    first.saveHistory()
    val unchanged = new DeltaLoad(dir + "/data", meta)
    val empty = unchanged.load()
    // With nothing new the frame is empty but keeps the id and v columns.
    assertEquals(Seq("id", "v"), empty.columns.toSeq)
    assertEquals(0L, empty.count())
    DFToParquet.putDF(dir + "/data/b", Seq((2, "y")).toDF("id", "v"))
    // After b appears, only b's row is read.
    assertEquals(Seq(2), new DeltaLoad(dir + "/data", meta).load().as[(Int, String)].collect().map(_._1).toSeq)
  }

  @Test def deltaLoadWithLatestSchemaCopiesDaysAndReplacesOnSchemaChange(): Unit = {
    val dir = TestSpark.tempDir()
    def day(n: Int) = DateTimeUtil.getOldDate(n)
    def compact(n: Int) = DateTimeUtil.getOldDate(n, "yyyyMMdd")
    def out = HdfsUtils.getListOfFiles(dir + "/out").map(_.getName).toSet
    DFToParquet.putDF(dir + s"/raw/data_${compact(2)}", Seq((1, "x")).toDF("id", "v"))
    DFToParquet.putDF(dir + s"/raw/data_${compact(1)}", Seq((2, "y")).toDF("id", "v"))
    // A folder 400 days old, which the load below does not copy.
    DFToParquet.putDF(dir + s"/raw/data_${compact(400)}", Seq((0, "old")).toDF("id", "v"))
    // With day(1) as the date, the folders from one and two days ago become date= partitions in
    // yyyy-MM-dd form.
    new DeltaLoadWithLatestSchema(dir + "/raw", dir + "/out", day(1)).deltaLoad()
    assertEquals(Set(s"date=${day(1)}", s"date=${day(2)}"), out)
    DFToParquet.putDF(dir + s"/raw/data_${compact(0)}", Seq((3, "z", 1.0)).toDF("id", "v", "w"))
    new DeltaLoadWithLatestSchema(dir + "/raw", dir + "/out", day(0), inputDateFormat = "yyyyMMdd").deltaLoad()
    // Today's folder adds column w. Afterwards only today's partition exists, so the earlier
    // partitions were replaced, not merged.
    assertEquals(Set(s"date=${day(0)}"), out)
  }

  @Test def trailRunPathsOfAWindow(): Unit = {
    val base = TestSpark.tempDir() + "/"
    Seq("2024010108", "2024010109", "2024010119", "2024010123", "2024010205")
      .foreach(h => HdfsUtils.writePlainText("x", s"$base${h.take(8)}/${h}_f.json"))
    // A far-future folder and a non-date folder, neither holding files, are listed next to the
    // real ones.
    HdfsUtils.createPath(base + "99991231")
    HdfsUtils.createPath(base + "notes")
    def names(paths: List[String]) = paths.map(_.split("/").last).toSet
    val at = LocalDateTime.of(2024, 1, 1, 10, 0)
    // From hour 08 up to 10:00 only hour 09 is picked, so the start hour itself is excluded.
    assertEquals(Set("2024010109_f.json"), names(TrailRunUtil.getDeltaPaths("2024010108", base, at)))
    assertEquals(Set("2024010119_f.json"), names(TrailRunUtil.getDeltaPaths("2024010118", base, at.withHour(20))))
    assertEquals(Set("2024010123_f.json", "2024010205_f.json"),
      names(TrailRunUtil.getDeltaPaths("2024010122", base, LocalDateTime.of(2024, 1, 2, 6, 0))))
    // No file lies between hour 15 and 16:00, so the result is empty.
    assertEquals(Set(), names(TrailRunUtil.getDeltaPaths("2024010115", base, at.withHour(16))))
    assertEquals(Set("2024010108_f.json", "2024010109_f.json", "2024010119_f.json", "2024010123_f.json", "2024010205_f.json"),
      names(TrailRunUtil.getAllPaths(base)))
  }

  @Test def mergeDataFramesAddsDeltaOncePerDate(): Unit = {
    // The metadata path is fixed, so it is deleted first to stop earlier runs marking these dates
    // as merged.
    val metadata = "/data/searchengine/metadata/DeltaMetaData"
    HdfsUtils.delete(metadata)
    val dir = TestSpark.tempDir()
    val acc = dir + "/acc"
    def delta(date: String) = s"$dir/$date/delta/data"
    DFToParquet.putDF(delta("2024-01-01"), Seq(("k", 1, Seq("a"))).toDF("id", "n", "tags"))
    DFToParquet.putDF(delta("2024-01-02"), Seq(("k", 2, Seq("b")), ("j", 5, Seq("c"))).toDF("id", "n", "tags"))
    DFToParquet.putDF(delta("2024-01-03"), Seq(("k", 4, Seq("d"))).toDF("id", "n", "tags"))
    DataFrameUtil.mergeDataFrames(acc, delta("2024-01-01"), Seq("id"), Seq("n", "tags"))
    // Each date is merged twice; the repeat must not add its delta again.
    DataFrameUtil.mergeDataFrames(acc, delta("2024-01-01"), Seq("id"), Seq("n", "tags"))
    DataFrameUtil.mergeDataFrames(acc, delta("2024-01-02"), Seq("id"), Seq("n", "tags"))
    DataFrameUtil.mergeDataFrames(acc, delta("2024-01-02"), Seq("id"), Seq("n", "tags"))
    DataFrameUtil.mergeDataFrames(acc, delta("2024-01-03"), Seq("id"), Seq("n", "tags"))
    val merged = ParquetToDF.getDF(acc).as[(String, Int, Seq[String])].collect().map(r => (r._1, r._2, r._3.sorted)).toSet
    // k sums to 1+2+4 = 7 with tags a, b, d, counting each date once; j comes only from 2 January.
    assertEquals(Set(("k", 7, Seq("a", "b", "d")), ("j", 5, Seq("c"))), merged)
    assertTrue(DataFrameUtil.isMergeAlreadyDone("2024-01-03", metadata))
    // Merging a delta path that was never written throws.
    assertThrows(classOf[Exception], () => DataFrameUtil.mergeDataFrames(acc, delta("2024-01-09"), Seq("id"), Seq("n")))
  }

  @Test def extractDeltaDataAndPersist(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/live", Seq((1, "a"), (2, "b")).toDF("id", "v"))
    // With no full snapshot yet, every live row counts as delta.
    assertEquals(2L, DataFrameUtil.extractDeltaData(dir + "/full", dir + "/live", Seq("id")).count())
    DFToParquet.putDF(dir + "/full", Seq((1, "a")).toDF("id", "v"))
    // Once full holds id 1, only id 2 remains.
    assertEquals(Seq((2, "b")), DataFrameUtil.extractDeltaData(dir + "/full", dir + "/live", Seq("id")).as[(Int, String)].collect().toSeq)
    // When neither path exists it raises IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => DataFrameUtil.extractDeltaData(dir + "/x", dir + "/y", Seq("id")))
    // Writes the frame under dir + "kept" and returns it with the same rows.
    val persisted = DataFrameUtil.persistToHDFS("kept", dir + "/")(Seq((3, "c")).toDF("id", "v"))
    assertEquals(Seq((3, "c")), persisted.as[(Int, String)].collect().toSeq)
    assertTrue(HdfsUtils.existPath(dir + "/kept"))
  }

  @Test def clusterUtilReadsTheRunningSession(): Unit = {
    // The local test session reports zero active executors, one listed host entry and one core per
    // executor.
    assertEquals(0, ClusterUtil.getNumOfActiveExecutors())
    assertEquals(1, ClusterUtil.getCoresPerExecutor())
    assertEquals(1, ClusterUtil.getListOfActiveExecutorsWithHostAndPort().size)
    ClusterUtil.setShufflePartitions(3)
    assertEquals(3, ClusterUtil.getShufflePartitions())
    // Sets 2 again so later tests on the shared session don't run with 3.
    ClusterUtil.setShufflePartitions(2)
    assertTrue(ClusterUtil.getDriverPort().toInt > 0)
    assertFalse(ClusterUtil.getDriverHostIP().isEmpty)
    assertEquals("127.0.0.1", ClusterUtil.getHostToIP("127.0.0.1"))
    // Asking for the maximum number of executors throws in this session.
    assertThrows(classOf[Exception], () => ClusterUtil.getMaxNumberOfExecutors())
  }
}
