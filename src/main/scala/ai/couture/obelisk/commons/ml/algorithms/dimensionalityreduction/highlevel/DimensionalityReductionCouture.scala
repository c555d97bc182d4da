package ai.couture.obelisk.commons.ml.algorithms.dimensionalityreduction.highlevel

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.log4j.LogManager
import org.apache.spark.ml.feature.PCA
import org.apache.spark.sql.functions.{col, desc, row_number, struct, sum, udf}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

/**
 * Brief Dimensionality Reduction Couture offers two variations of Principal component analysis algorithm,
 * one return only the result dataframe and the other also return the feature importances
 */
object DimensionalityReductionCouture {

  val logManager = LogManager.getRootLogger
  val spark = SparkConfig.getSparkSession
  import spark.implicits._

  /**
   * A feature transformer that projects vectors to a low-dimensional space using PCA.
   *
   * @param inputCol Name of the input vector column
   * @param outputCol Name of the output vector column
   * @param data The dataframe on which the transformation is applied
   * @param pcaDim The number of dimensions in the projected space
   * @return The dataframe with an added column holding the projected features
   */
  def PCACouture(inputCol : String,
                        outputCol : String,
                        data : DataFrame,
                        pcaDim : Int) = {
    // PCA fitting and the later transform both scan the data, so it is cached first.
    data.cache
    //Fit the PCA model to the input data and return the transformed data
    new PCA()
      .setInputCol(inputCol)
      .setOutputCol(outputCol)
      .setK(pcaDim)
      .fit(data)
      .transform(data)
  }

  /**
   * A feature transformer that projects vectors to a low-dimensional space using PCA and extract the loadings and explained variance
   * to compute the importance of each feature
   *
   * @param inputCol Name of the input vector column
   * @param outputCol Name of the output vector column
   * @param data The dataframe on which the transformation is applied
   * @param pcaDim The number of dimensions in the projected space
   * @param featuresList Names of the features in the input vector, in vector order
   * @return The dataframe with an added column holding the projected features,
   *         Dataframe of the feature importances, sorted descending
   */
  def PCAWithExplanationCouture(inputCol : String,
                        outputCol : String,
                        data : DataFrame,
                        pcaDim : Int, featuresList : Seq[String]): (DataFrame, DataFrame) = {
    data.cache
    // Spark stores the pc matrix column-major, so slicing its flat array every features_length
    // values gives one row per principal component; featuresList must therefore match the input
    // vector length.
    val features_length = featuresList.length
    val pca = new PCA()
      .setInputCol(inputCol)
      .setOutputCol(outputCol)
      .setK(pcaDim)
    //Fit the PCA model to the input data
    val model_PCA = pca.fit(data)
    //Transform the input data
    val transformedData = model_PCA.transform(data)
    //Compute the explained variance vector
    var explainedVariance_PCA = model_PCA.explainedVariance.toArray.map( x => (x * 100.0 * 1000).round.toDouble / 1000)
    // Rescales so the kept components sum to 100, e.g. 60.0 and 30.0 become 66.667 and 33.333.
    explainedVariance_PCA = explainedVariance_PCA.map(_ * 100.0 / explainedVariance_PCA.sum)
    //Compute the vector of loadings
    val loadingMatrix_PCA = model_PCA.pc.toArray.grouped(features_length).toArray.map(x => x.map(y => math.abs(y)))
    //Create the loadings dataframe
    var dfL = spark.sparkContext.parallelize(loadingMatrix_PCA.zipWithIndex).toDF("features", "component")
    //Unwrap the feature vector
    dfL = dfL.select($"features".alias("_tmp"), $"component")
      .select( featuresList.zipWithIndex.map( c=> $"_tmp".getItem(c._2).alias(s"${c._1}")) :+ $"component": _*)
    // Rows are numbered in component order, taken from each row's index in the loading matrix. All
    // rows pass through one partition.
    val row_number_window = Window.orderBy("component")
    // row_number starts at 1, so the caller passes row_num - 1 to index the zero-based variance
    // array.
    val mapping_explained_variance_udf =udf { row_number: Int => explainedVariance_PCA(row_number) }
    //Add the index of the row
    dfL = dfL.withColumn("row_num", row_number().over(row_number_window))
    //Add the new explained variance column
    dfL = dfL.withColumn("explained_variance_ratio",mapping_explained_variance_udf($"row_num" - 1))
    //Rename the index column
    dfL = dfL.withColumnRenamed("row_num","principal_component")
    //Add the new weighted loadings
    dfL = dfL.withColumn("arr", struct(featuresList.map(feature => (col(s"$feature")*col("explained_variance_ratio")).alias(s"$feature")):_*)).select("principal_component", "arr.*")
    //Compute feature importance in order to plot the results
    val feature_importances = featuresList.map(feature => (feature, dfL.agg(sum(s"$feature")).collect()(0)(0).toString.toDouble))
    // Each importance is the sum, over components, of the absolute loading times that component's
    // explained-variance percentage.
    var feature_importancesDF =spark.sparkContext.parallelize(feature_importances).toDF("feature", "importance")

    feature_importancesDF = feature_importancesDF.orderBy(desc("importance"))
    //Return the transformed data and the feature importances
    (transformedData, feature_importancesDF)
  }

}
