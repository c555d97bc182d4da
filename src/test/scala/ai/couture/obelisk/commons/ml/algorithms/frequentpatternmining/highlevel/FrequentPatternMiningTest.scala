package ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FrequentPatternMiningTest {
  import TestSpark.spark.implicits._

  @Test def fpGrowthFindsItemsetsAndRules(): Unit = {
    val baskets = Seq(Seq("a", "b"), Seq("a", "b", "c"), Seq("a")).toDF("items")
    val model = new FrequentPatternMining().FPGrowth().setMinSupport(0.5).fit(baskets)
    // support of at least 2 of 3 baskets: c (1) is left out
    val itemsets = model.freqItemsets.as[(Seq[String], Long)].collect().map { case (i, f) => (i.sorted.mkString, f) }.toMap
    assertEquals(Map("a" -> 3L, "b" -> 2L, "ab" -> 2L), itemsets)
    // b => a has confidence 2/2; a => b only 2/3, under the default 0.8
    val rules = model.associationRules.select("antecedent", "consequent", "confidence").as[(Seq[String], Seq[String], Double)].collect()
    assertEquals(Seq((Seq("b"), Seq("a"), 1.0)), rules.toSeq)
  }
}
