/*
 * Checks the Array1D and Array2D column functions on one-row DataFrames from the shared test Spark
 * session, reading each result back by its position in the select. Order is asserted where the
 * expected output is a Seq, and only membership where it is turned into a Set.
 */
package ai.couture.obelisk.commons.utils.arrayutil

import ai.couture.TestSpark
import org.apache.spark.sql.functions.{col, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArrayUtilTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def array1DUdfs(): Unit = {
    val df = Seq((Seq("a", "b", "c"), Seq("b", "c", "d"))).toDF("x", "y")
    val r = df.select(
      Array1D.strReplaceInArray(Seq(("a", "A"), ("A", "Z")))(col("x")),
      Array1D.generateNGrams[String](2).apply(col("x")),
      Array1D.intersectArrayCols[String].apply(col("x"), col("y")),
      Array1D.diffArrayCols[String].apply(col("x"), col("y")),
      Array1D.findAllSubsets[String].apply(col("x")),
      Array1D.arrayDistinctWithCounts[String].apply(Array1D.concatArrayCols[String].apply(col("x"), col("y"))),
      Array1D.calculateIoU(col("x"), col("y"))).first()
    // Replacements run in sequence, so "a" becomes "A" and then "Z".
    assertEquals(Seq("Z", "b", "c"), r.getSeq[String](0))
    assertEquals(Seq(Seq("a"), Seq("b"), Seq("c"), Seq("a", "b"), Seq("b", "c")), r.getSeq[Seq[String]](1))
    assertEquals(Set("b", "c"), r.getSeq[String](2).toSet)
    assertEquals(Seq("a"), r.getSeq[String](3))
    assertEquals(7, r.getSeq[Seq[String]](4).size)
    val counts = r.getSeq[org.apache.spark.sql.Row](5).map(c => (c.getInt(0), c.getString(1)))
    assertEquals(Set((2, "b"), (2, "c"), (1, "a"), (1, "d")), counts.toSet)
    // Counts are ordered highest first; b and c occur in both arrays.
    assertEquals(Seq(2, 2, 1, 1), counts.map(_._1))
    // Intersection {b, c} of 2 over union {a, b, c, d} of 4 gives the whole percentage 50.
    assertEquals(50, r.getInt(6))
  }

  @Test def intersectionOverUnionOfEmptyAndNullArrays(): Unit = {
    val df = Seq((Seq[String](), Seq[String]()), (Seq("a"), Seq[String]()), (null, Seq("a"))).toDF("x", "y")
    // Two empty arrays score 100; an empty side or a null array scores 0.
    assertEquals(Seq(100, 0, 0), df.select(Array1D.calculateIoU(col("x"), col("y"))).collect().map(_.getInt(0)).toSeq)
  }

  @Test def array2DUdfs(): Unit = {
    val df = Seq(Seq(Seq("a", "b", "c"), Seq("a", "b"), Seq("b", "z"))).toDF("arr")
    val r = df.select(Array2D.flattenArray[String].apply(col("arr")), Array2D.flattenArrayUsingIntersect[String].apply(col("arr"))).first()
    assertEquals(Seq("a", "b", "c", "z"), r.getSeq[String](0))
    assertEquals(Seq("b"), r.getSeq[String](1))

    val pairs = Seq(Seq(Seq((2, "x"), (1, "y")), Seq((3, "y")))).toDF("p")
    val agg = pairs.select(Array2D.aggregateValuesByName[Int]().apply(col("p"))).first().getSeq[org.apache.spark.sql.Row](0)
    // Totals per name, y as 1 + 3 = 4 and x as 2, come back largest first.
    assertEquals(Seq((4, "y"), (2, "x")), agg.map(r => (r.getInt(0), r.getString(1))))
  }
}
