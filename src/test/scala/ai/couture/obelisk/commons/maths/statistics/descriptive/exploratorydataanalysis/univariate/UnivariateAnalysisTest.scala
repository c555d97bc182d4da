/*
 * Checks the univariate profiling classes on a four-row frame of string columns holding a city
 * with one null, a quantity, a price and a day. generateDataSummary infers a type for each column
 * and computes its measures. The result is cached once in the companion and shared by the
 * distribution tests. The cell helper reads one measure for one feature, using "summary" as the
 * label column and "Summary" for the brief form. Other tests call helpers directly with hand-built
 * summaries: grouped mode, value rounding, Scott and Freedman-Diaconis bin counts, Shannon
 * entropy, kurtosis and the discrete-value distributions.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.univariate

import ai.couture.TestSpark
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable.WrappedArray

object UnivariateAnalysisTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /** Columns as a CSV reader gives them: all strings. */
  lazy val data: DataFrame = Seq(
    ("x", "1", "1.5", "2024-01-01"),
    ("x", "2", "2.5", "2024-01-02"),
    ("y", "3", "3.5", "2024-01-03"),
    (null, "4", "4.5", "2024-01-04")).toDF("city", "qty", "price", "day")

  /**
   * lazy and cached, so the summary is computed at most once for all tests.
   */
  lazy val summary: DataFrame = new UnivariateAnalysis().generateDataSummary(data).cache()

  def cell(df: DataFrame, label: String, feature: String, labelCol: String = "summary"): String =
    // Takes the first row whose label column equals label and returns that feature's cell as a
    // string.
    df.filter(df(labelCol) === label).select(feature).head.getString(0)
}

class UnivariateAnalysisTest {
  import UnivariateAnalysisTest._
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def generateDataSummaryProfilesEachColumn(): Unit = {
    // The types are inferred from string content, not from the column types.
    assertEquals(Seq("String", "Int", "Float", "Date"), Seq("city", "qty", "price", "day").map(cell(summary, "Type", _)))
    // The null city is left out of Count and DistinctCount, so 3 of 4 values are present: 75%.
    assertEquals("3", cell(summary, "Count", "city"))
    assertEquals("2", cell(summary, "DistinctCount", "city"))
    assertEquals("75.0", cell(summary, "AvailableValuePct", "city"))
    assertEquals("x", cell(summary, "mode", "city"))
    assertEquals("-", cell(summary, "Average", "city"))
    assertEquals("4", cell(summary, "Maximum", "qty"))
    // 1 + 2 + 3 + 4 = 10.
    assertEquals("10.0", cell(summary, "Sum", "qty"))
    assertEquals("3.0", cell(summary, "Average", "price"))
    // Deviations from 3.0 are ±0.5 and ±1.5, whose squares sum to 5; sqrt(5/3) ≈ 1.29.
    assertEquals("1.29", cell(summary, "StandardDeviation", "price"))
    // 2.5 is the lower of the two middle prices, not their mean 3.0.
    assertEquals("2.5", cell(summary, "Median", "price"))
    assertEquals("1.0", cell(summary, "IsNumerical", "price"))
    assertEquals("1.0", cell(summary, "IsCategorical", "day"))
    // measures that do not apply to a date are shown as "-"
    assertEquals("-", cell(summary, "StandardDeviation", "day"))
    assertEquals("-", cell(summary, "Average", "day"))
  }

  @Test def generateDataSummaryWithoutCategoricalColumns(): Unit = {
    // Only numeric columns are passed, so the summary must still build without any categorical
    // column.
    val s = new UnivariateAnalysis().generateDataSummary(data.select("qty", "price"))
    assertEquals(Seq("4", "4.5"), Seq("qty", "price").map(cell(s, "Maximum", _)))
  }

  @Test def groupedModeUsesTheNeighbourThatExists(): Unit = {
    val u = new UnivariateAnalysis
    val bounds = Array(0.0, 10.0, 20.0, 30.0)
    // 0 + 8*10/(16 - 0 - 4) and 20 + 4*10/(16 - 4 - 0)
    assertEquals(20f / 3, u.modeCalculation((bounds, Array(8L, 4L, 2L))), 1e-4f)
    assertEquals(70f / 3, u.modeCalculation((bounds, Array(2L, 4L, 8L))), 1e-4f)
  }

