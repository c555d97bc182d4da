/*
 * Checks three text helpers on small Spark frames. The lemmatizer turns a phrase into one row per
 * lemma, and the English KStemmer UDF stems each word, honours an exception map and passes nulls
 * through. Typo generation tags every variant of a word with the kind of typo that made it.
 */
package ai.couture.obelisk.commons.nlp.semanticsearch

import ai.couture.TestSpark
import ai.couture.obelisk.commons.nlp.pipeline.NlpModels
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SemanticSearchTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def lemmatizerGivesOneLemmaPerRow(): Unit = {
    val out = Seq("blue jeans").toDF("text").transform(Lemmatizer.getLemmatizedData(NlpModels.lemmatizer, "text", "lemma"))
    // The phrase "blue jeans" yields two rows, and the lemma sits in column 1 after the text, so
    // "jeans" comes out as "jean".
    assertEquals(Seq("blue", "jean"), out.collect().map(_.getString(1)).toSeq)
  }

  @Test def englishKStemmerStemsEachWordWithExceptions(): Unit = {
    val out = Seq("Running  Shoes", "jeans", null).toDF("w")
      .select(KStemmer.englishKStemmer(Map("jeans" -> "jeans"))(col("w"))).collect().map(_.getString(0)).toSeq
    // The double space collapses to one, words are lowercased and stemmed, the exception map stops
    // "jeans" from becoming "jean", and a null input stays null.
    assertEquals(Seq("running shoe", "jeans", null), out)
  }

  @Test def generateAllTypoVariantsTagsEachVariant(): Unit = {
    // Each variant is a two-element array of word and tag; toMap keeps the last tag if a word
    // occurs twice.
    val cat = TypoGeneration.generateAllTypoVariants("cat").map(a => a(0) -> a(1)).toMap
    assertEquals("rightword", cat("cat"))
    assertEquals("plural_extend", cat("cats"))
    assertEquals("adjacent_swap", cat("act"))
    assertEquals("single_missing_letter", cat("ct"))
    assertEquals("apostropheS", cat("cat's"))
    assertEquals("butter_fingers_compulsory", cat("xat"))

    val keyboard = TypoGeneration.generateAllTypoVariants("keyboard")
    // A long word such as "keyboard" gives more than five neighbour-key variants.
    assertTrue(keyboard.count(_(1) == "butter_fingers") > 5)

    // Even the empty word yields itself, tagged rightword.
    assertEquals("rightword", TypoGeneration.generateAllTypoVariants("").map(a => a(0) -> a(1)).toMap.apply(""))
  }
}
