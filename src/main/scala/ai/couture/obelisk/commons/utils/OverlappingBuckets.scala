/*
 * Assigns rows to overlapping buckets within each group and returns both the bucket membership
 * rows and a per-bucket range string. Chained setters fill mutable fields, and bucketify must run
 * only after the group, id and input columns and the bucket size are set, because its require
 * checks reject unset values. With a size of one, each row is its own bucket. Otherwise a bucket
 * starts at each row position, ordered by the input column, and covers the next withinBucketCount
 * positions.
 */
package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame

/**
  * Util to bucketise a given column (and a group). Each bucket overlaps the preceding bucket, shifted by one item.
  */
class OverlappingBuckets extends Serializable {

    private var groupColumn: String = _

    private var idColumn: String = _

    private var inputCol: String = _

    /**
     * Zero means the size is unset; setWithinBucketCount accepts only positive values.
     */
    private var withinBucketCount: Int = 0

    private var bucketColumn: String = "bucket"

    private var rangeColumn: String = "range"

    //Setters
    def setGroupColumn(group: String): this.type = {
        this.groupColumn = group
        this
    }

    def setIdColumn(id: String): this.type = {
        this.idColumn = id
        this
    }

    def setInputColumn(input: String): this.type = {
        this.inputCol = input
        this
    }

    def setWithinBucketCount(withinBucketCount: Int): this.type = {
        require(withinBucketCount > 0,
            s"CTR104: Logical Error: Number of objects is $withinBucketCount which is less than minimum 1")
        this.withinBucketCount = withinBucketCount
        this
    }

    def setOutputBucketColumn(bucket: String): this.type = {
        this.bucketColumn = bucket
        this
    }

    def setOutputRangeColumn(range: String): this.type = {
        this.rangeColumn = range
        this
    }

    def bucketify(df: DataFrame): (DataFrame, DataFrame) = {

        require(groupColumn != null, s"CTR104: Brick Column is not set")
        require(idColumn != null, s"CTR104: Item Column is not set")
        require(inputCol != null, s"CTR104: Item Column is not set")
        require(withinBucketCount != 0, s"CTR104: Number of objects in a bucket is not provided")

        // Single-row buckets are numbered in id order rather than input order, and the range
        // repeats the value, so 5 gives 5-5.
        if (withinBucketCount == 1) {
            val outputBucket = df.withColumn(bucketColumn, row_number().
                over(Window.orderBy(idColumn).partitionBy(groupColumn)))
                .select(groupColumn, idColumn, inputCol, bucketColumn)

            val outputRange = outputBucket
                .withColumn(rangeColumn, concat_ws("-", col(inputCol), col(inputCol)))
                .select(groupColumn, bucketColumn, rangeColumn)

            (outputBucket, outputRange)
        }
        else {

            // rn is the 1-based position by input value within the group, and maxVal is the
            // group's row count.
            val dfInp = df.withColumn("rn", row_number().
                over(Window.orderBy(inputCol).partitionBy(groupColumn)))
                .withColumn("maxVal", max("rn").over(Window.partitionBy(groupColumn)))

            // Row numbers x, x+1, ..., x+withinBucketCount-1 belonging to the bucket starting at x
            val getNextNCounts = udf((x: Int) => {
                var arr = Array[Int]()
                for (i <- 0 until withinBucketCount) {
                    arr = arr :+ (x + i)
                }
                arr
            })

            val flatMapOutput = dfInp.selectExpr(groupColumn, s"rn as $bucketColumn")
                .withColumn("rn", explode(getNextNCounts(col(bucketColumn))))

            // Positions past the group end find no match and leave maxVal null, so the filter
            // drops them. It also drops the bucket that starts at the last row, unless the group
            // has one row. For example, four rows with size 2 give buckets 1 {1,2}, 2 {2,3} and 3
            // {3,4}.
            val outputBucket = broadcast(dfInp)
                .join(flatMapOutput, Seq(groupColumn, "rn"), "right")
                .filter(col(bucketColumn) < col("maxVal") || col("maxVal") === 1)
                .select(groupColumn, idColumn, inputCol, bucketColumn)

            // Each bucket's range is the minimum and maximum input value joined by a dash, so
            // values 3 and 7 give 3-7.
            val outputRange = outputBucket
                .groupBy(groupColumn, bucketColumn)
                .agg(min(inputCol).as("min"), max(inputCol).as("max"))
                .withColumn(rangeColumn, concat_ws("-", col("min"), col("max")))
                .select(groupColumn, bucketColumn, rangeColumn)

            (outputBucket, outputRange)
        }
    }
}
