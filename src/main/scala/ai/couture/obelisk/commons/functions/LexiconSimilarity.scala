package ai.couture.obelisk.commons.functions

import ai.couture.obelisk.commons.io.SparkConfig
import ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel.RemoveStopWords
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{IntegerType, LongType}

import scala.collection.mutable

/**
  * @note This is an unsupervised algorithm, there is no need to fit the model.
  */
class LexiconSimilarity extends Serializable {
  private var idColumn : String = _
  private var brickColumn : String = _
  private var featuresColumn : String = _

  private var wordGenerator : (Array[String]) => Array[String] = feature2word

  def setItemColumn(id : String) : this.type  = {
    idColumn = id
    this
  }

  def setBrickColumn(brick : String): this.type = {
    brickColumn = brick
    this
  }

  def setFeaturesColumn(features : String) : this.type = {
    featuresColumn = features
    this
  }

  def setWordGenerator(wordGenerator : Array[String] => Array[String]) : this.type = {
    this.wordGenerator = wordGenerator
    this
  }

  def fetchNSimilar(n:Int, itemFeatures : DataFrame) : DataFrame = {
    // Suffix for the numeric id column, e.g. "sku" becomes "skuid"; "sim" is prefixed to it for
    // the matched item.
    val intIDColumn = idColumn + "id"

    val wordGeneratorUDF = udf((fv: mutable.WrappedArray[String]) => {
      wordGenerator( fv.toArray)
    })

    // extract words, mapping every item into a set of word from its features
    val stopWordsRemover = new RemoveStopWords()
        .setInputColumn("words")
        .setOutputColumn("features")

    var prodWord = itemFeatures
      .withColumn("words", wordGeneratorUDF(col(featuresColumn)))
      .drop(featuresColumn)
    prodWord = stopWordsRemover.removeStopWords(prodWord)
      .select(idColumn, brickColumn, "features")
      .withColumn("features", explode(col("features")))
      .persist()

    //define some constants
    val prodBrickCount = itemFeatures.groupBy(brickColumn).count().select(brickColumn, "count")
      .collect().map((x: org.apache.spark.sql.Row) => x.getString(0) -> x.getLong(1).toInt).toMap

    // Numeric ids are "1" + brick index + zero-padded rank within the brick. With 12 bricks and a
    // largest brick of 250 items, brick 5 and rank 42 give 105042. The leading "1" keeps padding
    // zeros through the cast to Long.
    val brickMap = prodBrickCount.keys.zipWithIndex.toMap
    val prodDigits = prodBrickCount.values.max.toString.length
    val productFormat = "%0"+prodDigits+"d"
    val brickFormat = "%0"+prodBrickCount.size.toString.length+"d"
    // Decoding 105042 with prodNumber 1000: 105042 / 1000 = 105, 105 % 100 = 5 (brick), 105042 %
    // 1000 = 42 (slot).
    val prodNumber = math.pow(10.0, prodDigits).toInt
    val brickNumber = math.pow(10.0, prodBrickCount.size.toString.length).toInt
    val brick2KeyUDF = udf((b : String) => brickMap(b))

    // create unique numeric product ids
    val prodIndex = itemFeatures.select(idColumn, brickColumn)
      .withColumn(intIDColumn,
        concat(lit("1"),
            format_string(brickFormat, brick2KeyUDF(col(brickColumn))),
            format_string(productFormat, dense_rank.over(Window.partitionBy(brickColumn).orderBy(idColumn))
              - 1)
        ).cast(LongType)).persist()

    //create unique numeric word ids
    val wordIndex = prodWord.select("features").dropDuplicates()
      .withColumn("pos", (rank().over(Window.orderBy("features"))).cast(IntegerType))

    //create word index for each product
    val indexProdWordMap = prodWord
      .join(broadcast(prodIndex.select(idColumn, intIDColumn)), idColumn)
      .join(wordIndex, "features")
      .select(intIDColumn, "pos", brickColumn)
      .persist()

    // clean unused dataframes from cache
    wordIndex.unpersist()
    prodWord.unpersist()

    // Every word's product list is collected on the driver and broadcast, so it must fit in
    // memory.
    val wordMap = indexProdWordMap.groupBy("pos").agg(collect_list(intIDColumn).as("prodlist"))
      .select("pos", "prodlist").collect()
      .map((x: org.apache.spark.sql.Row) => x.getInt(0) -> x.getAs[mutable.WrappedArray[Long]](1).toArray).toMap

    //broadcast the word map, and generate product's similarity score.
    val broadcastedWordMap = SparkConfig.getSparkSession.sparkContext.broadcast(wordMap)

    // scores every product of the given brick by the number of shared words and keeps the top n scores
    def generateSimilarityScore(words: Array[Int], brickID: String) = {
      // One counter per product of this brick, indexed by its rank minus one.
      val simScore = Array.fill(prodBrickCount(brickID)) {0}
      val brickNum = brickMap(brickID)

      for (w <- words) {
        for (p <- broadcastedWordMap.value(w)) {
          // Only products of the same brick are scored.
          if ((p / prodNumber) % brickNumber == brickNum) {
            simScore((p % prodNumber).toInt) = simScore((p % prodNumber).toInt) + 1
          }
        }
      }

      // Reversed ordering makes a min-heap, so head is the smallest of the kept scores. It keeps
      // n + 1 scores, since the item's own score is always among the top.
      val topNSimilar = new mutable.PriorityQueue[Int]()(Ordering[Int].reverse)
      topNSimilar.sizeHint(n)
      for (sc <- simScore){
        if (topNSimilar.size < n + 1) {
          topNSimilar.enqueue(sc)
        } else {
          if (sc > topNSimilar.head) {
            topNSimilar.enqueue(sc)
            topNSimilar.dequeue()
          }
        }
      }

      // Ties with the cut-off score are all kept, so more than n rows can come back, including the
      // item itself but no zero scores. The id is rebuilt as in the encoding: (100 + 5) * 1000 +
      // 42 = 105042.
      simScore.zipWithIndex.filter(x => x._1 >= topNSimilar.head && x._1 > 0).map(x => ((brickNumber + brickNum).toLong * prodNumber + x._2, x._1))
    }

    val generateSimilarityScoreUDF = udf((words: mutable.WrappedArray[Int], brick : String) => {
      generateSimilarityScore(words.toArray, brick)
    })

    // find similar products using UDF functions
    indexProdWordMap
      .groupBy(brickColumn, intIDColumn).agg(collect_list("pos").as("wordlist"))
      .withColumn("similar", explode(generateSimilarityScoreUDF(col("wordlist"), col(brickColumn))))
      .withColumn("sim"+intIDColumn, col("similar._1"))
      .withColumn("score", col("similar._2"))
      .filter(col(intIDColumn) =!= col("sim"+intIDColumn))
      .join(broadcast(prodIndex.select(intIDColumn, idColumn)),intIDColumn)
      .join(broadcast(prodIndex.select(intIDColumn, idColumn).toDF("sim"+intIDColumn,"sim"+idColumn)),"sim"+intIDColumn)
      .select(idColumn, "sim"+idColumn,brickColumn, "score")
  }

  // -----------word generators-------------

  private def feature2word(words: Array[String]): Array[String] = {
    // Letters are lower-cased first; only letters and spaces survive, so digits are dropped.
    words.filter(_ != null).flatMap(_.toLowerCase.replaceAll("[^a-z ]", "").split(" ")).distinct.filter(e => e == null || !e.equals(""))
  }
}
