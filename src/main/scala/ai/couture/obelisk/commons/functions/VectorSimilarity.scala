/*
 * Finds, for each input row, the items in the same group whose vectors are most cosine-similar to
 * that row's vector, returning one (item, similar item, score) row per match. The three setters
 * must be called before getSimilarItems, which collects item vectors and group memberships to the
 * driver as maps. A UDF closure scores each row against its group and keeps the top scores, and
 * the result is exploded into rows.
 */
package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import scala.collection.mutable
import scala.collection.mutable.WrappedArray

class VectorSimilarity extends Serializable {

    private var itemColumn: String = _
    private var vectorColumn: String = _
    private var similargrouplevelColumn: String = _

    def setItemColumn(id: String): this.type = {
        this.itemColumn = id
        this
    }

    def setVectorColumn(vector: String): this.type = {
        this.vectorColumn = vector
        this
    }

    def setSimilarGroupLevelColumn(similargrouplevel: String): this.type = {
        this.similargrouplevelColumn = similargrouplevel
        this
    }

    def getSimilarItems(data: DataFrame, totalItems : Int, simItemsMax: Int): DataFrame ={
        import data.sparkSession.implicits._

        // Reads item ids as Int, so the item column must be integer-typed; if an item appears more
        // than once, toMap keeps the last vector.
        val productVectorCache = data.select(itemColumn,vectorColumn).coalesce(1)
          .collect().map(x => (x.getInt(0),x.getAs[WrappedArray[Double]](1).toArray[Double])).toMap

        val similarGroupProdCache = data.groupBy(similargrouplevelColumn).agg(collect_list(itemColumn).as("itemlist"))
          .select(similargrouplevelColumn,"itemlist").coalesce(1).
          collect().map(x => (x.getInt(0),x.getAs[WrappedArray[Int]](1)
          .toArray[Int])).toMap

        // Scores every item of the group against the vector and keeps those at or above the top-N threshold
        def getSimilar(similargrouplevel : Int , vector :  WrappedArray[Double]) ={
            if (similargrouplevel.isNaN == false) {
                // Scores are indexed by item id, so every id must lie in 0..totalItems; items
                // outside the group keep score 0.
                val pidCountArray = Array.fill[Double](totalItems + 1)(0.0)

                similarGroupProdCache.getOrElse(similargrouplevel, Array.empty[Int]).foreach(p => {
                    val secondVector = productVectorCache(p)
                    pidCountArray(p) = SimilarityScores.scoreCosine(vector, secondVector)
                })

                // Reversing the score ordering puts the lowest kept score at head, so each new
                // score only has to beat that minimum.
                val topNSimilar = new mutable.PriorityQueue[(Int, Double)]()(Ordering.by(ord).reverse)
                topNSimilar.sizeHint(simItemsMax)
                for (p <- pidCountArray.indices) {
                    // The queue holds simItemsMax + 1 entries, the item itself included; for
                    // simItemsMax 10 it holds 11.
                    if (topNSimilar.size < simItemsMax + 1)
                        topNSimilar.enqueue((p, pidCountArray(p)))
                    else if (pidCountArray(p) > topNSimilar.head._2) {
                        topNSimilar.dequeue()
                        topNSimilar.enqueue((p, pidCountArray(p)))
                    }
                }

                // For simItemsMax 2 and scores [0, 0.9, 0.5, 0.5, 0.2], the queue ends as 0.9,
                // 0.5, 0.5, so the cut-off is 0.5.
                val cutoffScore = topNSimilar.head._2

                // Every positive score tied with the cut-off is kept, so the result can exceed the
                // queue size.
                pidCountArray.zipWithIndex.filter(x => x._1 >= cutoffScore && x._1 > 0)
                    .map(x =>(x._2,x._1))

            }
            else
                Array.empty[(Int,Double)]
        }

        val simGenerator = udf(getSimilar(_:Int,_:WrappedArray[Double]))

        // explode_outer turns an empty result into a null entry, and the self-pair filter then
        // drops that row along with each item's match to itself.
        data.withColumn("itemlist",
                explode_outer(simGenerator(col(similargrouplevelColumn),col(vectorColumn))))
            .withColumn(s"sim$itemColumn",col("itemlist._1"))
            .withColumn("score",col("itemlist._2"))
            .filter(col(itemColumn) =!= col(s"sim$itemColumn"))
            .select(itemColumn,s"sim$itemColumn","score")
    }

    /**
     * Orders queue entries by score alone.
     */
    def ord(x: (Int, Double)): Double = x._2

}
