package ai.couture.obelisk.commons.functions
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, explode_outer, udf}
import scala.collection.mutable

/**
 * Serializable because getSimilar calls ord on this instance, so the UDF closure carries the
 * object to executors.
 */
class WordSimilarity extends Serializable{
  private var itemColumn: String = _
  private var wordColumn: String = _

  def setItemColumn(id: String): this.type = {
    itemColumn = id
    this
  }

  def setWordColumn(word: String): this.type = {
    wordColumn = word
    this
  }

  /**
   * Word and item columns must hold Int values, and item ids must lie in 0..totalItems. The whole
   * word-to-items map is collected to the driver and shipped inside the UDF.
   */
  def getSimilarItems(data: DataFrame, totalItems:Int, simItemsMax:Int): DataFrame = {

    // Create a dictionary in the form of word -> array(products)
    val wordProdCache = data
      .groupBy(wordColumn)
      .agg(collect_list(itemColumn).as("itemlist"))
      .select(wordColumn, "itemlist")
      .collect()
      .map(row => row.getInt(0) -> row.getAs[mutable.WrappedArray[Int]](1).toArray)
      .toMap

    // Create a dictionary in the form of Product -> array(words)
    val prodWordMap = data.groupBy(itemColumn)
      .agg(collect_list(wordColumn).as("wordlist"))

    /**
     * Given an array of words, find all products associated with these words, order by frequency,
     * return top similar products along with score
     */
    def getSimilar(words: Iterable[Int]): Array[(Int, Int)] = {

      if (words == null) return new Array[(Int, Int)](0)

      // Sized totalItems+1 so an item id is its own index, with 0 included.
      val pidCountArray = Array.fill(totalItems+1)(0)
      for(w <- words) {
        for(p <- wordProdCache.getOrElse(w, Array[Int]())) {
          pidCountArray(p) = pidCountArray(p) + 1
        }
      }

      // The reversed ordering makes head the lowest count still kept.
      val topNSimilar = new mutable.PriorityQueue[(Int, Int)]()(Ordering.by[(Int, Int), Int](ord).reverse)
      topNSimilar.sizeHint(simItemsMax)

      for(p <- pidCountArray.indices) {
        if (topNSimilar.size < simItemsMax + 1) {
          topNSimilar.enqueue((p, pidCountArray(p)))
        }
        else if (pidCountArray(p) > topNSimilar.head._2) { // if count > min(counts in PQ)
          topNSimilar.dequeue()
          topNSimilar.enqueue((p, pidCountArray(p)))
        }
      }

      // Lowest count among the kept entries, used as the cutoff.
      val cutoffScore = topNSimilar.head._2

      // Returns every item at or above the cutoff that shares a word, so ties can exceed the queue
      // size. Example: cutoff 3 and counts [0,3,5,2] give (1,3),(2,5).
      pidCountArray.zipWithIndex.filter(x => x._1 >= cutoffScore && x._1 > 0).map(x => (x._2, x._1))

    }

    // Create UDF to find top N similar products
    val simGenerator: UserDefinedFunction = udf((words: mutable.WrappedArray[Int]) =>
      getSimilar(words)
    )

    // find top similar products for each product
    // Products whose result is empty come out as a null row, and the null comparison in the
    // self-match filter then drops them.
    prodWordMap.withColumn("itemlist", explode_outer(simGenerator(col("wordlist"))))
        .withColumn("sim"+itemColumn, col("itemlist._1"))
        .withColumn("score", col("itemlist._2"))
        .filter(col(itemColumn) =!= col("sim"+itemColumn))
        .select(itemColumn, "sim"+itemColumn, "score")
  }

  /**
   * Orders by count, the second element.
   */
  def ord(x: (Int, Int)): Int = x._2

}
