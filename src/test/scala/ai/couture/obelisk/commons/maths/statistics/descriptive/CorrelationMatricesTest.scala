package ai.couture.obelisk.commons.maths.statistics.descriptive

import ai.couture.TestSpark
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object CorrelationMatricesTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  /** c2 follows c1 one to one, n2 = 2 * n1, n3 = -n1. */
  lazy val data: DataFrame = Seq(
    ("a", "p", 1.0, 2.0, -1.0),
    ("a", "p", 2.0, 4.0, -2.0),
    ("b", "q", 9.0, 18.0, -9.0),
    ("b", "q", 10.0, 20.0, -10.0)).toDF("c1", "c2", "n1", "n2", "n3")

  /** feature -> (other feature -> correlation) from the grouped (feature1, featL, corrL) form. */
  def grouped(df: DataFrame): Map[String, Map[String, Double]] =
    df.collect().map(r => r.getString(0) -> r.getAs[Seq[String]]("featL").zip(r.getAs[Seq[String]]("corrL").map(_.toDouble)).toMap).toMap
}

class CorrelationMatricesTest {
  import CorrelationMatricesTest._
  private val spark = TestSpark.spark
  import spark.implicits._

  private val cm = new CorrelationMatrices

  @Test def computeCorrelationGivesPearsonTheilAndCramer(): Unit = {
    val (num, cat, catNum) = cm.computeCorrelation(spark.emptyDataFrame, data,
      Seq("c1", "c2").toDF("significantDiscreteVariable"), Seq("n1", "n2").toDF("significantContinuousVariable"))

    val pearson = num.collect().map(r => r.getString(0) -> r.getAs[Seq[Double]](1)).toMap
    pearson.values.flatten.foreach(v => assertEquals(1.0, v, 1e-9))
    assertEquals(Set("n1", "n2"), pearson.keySet)

    val theil = grouped(cat)
    assertEquals(1.0, theil("c1")("c2"), 1e-4)
    assertEquals(1.0, theil("c2")("c1"), 1e-4)
    assertEquals(1.0, theil("c1")("c1"), 1e-9)

    val cramer = grouped(catNum)
    assertEquals(Set("c1", "c2"), cramer.keySet)
    cramer.values.flatMap(_.values).foreach(v => assertEquals(1.0, v, 1e-9))

    val (num0, cat0, catNum0) = cm.computeCorrelation(spark.emptyDataFrame, data,
      Seq.empty[String].toDF("significantDiscreteVariable"), Seq("n1").toDF("significantContinuousVariable"))
    assertEquals(0, cat0.count())
    assertEquals(0, catNum0.count())
    assertEquals(1, num0.count())
  }

  @Test def theilsUCountsEachXOnceInItsEntropy(): Unit = {
    // H(X) = 1, H(X|Y) = 3/4 * H(1/3, 2/3) = 0.68872, so U(X|Y) = 1 - 0.68872
    val df = Seq(("a", "p"), ("a", "q"), ("b", "q"), ("b", "q")).toDF("x", "y")
    assertEquals(0.311278, cm.theilsCorr(df), 1e-5)
  }

  @Test def pearsonKeepsNegativeValues(): Unit = {
    val r = cm.numericalFeaturesCorr(data, Array("n1", "n3")).collect()
    assertEquals(-1.0, r(0).getAs[Seq[Double]](1)(1), 1e-9)
  }

  @Test def cramerBinsTheNumberIntoOneClassPerCategory(): Unit = {
    // three categories give three bins of width 3 over [1, 10]: a -> bin 0, b and c -> bins 1 and 2
    val df = Seq(("a", 1.0), ("a", 2.0), ("b", 5.0), ("b", 9.0), ("c", 6.0), ("c", 10.0)).toDF("c", "n")
    assertEquals(math.sqrt(0.5), cm.pairWiseCatNumCorr(("c", "n"), df, null), 1e-9)
  }

  @Test def filterCategoricalFeatureKeepsFrequentCategoricals(): Unit = {
    val s = Seq(("ExpectedFeatureValFreq", "5.0", "1.0", "0.2", "3.0"), ("IsCategorical", "1.0", "0.0", "1.0", "1.0"))
      .toDF("summary", "c1", "n1", "c2", "c3")
    // mean of the categorical frequencies of at least 2 is 4.0; a tenth of it is the threshold
    assertEquals(Seq("c1", "c3"), cm.filterCategoricalFeature(s).toSeq)
  }

  @Test def filterCategoricalFeatureComparesFrequenciesAsNumbers(): Unit = {
    val s = Seq(("ExpectedFeatureValFreq", "10.0", "3.0", "0.5"), ("IsCategorical", "1.0", "1.0", "1.0")).toDF("summary", "c1", "c2", "c3")
    // mean of 10 and 3 is 6.5, so 0.5 is below the threshold 0.65
    assertEquals(Seq("c1", "c2"), cm.filterCategoricalFeature(s).toSeq)
  }

  @Test def cramerKeepsANegativeMinimumInTheFirstBin(): Unit = {
    // bins from just below -10 to -5.5 and on to -1: both rows at the minimum -10 belong to a
    val df = Seq(("a", -10.0), ("a", -10.0), ("b", -2.0), ("b", -1.0)).toDF("c", "n")
    assertEquals(1.0, cm.pairWiseCatNumCorr(("c", "n"), df, null), 1e-9)
  }

  @Test def cramerComparesEachObservedRowWithItsOwnExpectedRow(): Unit = {
    // y follows x over four values with 1 to 4 rows each: chi-square is n * min(k - 1, r - 1), so V is 1
    val df = (0 until 4).flatMap(i => Seq.fill(i + 1)(("x" + i, "y" + i))).toDF("x", "y")
    assertEquals(1.0, cm.cramerVCorr(df), 1e-9)
  }
}
