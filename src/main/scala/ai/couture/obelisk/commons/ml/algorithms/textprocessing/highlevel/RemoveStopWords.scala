package ai.couture.obelisk.commons.ml.algorithms.textprocessing.highlevel

import org.apache.spark.ml.feature.StopWordsRemover
import org.apache.spark.sql.DataFrame

/** Removes English stop words from an array of strings column, through Spark ML's StopWordsRemover. */
class RemoveStopWords {
  private var inputColumn: String = _
  private var outputColumn: String = _

  def setInputColumn(input: String): this.type = {
    inputColumn = input
    this
  }

  def setOutputColumn(output: String): this.type = {
    outputColumn = output
    this
  }

  def removeStopWords(df: DataFrame): DataFrame =
    new StopWordsRemover().setInputCol(inputColumn).setOutputCol(outputColumn).transform(df)
}
