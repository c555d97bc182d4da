package ai.couture.obelisk.commons.maths.evaluationmetrics.topicmodeling

import scala.collection.mutable
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import scala.math.log10
import scala.collection.mutable.ListBuffer

object CoherenceMetrics {
  /**
    * @param corpus            This contains the topic description whose word-pair co-occurrences are to be found.
    * @param descriptionColumn The topic description column in the corpus
    * @param topicWordsWeight  List of dataframe having column of topic-words and weights
    * @param evaluationMetric  Choosing between `extrinsic` and `intrinsic` metrics
    * @return DataFrame        Returns a dataframe with the number of topics and the average coherence score per topic
    */

  def coherenceMetrics(corpus: DataFrame,
                       descriptionColumn: String = "topicDescription",
                       topicWordsWeight: List[DataFrame],
                       evaluationMetric: String): DataFrame = {

    // Counts below are document frequencies: combinations yields each distinct word or word pair
    // once per description, however often it repeats. Both maps are collected to the driver and
    // shipped inside the scoring UDF.
    val spark = corpus.sparkSession
    import spark.implicits._

    // finding the unigram frequencies
    val uniGramFreq = corpus
      .select(explode(pairsUdf(1)(col(descriptionColumn))).as("candidates"))
      .groupBy("candidates")
      .agg(count("candidates").as("freq"))
      .withColumn("candidates", concat_ws(":", sort_array(col("candidates"))))
      .select("candidates", "freq")
      .collect()
      .map(x => (x.getString(0), x.getLong(1)))
      .toMap

    // finding the bigram frequencies
    val biGramFreq = corpus
      .select(explode(pairsUdf(2)(col(descriptionColumn))).as("candidates"))
      .groupBy("candidates")
      .agg(count("candidates").as("freq"))
      .withColumn("candidates", sort_array(col("candidates")))
      .select(col("candidates").getItem(0), col("candidates").getItem(1), col("freq"))
      .collect()
      .map(x => ((x.getString(0), x.getString(1)), x.getLong(2)))
      .toMap

    // finding number of documents (size of corpus)
    val noOfDocuments = corpus.count

    var topicScoreList = new ListBuffer[(Long, Double)]()
    topicWordsWeight.par.foreach { DF: DataFrame =>

      val totalCoherentScore = DF
        .withColumn("coherenceScore",
          ScoreUdf(uniGramFreq, biGramFreq, noOfDocuments, evaluationMetric)(col("topicWords")))
        .select("coherenceScore")
        .agg(sum("coherenceScore"))
        .head
        .getDouble(0)

      val noOfTopics = DF.count
      // the foreach runs in parallel, so appends to the shared buffer are serialized
      topicScoreList.synchronized {
        topicScoreList ++= List((noOfTopics, totalCoherentScore / noOfTopics))
      }
    }
    // Rows follow the order the parallel tasks finished in, not the input list order.
    topicScoreList
      .toDF("numtopics", "score")
  }

  // UDF returning all n-word combinations of a word sequence
  private def pairsUdf(n: Int): UserDefinedFunction = udf { arr: mutable.Seq[String] => arr.combinations(n).toArray }

  // UDF for finding the coherence score
  private def ScoreUdf(uniGramFreq: Map[String, Long],
                       biGramFreq: Map[(String, String), Long],
                       noOfDocuments: Long,
                       evaluationMetric: String): UserDefinedFunction = udf { arr: mutable.Seq[String] =>
    // Sorting each pair matches the sort_array order used for the bigram keys, so lookups find the
    // pair whichever way round it appears.
    val combinations = arr.combinations(2).toArray.map(_.sorted)

    var intrinsic = 0.0
    var extrinsic = 0.0

    for (combo <- combinations) {
      val firstElement = combo(0)
      val secondElement = combo(1)
      // A pair never seen together in the corpus counts as zero co-occurrences.
      val bothElementsCount = if (biGramFreq.keys.toList.contains((firstElement, secondElement))) biGramFreq(firstElement, secondElement) else 0L
      // For example, 3 co-occurrences and a first-word count of 7 gives log2(4/7) ≈ -0.81. A word
      // absent from the corpus makes this lookup throw.
      intrinsic = intrinsic + (log10((bothElementsCount + 1.0) / uniGramFreq(firstElement)) / log10(2.0))
      // For example, 2 co-occurrences, 100 documents and word counts of 10 and 20 give
      // log2(201/200) ≈ 0.007.
      extrinsic += log10(((bothElementsCount * noOfDocuments) + 1.0) / (uniGramFreq(firstElement) * uniGramFreq(secondElement))) / log10(2.0)
    }
    // Any value other than "extrinsic", in any case, selects intrinsic.
    evaluationMetric.toLowerCase() match {
      case "extrinsic" => extrinsic
      case _ => intrinsic
    }
  }
}
