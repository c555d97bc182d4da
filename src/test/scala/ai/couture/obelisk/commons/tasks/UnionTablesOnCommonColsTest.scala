/*
 * Runs the UnionTablesOnCommonCols task end to end through its JSON argument form, with parquet
 * input and output in one temp directory. The helper builds the arguments for a column mode,
 * executes the task and reads back id and n. The test writes the three named inputs first, because
 * the task reads them from that directory.
 */
package ai.couture.obelisk.commons.tasks

import ai.couture.TestSpark
import ai.couture.obelisk.commons.ObeliskException
import ai.couture.obelisk.commons.io.{ArgumentParserUtils, DFToParquet, ParquetToDF}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UnionTablesOnCommonColsTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * The mode goes into both cols_handle_type and the output name, so each run writes its own
   * folder.
   */
  private def run(dir: String, mode: String): Set[(String, Int)] = {
    val args = new ArgumentParserUtils().getArgs(
      s"""{"method_id": "UnionTablesOnCommonCols", "method_args_dict": {"all_dfs": "a,b", "primary_cols": "id", "cols_handle_type": "$mode"},
         |"input_base_dir_path": "$dir", "output_base_dir_path": "$dir", "input_filenames_dict": {"reference": "ref"},
         |"output_filenames_dict": {"union_df": "out_$mode"}}""".stripMargin)
    UnionTablesOnCommonCols.execute(args)
    val out = ParquetToDF.getDF(s"$dir/out_$mode")
    out.select("id", "n").as[(String, Int)].collect().toSet
  }

  @Test def unionsOnCommonOrReferenceColumns(): Unit = {
    val dir = TestSpark.tempDir()
    DFToParquet.putDF(dir + "/a", Seq(("x", 1, "p"), (null, 3, "s")).toDF("id", "n", "only_a"))
    DFToParquet.putDF(dir + "/b", Seq(("x", 9, "q"), ("y", 2, "r")).toDF("id", "n", "only_b"))
    DFToParquet.putDF(dir + "/ref", Seq(("z", 0, true)).toDF("id", "n", "flag"))
    // The x key appears in both a and b, but only a's row (n = 1) survives, and the null-id row is
    // kept. The count of 3 confirms no duplicate.
    assertEquals(Set(("x", 1), ("y", 2), (null, 3)), run(dir, "intersect"))
    assertEquals(3L, ParquetToDF.getDF(dir + "/out_intersect").count())
    assertEquals(Seq("id", "n"), ParquetToDF.getDF(dir + "/out_intersect").columns.toSeq)
    // In reference mode the columns follow the ref table, so flag appears although neither a nor b
    // has it, while only_a and only_b are dropped.
    assertEquals(Set(("x", 1), ("y", 2), (null, 3)), run(dir, "reference"))
    assertEquals(Seq("id", "n", "flag"), ParquetToDF.getDF(dir + "/out_reference").columns.toSeq)
    // Any other mode makes the task throw ObeliskException.
    assertThrows(classOf[ObeliskException], () => run(dir, "other"))
  }
}