  @Test def briefSummaryIsOrderedAndKeepsColumnsInPlace(): Unit = {
    val brief = new BriefUniVariateDataSummary().generateBriefTableSummary(data)
    val b = new BriefUniVariateDataSummary
    // The Summary column lists the measures in orderedMeasures order.
    assertEquals(b.orderedMeasures.toSeq, brief.select("Summary").as[String].collect().toSeq)
    // One of four city values is null.
    assertEquals("25.0", cell(brief, "EmptyPct", "city", "Summary"))
    assertEquals("-", cell(brief, "Maximum", "city", "Summary"))
    assertEquals("4", cell(brief, "Maximum", "qty", "Summary"))
    assertEquals("4.5", cell(brief, "Maximum", "price", "Summary"))
    assertEquals("2024-01-04", cell(brief, "Maximum", "day", "Summary"))
    // Every quantity is above 0; a string column gets "-".
    assertEquals("100.0", cell(brief, "PositivePct", "qty", "Summary"))
    assertEquals("-", cell(brief, "PositivePct", "city", "Summary"))
  }

  @Test def roundValuesKeepsOneValuePerColumn(): Unit = {
    val types = Array(("flag", "Boolean"), ("city", "String"), ("qty", "Int"), ("price", "Float"))
    // Values line up with the (name, type) pairs: "NaN" becomes "-", an Int drops its decimal, and
    // a Float keeps two places. tail skips the Boolean entry, whose result is not checked.
    val u = new UnivariateAnalysis().roundValues(Array("NaN", "NaN", "4.0", "3.14159"), types)
    assertEquals(Seq("-", "4", "3.14"), u.toSeq.tail)
    val b = new BriefUniVariateDataSummary().roundValues(Array("NaN", "NaN", "4", "3.14159"), types)
    assertEquals(Seq("-", "4", "3.14"), b.toSeq.tail)
  }

  @Test def contVarFreqDistDfGivesBinPercentages(): Unit = {
    val imp = Seq("qty", "price").toDF("significantContinuousVariable")
    // qty falls into width-1 bins from 1 to 4; the last bin holds both 3 and 4, giving 50%. A
    // trailing "null" bucket follows at 0%.
    val r = new ContinuousVarDistribution().contVarFreqDistDf(data, summary, imp).head
    assertEquals(Seq("qty", "price"), r.getAs[Seq[String]]("features"))
    val values = r.getAs[Seq[Seq[String]]]("values")
    val freqs = r.getAs[Seq[Seq[Double]]]("frequencies")
    assertEquals(Seq("1.0-2.0", "2.0-3.0", "3.0-4.0", "null"), values(0))
    assertEquals(Seq(25.0, 25.0, 50.0, 0.0), freqs(0))
    assertEquals(Seq(25.0, 25.0, 50.0, 0.0), freqs(1))

    // An empty feature list still yields one row, with empty arrays.
    val none = new ContinuousVarDistribution().contVarFreqDistDf(data, summary, Seq.empty[String].toDF("significantContinuousVariable")).head
    assertTrue(none.getAs[Seq[String]]("features").isEmpty)
  }

  @Test def scottRuleBinsByWidthOverRange(): Unit = {
    val v = (1 to 100).map(_.toString).toDF("v")
    // A hand-built summary holding only the entries the binning reads.
    val s = Seq(("Count", "100"), ("Maximum", "100"), ("IntervalBasedOnNormalDistUB", "1000"), ("InterQuartileRange", "50"),
      ("Range", "99"), ("StandardDeviation", "29.01"), ("IsNumerical", "1.0")).toDF("summary", "v")
    val imp = Seq("v").toDF("significantContinuousVariable")
    val r = new ContinuousVarDistribution().setBinCountMethod("scott").contVarFreqDistDf(v, s, imp).head
    // width 3.49 * 29.01 * 100^-0.33 = 22.2, so 99 / 22.2 gives 4 bins, then the null bucket
    assertEquals(Seq(25.0, 25.0, 25.0, 25.0, 0.0), r.getAs[Seq[Seq[Double]]]("frequencies").head)
  }

