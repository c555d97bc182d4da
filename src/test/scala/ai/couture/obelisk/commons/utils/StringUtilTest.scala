/*
 * Checks string and date helpers. These cover edit distances and similarities as Spark columns and
 * as plain functions, colour distance between hex codes and accent removal. They also cover
 * QuickSort ordering driven by a set of "x_y" pairs, date arithmetic and calendar differences in
 * DateTimeUtil, and Validator treating blank and empty values as null.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.TestSpark
import org.apache.spark.sql.functions.{col, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.immutable.HashSet

class StringUtilTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def stringDistancesAndAccents(): Unit = {
    val r = Seq(("kitten", "sitting", "#000000", "café")).toDF("a", "b", "c", "d").select(
      StringUtil.getEditDistance(col("a"), col("b")),
      StringUtil.getEditSimilarity(col("a"), col("b"), lit(3)),
      StringUtil.calculateColoursDistance(col("c"), lit("#ffffff")),
      StringUtil.removeAccents(col("d")),
      StringUtil.damerauLevenshteinDistanceUDF()(lit("ab"), lit("ba")),
      StringUtil.damerauLevenshteinSimilarityUDF()(lit("ab"), lit("ba"))).first()
    // kitten → sitting needs three edits: k→s, e→i and an added g.
    assertEquals(3, r.getInt(0))
    // The similarity is 1 minus distance over the longer length: 1 - 3/7.
    assertEquals(1 - 3f / 7, r.getFloat(1), 1e-6)
    // Black to white is √(3·255²) ≈ 441.673.
    assertEquals(441.673f, r.getFloat(2), 1e-3)
    assertEquals("cafe", r.getString(3))
    assertEquals(9, r.getInt(4))
    assertEquals(0.55f, r.getFloat(5), 1e-6)

    assertEquals(3, StringUtil.getOptimalDistance("abcdefghijkl", "abcde"))
    assertEquals(2, StringUtil.getOptimalDistance("abcdefgh", "abc"))
    assertEquals(0.7f, StringUtil.damerauLevenshteinSimilarity("ab", "ba"), 1e-6)
    // Against an empty string the similarity is 0.
    assertEquals(0f, StringUtil.damerauLevenshteinSimilarity("", "ab"))
  }

  @Test def quickSortOrdersByThePairSet(): Unit = {
    val qs = new QuickSort(HashSet("a_c", "b_c", "a_b"))
    qs.toSort = Array("c", "a", "b")
    // Reading each "x_y" as x before y puts c, a, b into the order a, b, c.
    assertEquals(Seq("a", "b", "c"), qs.sort.toSeq)
  }

  @Test def dateTimeUtil(): Unit = {
    // One day before 1 March 2024 is the leap day, and the output is in yyyy-MM-dd whatever the
    // input format.
    assertEquals("2024-02-29", DateTimeUtil.getOldDateFromHere(1, "20240301", "yyyyMMdd"))
    assertEquals("2024-03-01", DateTimeUtil.getFutureDateFromHere(1, "2024-02-29", "yyyy-MM-dd"))
    // Stepping a month from 31 March clamps to the last day of the target month: 29 February back,
    // 30 April forward.
    assertEquals("2024-02-29", DateTimeUtil.getOldMonthDateFromHere(1, "2024-03-31", "yyyy-MM-dd"))
    assertEquals("2024-04-30", DateTimeUtil.getFutureMonthDateFromHere(1, "2024-03-31", "yyyy-MM-dd"))
    assertEquals(Seq("2024-01-30", "2024-01-31", "2024-02-01"), DateTimeUtil.getDateRange("2024-01-30", numDays = 3).toSeq)
    // 7 January 2024 is a Sunday, numbered 7.
    assertEquals(7, DateTimeUtil.getDayOfWeek("2024-01-07"))
    // 3 January falls in the week from Monday 1 to Sunday 7 January.
    assertEquals(("2024-01-01", "2024-01-07"), DateTimeUtil.getStartAndEndDateUsingWeekDate("2024-01-03"))
    assertEquals(30L, DateTimeUtil.getNumberOfDaysBetweenTwoDates("2024-01-01", "2024-01-31"))
    // Thirteen days make one whole week.
    assertEquals(1L, DateTimeUtil.getNumOfWeeksBetweenTwoDates("2024-01-01", "2024-01-14"))
    // 31 January to 29 February counts no whole month, and the leap day to 28 February a year
    // later counts no whole year.
    assertEquals(0L, DateTimeUtil.getNumOfMonthsBetweenTwoDates("2024-01-31", "2024-02-29"))
    assertEquals(0L, DateTimeUtil.getNumOfYearsBetweenTwoDates("2020-02-29", "2021-02-28"))
    assertEquals(2024, DateTimeUtil.getYearFromDate("2024-12-31"))
    val millis = DateTimeUtil.dateTimeToMillis("2024-01-02")
    // Converting to millis and back gives the same date.
    assertEquals("2024-01-02", DateTimeUtil.getDateFromMillis(millis.toString))
  }

  @Test def validatorTreatsBlankAndEmptyAsNull(): Unit = {
    assertTrue(Validator.isNull(null))
    assertTrue(Validator.isNull("  "))
    // Empty arrays and sequences count as null, while a non-empty Seq and the number 0 do not.
    assertTrue(Validator.isNull(Array()))
    assertTrue(Validator.isNull(Seq()))
    assertFalse(Validator.isNull(Seq(1)))
    assertFalse(Validator.isNull(0))
    // The column form also treats a blank string as null.
    assertEquals(Seq(true, false), Seq(" ", "x").toDF("s").select(Validator.isColNull(col("s"))).collect().map(_.getBoolean(0)).toSeq)
  }
}
