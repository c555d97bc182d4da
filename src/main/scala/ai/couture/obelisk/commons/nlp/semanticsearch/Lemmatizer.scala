/*
 * Lemmatizes a text column with Spark NLP and returns one row per lemma beside the original text.
 */
package ai.couture.obelisk.commons.nlp.semanticsearch

import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame

import com.johnsnowlabs.nlp.{ DocumentAssembler, Finisher }
import com.johnsnowlabs.nlp.annotator.LemmatizerModel
import com.johnsnowlabs.nlp.annotators.Tokenizer

object Lemmatizer {

  def getLemmatizedData(lemmatizerModel: LemmatizerModel, inputCol: String, outputCol: String)(df: DataFrame): DataFrame = {
    val documentAssembler = new DocumentAssembler()
      .setInputCol(inputCol)
      .setOutputCol("annotateddescription")

    // Uses the rule-based Tokenizer, which pipeline.fit trains before the lemmatizer runs.
    val tokenizer = new Tokenizer()
      .setInputCols("annotateddescription")
      .setOutputCol("tokens")

    val lemmatizer = lemmatizerModel
      .setInputCols("tokens")
      .setOutputCol("lemmatizeddescription")

    val finisher = new Finisher()
      .setInputCols("lemmatizeddescription")
      .setOutputCols("processedtext")

    //Lemmatizer Pipeline
    val pipeline = new Pipeline()
      .setStages(Array(documentAssembler,
        tokenizer,
        lemmatizer,
        finisher))

    // Explode pairs each lemma with its inputCol value in its own row and drops rows whose lemma
    // array is empty or null.
    pipeline.fit(df).transform(df)
      .select(col(inputCol), org.apache.spark.sql.functions.explode(col("processedtext")).as(outputCol))
  }
}
