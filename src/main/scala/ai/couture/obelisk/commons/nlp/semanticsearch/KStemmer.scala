/*
 * Builds a Spark UDF that lowercases a string, splits it on whitespace and replaces each token
 * with its Lucene KStem form, unless the exception map supplies a replacement. The same text is
 * tokenized twice: once to get the raw tokens that serve as exception keys, and once through the
 * stemming filter.
 */
package ai.couture.obelisk.commons.nlp.semanticsearch

import org.apache.lucene.analysis.core.WhitespaceTokenizer
import java.io.StringReader

import org.apache.lucene.analysis.en.KStemFilter
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

/**
  * K-stemmer implementation from Lucene
  */


object KStemmer {

  /**
   * Each call returns a fresh tokenizer that has not been reset, so callers must add attributes
   * and call reset() before calling incrementToken.
   */
  private def createTokenStream(word: String) = {
    val inputReader = new StringReader(word.toLowerCase)
    val whitespaceTokenizer = new WhitespaceTokenizer()
    whitespaceTokenizer.setReader(inputReader)
    whitespaceTokenizer
  }

  def englishKStemmer(exceptions: Map[String, String] = Map()): UserDefinedFunction = udf { word: String =>
    // A null value stays null.
    if (word == null) null else {
    var whitespaceTokenizer = createTokenStream(word)
    val charTermAttribute = whitespaceTokenizer.addAttribute(classOf[CharTermAttribute])
    whitespaceTokenizer.reset()
    // The null sentinel stops takeWhile once incrementToken returns false, so empty or
    // all-whitespace input gives an empty list and an empty result string.
    val tokens = Stream.continually(if (whitespaceTokenizer.incrementToken) charTermAttribute.toString else null).takeWhile(_ != null).toList
    // The first tokenizer is already exhausted, so stemming needs a new one over the same text.
    whitespaceTokenizer = createTokenStream(word)
    val kStemmedTokenStream = new KStemFilter(whitespaceTokenizer)
    val charTermAttributeStemmer = kStemmedTokenStream.addAttribute(classOf[CharTermAttribute])
    kStemmedTokenStream.reset()
    // Stems are paired with raw tokens by index, which relies on the filter emitting one token per
    // input token; with Map("shoes" -> "shoes"), "Red  SHOES" keeps "shoes" and is joined with a
    // single space.
    val stemmedTokens = Stream.continually(if (kStemmedTokenStream.incrementToken) charTermAttributeStemmer.toString else null).takeWhile(_ != null).toList

    (tokens.indices map (i => exceptions.getOrElse(tokens(i), stemmedTokens(i)))).mkString(" ")
    }
  }

}
