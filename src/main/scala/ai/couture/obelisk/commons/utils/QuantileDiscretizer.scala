package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType

/**
 * Each output row is one range [min, max] of numberColumn in a bucket, with the values seen in it.
 */
class QuantileDiscretizer(
                           bucketCount: Int = 2,
                           numberColumn: String = "number",
                           valueColumn: String = "values",
                           bucketColumn: String = "range"
                         ) {

  private val numberOfBuckets = bucketCount
  private val inputCol = numberColumn
  private val valueCol = valueColumn
  private val outputCol = bucketColumn

  // create buckets of range by using values from numberColumn, numberOfBuckets determines number of buckets created
  private val quantileDiscretizer = new org.apache.spark.ml.feature.QuantileDiscretizer()
    .setNumBuckets(numberOfBuckets)
    .setInputCol(inputCol)
    .setOutputCol("bucket")

  /**
   * returns a dataframe which has ranges of values from numberColumn
   * and a list of values from valueColumn which belong to that range
   * and sorted in decreasing order of their frequency.
   * @param df input dataframe
   *
   * @return DataFrame with columns bucketColumn and valueColumn
   */
  def getBucketWiseValues(df: DataFrame): DataFrame = {
    // group values in each bucket along with their count and minimum and maximum value in the bucket.
    var fitted = quantileDiscretizer.fit(df).transform(df)
      .withColumn("bucket", col("bucket").cast(IntegerType))
      .groupBy("bucket")
      .agg(min(inputCol).as("low"), max(inputCol).as("high"), count(inputCol).as("total"), collect_list(valueCol).as(valueCol))
      .withColumn(outputCol, array(col("low"), col("high")))
      .drop("low", "high")

    // for each bucket, create a list of values in that bucket along with their frequency of occurrence
    fitted = fitted.withColumn(valueCol, explode(col(valueCol)))
      .groupBy(outputCol, valueCol, "total").count()
      .withColumn("count", round(col("count") / col("total"), 3))
      .filter(col("count") >= 0.01)
      .sort(desc("count"))
      .withColumn(valueCol, array(valueCol, "count")).drop("count", "total")
      .sort(desc("count"))

    // Collects [value, share] pairs per range, largest share first; the grouping does not keep the
    // sort above, so the list is sorted here. Share is the value's count over the bucket total,
    // rounded to 3 places. For example, 7 of 200 gives 0.035. Shares under 0.01 are already
    // dropped.
    fitted = fitted
      .groupBy(outputCol)
      .agg(array_sort(collect_list(valueCol), (l, r) => signum(r(1).cast("double") - l(1).cast("double")).cast("int")).as(valueCol))

    fitted
  }

}
