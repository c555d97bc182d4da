/*
 * Builds Spark NLP pipelines over a DataFrame text column, each fitted and then applied to the
 * same input. getLemmatizedData and extractPhrasesFromDescription end in a Finisher and return a
 * slimmed frame, while extractPhrases keeps every annotation column. The curried DataFrame
 * argument lets the first two go to Dataset.transform once their settings are fixed.
 */
package ai.couture.obelisk.commons.nlp.pipeline

import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame
import com.johnsnowlabs.nlp.{ DocumentAssembler, Finisher }
import com.johnsnowlabs.nlp.annotators.{ LemmatizerModel, RegexTokenizer }

object String {
  // Default chunker patterns: adjective/noun and noun/noun phrases
  private val regexParsersDefault: Array[String] = Array("<JJ>+<CC>?<NN>+", "<NN>+<CC>?<NN>+")

  /**
   * Returns only inputCol and outputCol, one row per lemma; explode turns a description with three
   * lemmas into three rows and drops rows whose lemma array is empty or null.
   */
  def getLemmatizedData(lemmatizerModel: LemmatizerModel, inputCol: String, outputCol: String)(
      df: DataFrame
  ): DataFrame = {
    val documentAssembler = new DocumentAssembler()
      .setInputCol(inputCol)
      .setOutputCol("annotateddescription")

    val tokenizer = new RegexTokenizer()
      .setInputCols("annotateddescription")
      .setOutputCol("tokens")

    val lemmatizer = lemmatizerModel
      .setInputCols("tokens")
      .setOutputCol("lemmatizeddescription")

    val finisher = new Finisher()
      .setInputCols("lemmatizeddescription")
      .setOutputCols("processedtext")

    // Lemmatizer Pipeline
    val pipeline = new Pipeline()
      .setStages(Array(documentAssembler, tokenizer, lemmatizer, finisher))

    pipeline
      .fit(df)
      .transform(df)
      .select(col(inputCol), org.apache.spark.sql.functions.explode(col("processedtext")).as(outputCol))
  }

  /**
    * Noun phrases by pattern matching
    */
  def extractPhrasesFromDescription(
      inputCol: String,
      outputCol: String,
      lemmatizerModelPath: String,
      perceptronModelPath: String,
      regexParsersForChunker: Array[String] = regexParsersDefault
  )(df: DataFrame): DataFrame = {
    // Taken before the pipeline runs, so the final select drops every intermediate annotation
    // column and keeps the input columns plus outputCol.
    val dfColumns = df.columns :+ outputCol

    val documentAssembler = new DocumentAssembler()
      .setInputCol(inputCol)
      .setOutputCol("annotated_description")

    // Periods and semicolons are added as extra sentence boundaries.
    val sentenceDetector = new com.johnsnowlabs.nlp.annotators.sbd.pragmatic.SentenceDetector()
      .setInputCols("annotated_description")
      .setOutputCol("sentences")
      .setCustomBounds(Array("\\.", ";"))

    // Lower-cases, then splits on whitespace and trims edge runs outside lowercase letters, digits
    // and apostrophe, e.g. "(Cotton, blue)" gives "cotton" and "blue".
    val tokenizer = new RegexTokenizer()
      .setInputCols("sentences")
      .setOutputCol("tokens")
      .setToLowercase(true)
      .setPattern("(^[^a-z0-9\']*)|[^a-z0-9\']*\\s+[^a-z0-9\']*|([^a-z0-9\']*$)")

    // Both models are loaded from their paths on every call.
    val lemmatizer = LemmatizerModel.load(lemmatizerModelPath)
      .setInputCols("tokens")
      .setOutputCol("lemmatized_description")

    // Tags the lemmas rather than the raw tokens, so the chunk patterns see tags of lemmatized
    // words.
    val posTagger = com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel
      .load(perceptronModelPath)
      .setInputCols("sentences", "lemmatized_description")
      .setOutputCol("pos_tokens")

    // Matches the patterns against the POS tag sequence; for tags JJ NN NN, as in blue cotton
    // shirt, the first default pattern takes one JJ, no CC and both NN, giving one chunk.
    val chunker = new com.johnsnowlabs.nlp.annotators.Chunker()
      .setInputCols("sentences", "pos_tokens")
      .setOutputCol("chunks")
      .setRegexParsers(regexParsersForChunker)

    val finisher = new Finisher()
      .setInputCols("chunks")
      .setOutputCols(outputCol)

    // Noun phrases by pattern matching
    val pipeline = new Pipeline()
      .setStages(
        Array(documentAssembler, sentenceDetector, tokenizer, lemmatizer, posTagger, chunker, finisher)
      )

    // select takes a first name plus varargs, hence head and tail; dfColumns is never empty
    // because outputCol was appended.
    pipeline
      .fit(df)
      .transform(df)
      .select(dfColumns.head, dfColumns.tail.toSeq: _*)
  }

  /**
   * Reads the fixed column description and adds bigrams, returning the input with all annotation
   * columns since no Finisher runs.
   */
  def extractPhrases(df: DataFrame): DataFrame = {
    val documentAssembler = new DocumentAssembler()
      .setInputCol("description")
      .setOutputCol("document")

    val sentence = new com.johnsnowlabs.nlp.annotators.sbd.pragmatic.SentenceDetector()
      .setInputCols("document")
      .setOutputCol("sentence")

    val tokenizer = new com.johnsnowlabs.nlp.annotators.Tokenizer()
      .setInputCols("sentence")
      .setOutputCol("token")

    // N of 2 gives bigrams: tokens red, cotton, shirt give red cotton and cotton shirt.
    val nGrams = new com.johnsnowlabs.nlp.annotators.NGramGenerator()
      .setInputCols("token")
      .setOutputCol("ngrams")
      .setN(2)

    val pipeline = new Pipeline().setStages(Array(documentAssembler, sentence, tokenizer, nGrams))

    pipeline.fit(df).transform(df)
  }
}