  @Test def catFeatureValueDistDataInBothModes(): Unit = {
    val d = new DiscreteVarDistribution
    val imp = Seq("city").toDF("significantDiscreteVariable")
    val expected = Map("x" -> 50.0, "y" -> 25.0, (null: String) -> 25.0)

    // "seq" mode packs every feature into one row of parallel arrays.
    val seq = d.catFeatureValueDistData("seq", data, summary, imp).head
    assertEquals(Seq("city"), seq.getAs[Seq[String]]("features"))
    assertEquals(expected, seq.getAs[Seq[Seq[String]]]("values").head.zip(seq.getAs[Seq[Seq[Double]]]("frequencies").head).toMap)

    // "par" mode gives one row per feature: the name, its values and their percentages.
    val par = d.catFeatureValueDistData("par", data, summary, imp).collect()
    assertEquals(1, par.length)
    assertEquals("city", par(0).getString(0))
    assertEquals(expected, par(0).getAs[Seq[String]](1).zip(par(0).getAs[Seq[Double]](2)).toMap)

    // city and day are the columns marked categorical in the summary.
    assertEquals(Seq("city", "day"), d.getCategoricalFeatures(d.summaryMap(summary, data.columns), data.columns).toSeq)
  }

  @Test def roundValuesWritesOutExponentNotation(): Unit = {
    val types = Array(("variance", "Float"), ("sum", "Int"))
    // Exponent strings come out as plain digits for both Float and Int columns.
    assertEquals(Seq("12345678", "10000000"), new UnivariateAnalysis().roundValues(Array("1.2345678E7", "1.0E7"), types).toSeq)
    assertEquals(Seq("12345678", "10000000"), new BriefUniVariateDataSummary().roundValues(Array("1.2345678E7", "1.0E7"), types).toSeq)
    // roundValuesToFloat keeps two decimals, so 5.0E-4 becomes "0.00".
    assertEquals(Seq("0.00", "12345678"), new UnivariateAnalysis().roundValuesToFloat(Array("5.0E-4", "1.2345678E7"), types).toSeq)
  }

  @Test def shannonEntropyOfEmptyBinsAndSingleValues(): Unit = {
    val u = new UnivariateAnalysis
    // two equal bins out of three: log 2 / log 3; one bin: 0
    assertEquals(math.log(2) / math.log(3), u.calShannonEntropy(Array(5L, 5L, 0L)), 1e-5)
    // A single bin must give exactly 0, with zero tolerance.
    assertEquals(0f, u.calShannonEntropy(Array(7L)), 0f)
  }

  @Test def kurtosisIsAddedBesideDistinctCount(): Unit = {
    // kurtosis returns the map it was given with a "kurtosis" entry added, and keeps the
    // distinctCount entry intact.
    val k = new UnivariateAnalysis().kurtosis(Seq(1.0, 2.0, 3.0, 10.0).toDF("v"), scala.collection.mutable.Map("distinctCount" -> Array(4f)), Array("v"))
    assertEquals(Seq(4f), k("distinctCount").toSeq)
    assertEquals(1, k("kurtosis").length)
  }

  @Test def freedmanDiaconisGivesOneBinWhenTheQuartilesMeet(): Unit = {
    // IQR 0: one bin; IQR 10, count 1000, range 100: width 2.05, 48 bins
    assertEquals(Seq(1, 48), new ContinuousVarDistribution().freedmanDiaconisBinCount(Array(0f, 10f), Array(8f, 1000f), Array(1f, 100f)).toSeq)
  }

  @Test def contVarFreqDistDfLeavesOutAFeatureWithoutValues(): Unit = {
    // Column w is NaN in every row.
    val v = Seq(("1", "NaN"), ("2", "NaN"), ("3", "NaN"), ("4", "NaN")).toDF("v", "w")
    val s = Seq(("Count", "4", "4"), ("Maximum", "4", "0"), ("IntervalBasedOnNormalDistUB", "1000", "1000"), ("InterQuartileRange", "2", "0"),
      ("Range", "3", "0"), ("StandardDeviation", "1.29", "0"), ("IsNumerical", "1.0", "1.0")).toDF("summary", "v", "w")
    val r = new ContinuousVarDistribution().contVarFreqDistDf(v, s, Seq("v", "w").toDF("significantContinuousVariable")).head
    // w has no usable value, so only v is listed.
    assertEquals(Seq("v"), r.getAs[Seq[String]]("features"))
  }
}
