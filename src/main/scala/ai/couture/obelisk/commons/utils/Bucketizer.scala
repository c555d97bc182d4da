/*
 * Assigns each row to a bucket within its group by the percent rank of a double column, and
 * reports each bucket's value range. The setters store column names and bucket edges and must run
 * before bucketify. bucketify checks the settings, ranks values per group and turns each rank into
 * a bucket index through getBucket. It returns every input id with its bucket (null where the
 * value was null), plus one "lower-upper" range string per group and bucket.
 */
package ai.couture.obelisk.commons.utils

import java.util

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{asc, col, concat_ws, lag, max, percent_rank}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.DataFrame

class Bucketizer extends Serializable {

  private var groupColumn: String = _
  private var idColumn: String = _
  private var inputCol: String = _
  private var bucketCount: Int = 0
  private var percentileDistribution: Array[Double] = _
  private var bucketColumn: String = "bucket"
  private var rangeColumn: String = "range"

  def setGroupColumn(group: String): this.type = {
    groupColumn = group
    this
  }

  def setIdColumn(id: String): this.type = {
    idColumn = id
    this
  }

  def setInputColumn(input: String): this.type = {
    inputCol = input
    this
  }

  /**
   * Without distr the edges split ranks evenly, so 4 buckets give [0.25, 0.5, 0.75, 1.0]; a distr
   * that is passed in is kept as given.
   */
  def setNumberOfBuckets(bucketCount: Int, distr: Array[Double] = Array()): this.type = {
    require(bucketCount > 0, s"CTR104: Logical Error: Number of buckets is $bucketCount which is less than minimum 1")
    this.bucketCount = bucketCount
    this.percentileDistribution = distr
    if (distr.isEmpty) {
      // Equal percentile distribution
      this.percentileDistribution = (1 to bucketCount).map(_.toDouble / bucketCount.toDouble).toArray
    }
    this
  }

  def setOutputBucketColumn(bucket: String): this.type = {
    bucketColumn = bucket
    this
  }

  def setOutputRangeColumn(range: String): this.type = {
    rangeColumn = range
    this
  }

  def bucketify(df: DataFrame): (DataFrame, DataFrame) = {
    require(groupColumn != null, "CTR104: Brick Column is not set")
    require(idColumn != null, "CTR104: Item Column is not set")
    require(inputCol != null, "CTR104: Item Column is not set")
    // This only passes once setNumberOfBuckets has run, since that method rejects values below 1.
    require(bucketCount != 0, "CTR104: Number of buckets is not provided")
    require(df.schema(inputCol).dataType == DoubleType, s"CTR105: Column ${inputCol} is ${df.schema(inputCol).dataType}. Expected DoubleType")

    // percent_rank is (rank - 1) / (rows - 1) within each group, so the lowest value gets 0 and
    // the highest gets 1.
    val bucketWindow = Window.partitionBy(groupColumn).orderBy(asc(inputCol))

    import df.sparkSession.implicits._
    // Null values are dropped before ranking, so those ids get no bucket; the result is persisted
    // because both returned frames read it.
    val itemBuckets = df.na.drop(Array(inputCol))
      .select(idColumn, groupColumn, inputCol)
      .withColumn("percentRank", percent_rank().over(bucketWindow)).select(idColumn, "percentRank", groupColumn, inputCol)
      .as[(String, Double, String, Double)]
      .map { case (id, percentRank, brick, price) =>
        (id, getBucket(percentRank, percentileDistribution), brick, price)
      }.toDF(idColumn, bucketColumn, groupColumn, inputCol)
      .persist()

    // A range's upper end is its bucket's max value and its lower end is the previous bucket's
    // max, or 0.0 for the first bucket: maxima 10 and 20 give 0.0-10.0 and 10.0-20.0.
    val rangeWindow = Window.partitionBy(groupColumn).orderBy(bucketColumn)
    (df.select(idColumn, groupColumn)
       .join(itemBuckets.select(idColumn, bucketColumn, groupColumn), Seq(groupColumn, idColumn), "left"),

       itemBuckets.groupBy(groupColumn, bucketColumn).agg(max(inputCol).as(rangeColumn))
        .withColumn(rangeColumn, concat_ws("-", lag(rangeColumn, 1, 0.0).over(rangeWindow), col(rangeColumn)))
    )
  }

  /**
   * The distribution must be ascending for the binary search. A miss returns the insertion point.
   * With 4 buckets the edges are [.25, .5, .75, 1]: rank 0.3 maps to 1, rank 0 to 0, rank 1 to 3.
   */
  def getBucket(percentile: Double, arrPercentileDist: Array[Double]): Int = {
    val pos = util.Arrays.binarySearch(arrPercentileDist, percentile)
    // A rank equal to an edge lands in that edge's bucket, so rank 0.5 with four equal buckets
    // gives 1.
    if (pos >= 0) pos
    else -(pos) - 1
  }

}
