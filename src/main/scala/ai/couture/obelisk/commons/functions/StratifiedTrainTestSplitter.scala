package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, rand, row_number, udf}
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Stratified split the data into train and test while preserving the label ratio of Label Column
 * val splitter = new StratifiedTrainTestSplitter()
 * val stratifiedSplittedDF = splitter.setData(data).setSplitColumnName("Species").setPredictLabelColumnName("isTrain").setTrainRatio(0.8).split()
 */
class StratifiedTrainTestSplitter {

  var data: DataFrame = _
  var splitColumnName: String = _
  var predictLabelColumnName: String = _
  /**
   * Left unset, this is 0.0, so every quota is 0 and no row is marked for training.
   */
  var trainRatio: Double = _

  def setData(data: DataFrame): this.type = {
    this.data = data
    this
  }
  def setSplitColumnName(splitColumnName: String): this.type = {
    this.splitColumnName = splitColumnName
    this
  }

  def setPredictLabelColumnName(predictLabelColumnName: String): this.type = {
    this.predictLabelColumnName = predictLabelColumnName
    this
  }

  def setTrainRatio(trainRatio: Double): this.type = {
    this.trainRatio = trainRatio
    this
  }

  def split(): DataFrame = {

    // number the rows within each label, after shuffling the data with a random sort
    val w = Window.partitionBy(col(splitColumnName)).orderBy(col(splitColumnName))
    val rowNumPartitioner = row_number.over(w)

    val dfRowNum = data.sort(rand).select(col("*"), rowNumPartitioner.as("row_number"))

    // label and number of training samples for that label
    val observationsPerLabel = getNumExamplesPerClass(data.sparkSession, splitColumnName, trainRatio)(data)

    // add isTrain column if the row_number of given label is lesser than number of observations required for that label
    val addIsTrainColumn = udf((label: Double, rowNumber: Int) => rowNumber <= observationsPerLabel(label))

    // True when the row's number within its label is at most that label's training quota.
    dfRowNum.withColumn(predictLabelColumnName, addIsTrainColumn(col(splitColumnName), col("row_number")))
  }

  /**
   * Return a map containing the number of training examples per class label in the input DataFrame
   */
  private def getNumExamplesPerClass(ss: SparkSession, label: String, trainRatio: Double)
                                     (df: DataFrame): Map[Double, Long] = {
    df.groupBy(label)
      .count()
      .createOrReplaceTempView("labelCounts")

    // The cast truncates: 7 rows with a ratio of 0.8 give 5.6, so 5 training rows.
    val query = "SELECT %s AS ratioLabel, count, cast(count * %s as long) AS trainExamples FROM labelCounts"
      .format(label, trainRatio)

    val dataset = ss.sql(query).select("ratioLabel", "trainExamples")

    import ss.implicits._
    // getDouble requires the label column to be double-typed; the udf's map lookup then needs
    // every label present here.
    dataset.map(r => (r.getDouble(0), r.getLong(1))).collect().toMap
  }
}
