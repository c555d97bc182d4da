package ai.couture.obelisk.commons.functions

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.distributed.{CoordinateMatrix, RowMatrix}
import org.apache.spark.sql.{DataFrame, functions}

object SimilarityMeasureValues {
  /**
   * This function takes in a dataframe and calculates the cosine similarity between the columns in the matrix
   * @param data Numeric Dataframe
   * @return CoordinateMatrix
   */
  def similarityMatrixNew(data: DataFrame): CoordinateMatrix = {
    data.count()
    val features: Array[String] = data.columns
    val featuresLength = features.length
    val selected = data.withColumn("featuresArray", functions.array(features.map(x => data(x)): _*)).select("featuresArray")
    val vectors = selected.rdd.map(l => Vectors.dense(l(0).asInstanceOf[scala.collection.mutable.WrappedArray[Any]].toArray.map(x => x.toString.toDouble)))
    val matrix = new RowMatrix(vectors)
    // Returns the cosine similarity between each pair of columns, as an upper-triangular
    // CoordinateMatrix.
    matrix.columnSimilarities()
  }
}
