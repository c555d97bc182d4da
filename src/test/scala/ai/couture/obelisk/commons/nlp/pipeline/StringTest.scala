/*
 * Tests the String NLP helpers using models that NlpModels trains from small files it writes to a
 * temp folder. The model paths are lazy vals, so each model is trained and saved once per run, and
 * later uses reuse the path. StringTest checks one lemma per row, noun-phrase extraction, and the
 * sentence, token and bigram output of extractPhrases.
 */
package ai.couture.obelisk.commons.nlp.pipeline

import java.nio.file.{Files, Paths}

import ai.couture.TestSpark
import com.johnsnowlabs.nlp.DocumentAssembler
import com.johnsnowlabs.nlp.annotators.{Lemmatizer, LemmatizerModel, Tokenizer}
import com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronApproach
import com.johnsnowlabs.nlp.training.POS
import org.apache.spark.ml.Pipeline
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Trains the small models the jobs need from files the test writes; nothing is downloaded. */
object NlpModels {
  private val spark = TestSpark.spark
  import spark.implicits._

  /**
   * This is lazy, so the temp folder is made only when a model is first needed.
   */
  lazy val dir: String = TestSpark.tempDir()

  /** A Lemmatizer trained from a dictionary file, saved where extractPhrasesFromDescription loads it. */
  lazy val lemmatizerPath: String = {
    val dict = Paths.get(dir, "lemmas.txt")
    // Each dictionary line maps the lemma before the arrow to its tab-separated forms, matching
    // the "->" and "\t" passed to setDictionary.
    Files.write(dict, "shirt -> shirts\tshirt\njean -> jeans\tjean\nbe -> is\tare\n".getBytes)
    val stages = Array(new DocumentAssembler().setInputCol("text").setOutputCol("document"),
      new Tokenizer().setInputCols("document").setOutputCol("token"),
      new Lemmatizer().setInputCols("token").setOutputCol("lemma").setDictionary(dict.toString, "->", "\t"))
    // Fitting the pipeline trains the Lemmatizer. Stage 2 is the fitted lemmatizer model, and it
    // is the only stage saved.
    val model = new Pipeline().setStages(stages).fit(Seq("shirts").toDF("text")).stages(2).asInstanceOf[LemmatizerModel]
    val path = Paths.get(dir, "lemmatizer").toString
    model.write.overwrite().save(path)
    path
  }

  /** A PerceptronApproach POS tagger trained from a few tagged sentences. Training shuffles the sentences with
    * scala.util.Random on every iteration, and some orders tag "the" as a noun; the fixed seed keeps one good order. */
  lazy val posPath: String = {
    val tagged = Paths.get(dir, "pos.txt")
    Files.write(tagged, Seq("soft|JJ cotton|NN shirt|NN", "blue|JJ denim|NN jean|NN", "the|DT shirt|NN be|VBZ soft|JJ",
      "blue|JJ shirt|NN be|VBZ cotton|NN", "the|DT jean|NN be|VBZ blue|JJ").mkString("\n").getBytes)
    // The tagged file is read twice, once to fit the tokenizer and once to transform. This gives
    // the document, token and tags columns the tagger trains on.
    val training = new Tokenizer().setInputCols("document").setOutputCol("token")
      .fit(POS().readDataset(spark, tagged.toString)).transform(POS().readDataset(spark, tagged.toString))
    // Without this seed the training order changes between runs, and the expected tags in the
    // phrase test may not hold.
    scala.util.Random.setSeed(0)
    val model = new PerceptronApproach().setInputCols("document", "token").setOutputCol("pos").setPosColumn("tags")
      .setNIterations(10).fit(training)
    val path = Paths.get(dir, "pos").toString
    model.write.overwrite().save(path)
    path
  }

  /**
   * This is a def, so each call loads a fresh model from the saved path.
   */
  def lemmatizer: LemmatizerModel = LemmatizerModel.load(lemmatizerPath)
}

class StringTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  @Test def getLemmatizedDataGivesOneLemmaPerRow(): Unit = {
    val out = Seq("cotton shirts", "blue jeans").toDF("description")
      .transform(String.getLemmatizedData(NlpModels.lemmatizer, "description", "lemma"))
    assertEquals(Seq(("cotton shirts", "cotton"), ("cotton shirts", "shirt"), ("blue jeans", "blue"), ("blue jeans", "jean")),
      out.collect().map(r => (r.getString(0), r.getString(1))).toSeq)
  }

  @Test def extractPhrasesFromDescriptionFindsNounPhrases(): Unit = {
    val df = Seq(("1", "Soft Cotton shirts; the jeans are blue.")).toDF("id", "description")
    // This helper takes model paths rather than models. Its output keeps the input columns and
    // adds the phrases column.
    val out = df.transform(String.extractPhrasesFromDescription("description", "phrases", NlpModels.lemmatizerPath, NlpModels.posPath))
    assertEquals(Seq("id", "description", "phrases"), out.columns.toSeq)
    // The expected phrases keep the original casing and plural "shirts", and nothing is expected
    // from the sentence about the jeans.
    assertEquals(Seq("Soft Cotton shirts", "Cotton shirts"), out.first().getSeq[String](2))
  }

  @Test def extractPhrasesGivesSentencesTokensAndBigrams(): Unit = {
    val out = String.extractPhrases(Seq("Soft cotton shirt. Blue jeans.").toDF("description"))
    val r = out.select("sentence.result", "token.result", "ngrams.result").first()
    assertEquals(Seq("Soft cotton shirt.", "Blue jeans."), r.getSeq[String](0))
    assertEquals(Seq("Soft", "cotton", "shirt", ".", "Blue", "jeans", "."), r.getSeq[String](1))
    // Bigrams stay within each sentence, so none joins the first "." to "Blue".
    assertEquals(Seq("Soft cotton", "cotton shirt", "shirt .", "Blue jeans", "jeans ."), r.getSeq[String](2))
  }
}
