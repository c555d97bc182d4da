/*
 * Checks that LexiconSimilarity pairs items within one brick by the title words they share. It
 * keeps up to the requested number of matches per item, with the shared-word count in the fourth
 * output column.
 */
package ai.couture.obelisk.commons.functions

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LexiconSimilarityTest {

  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def fetchNSimilarPairsItemsSharingWords(): Unit = {
    val items = Seq(("a", "b1", Seq("The Red Shirt")), ("b", "b1", Seq("red cotton shirt")), ("c", "b1", Seq("the blue shirt")),
      ("d", "b2", Seq("red shirt")), ("e", "b1", Seq("Canvas Backpack"))).toDF("sku", "brick", "title")
    val out = new LexiconSimilarity().setItemColumn("sku").setBrickColumn("brick").setFeaturesColumn("title")
      .fetchNSimilar(2, items)
    // Item d sits alone in brick b2 and e shares no word, so neither appears. a and b share red
    // and shirt (2). a and c share only shirt (1) although both hold "the", so that word is not
    // counted, while "Red" matching "red" shows case is ignored.
    assertEquals(Seq(("a", "b", 2), ("a", "c", 1), ("b", "a", 2), ("b", "c", 1), ("c", "a", 1), ("c", "b", 1)),
      out.orderBy("sku", "simsku").collect().map(r => (r.getString(0), r.getString(1), r.getInt(3))).toSeq)
  }
}
