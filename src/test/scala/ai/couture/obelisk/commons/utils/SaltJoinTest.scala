/*
 * Checks that both salted joins match each left row with its build row exactly once. Key a has six
 * rows against one build row, and c has no match. The inner join drops c, while the second
 * variant, run as a left join with the key column names passed in, keeps c with a null.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SaltJoinTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def saltedJoinsMatchEachPairOnce(): Unit = {
    val df = Seq(("a", 1), ("a", 2), ("a", 3), ("a", 4), ("a", 5), ("a", 6), ("b", 7), ("c", 8)).toDF("k", "v")
    val build = Seq(("a", "A"), ("b", "B")).toDF("k", "w")
    val expected = Seq(("a", 1, "A"), ("a", 2, "A"), ("a", 3, "A"), ("a", 4, "A"), ("a", 5, "A"), ("a", 6, "A"), ("b", 7, "B"))
    val tmp = TestSpark.tempDir() + "/"
    // With six a rows, any duplicated or lost match under the salt count 3 would break the
    // expected six pairs.
    val joined = SaltJoin.saltedJoin(df, build, df("k") === build("k"), "inner", 3, tmp)
    assertEquals(expected, joined.select(df("k"), col("v"), col("w")).collect().map(r => (r.getString(0), r.getInt(1), r.getString(2))).toSeq.sortBy(_._2))

    // The left join keeps c, adding a row with a null w to the expected rows.
    val joinedV2 = SaltJoin.saltedJoinV2(df, build, df("k") === build("k"), "left", 2, tmp + "v2", "k", "k")
    assertEquals(expected :+ (("c", 8, null)),
      joinedV2.select(df("k"), col("v"), col("w")).collect().map(r => (r.getString(0), r.getInt(1), r.getString(2))).toSeq.sortBy(_._2))
  }
}
