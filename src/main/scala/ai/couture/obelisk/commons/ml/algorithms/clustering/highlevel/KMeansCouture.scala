package ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel

import ai.couture.obelisk.commons.io.DFToParquet
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.mllib.clustering.{KMeans => MLlibKMeans}
import org.apache.spark.sql.DataFrame

/**
 * K-means over a range of cluster counts, through Spark ML's KMeans. For each count k it writes the
 * predictions (the input columns and the prediction column) to checkPointPath/k, the model to
 * modelSavePath/k, and the evaluation of every k to summaryPath.
 */
class KMeansCouture {
  private var maxIterations: Int = 20
  private var clusterPredictColumnName: String = "prediction"
  private var initSteps: Int = 2
  private var minClusterCount: Int = 2
  private var maxClusterCount: Int = 2
  private var kSkip: Int = 1
  private var idFeaturesDF: DataFrame = _
  private var featureColumnName: String = "features"
  private var clusterInit: String = MLlibKMeans.K_MEANS_PARALLEL
  private var modelSavePath: String = _
  private var checkPointPath: String = _
  private var summaryPath: String = _
  private var evaluationMetric: String = "wsse"
  private var seed: Long = 1L
  private var convergenceTolerance: Double = 1e-4
  private var clusterSizes: Array[Int] = Array.empty

  def setMaxIterations(maxIterations: Int): this.type = { this.maxIterations = maxIterations; this }

  def setClusterPredictColumnName(name: String): this.type = { this.clusterPredictColumnName = name; this }

  def setInitSteps(initSteps: Int): this.type = { this.initSteps = initSteps; this }

  def setMinClusterCount(count: Int): this.type = { this.minClusterCount = count; this }

  def setMaxClusterCount(count: Int): this.type = { this.maxClusterCount = count; this }

  def setKSkip(kSkip: Int): this.type = { this.kSkip = kSkip; this }

  def setIDFeaturesDF(df: DataFrame): this.type = { this.idFeaturesDF = df; this }

  def setFeatureColumnName(name: String): this.type = { this.featureColumnName = name; this }

  /** "k-means||" (MLlib's KMeans.K_MEANS_PARALLEL) or "random". */
  def setClusterInit(init: String): this.type = { this.clusterInit = init; this }

  def setModelSavePath(path: String): this.type = { this.modelSavePath = path; this }

  def setCheckPointPath(path: String): this.type = { this.checkPointPath = path; this }

  def setSummaryPath(path: String): this.type = { this.summaryPath = path; this }

  /** "wsse": the within-cluster sum of squared errors. */
  def setEvaluationMetric(metric: String): this.type = { this.evaluationMetric = metric; this }

  def setSeed(seed: Long): this.type = { this.seed = seed; this }

  def setConvergenceTolarence(tolerance: Double): this.type = { this.convergenceTolerance = tolerance; this }

  /** The cluster counts to fit; when empty, minClusterCount to maxClusterCount by kSkip. */
  def setClusterSizes(sizes: Array[Int]): this.type = { this.clusterSizes = sizes; this }

  /**
   * Fits k-means for every cluster count asked and writes predictions, models and the summary.
   *
   * @return the summary: one row per cluster count k with its evaluation metric
   */
  def getOptimalCluster(): DataFrame = {
    val spark = idFeaturesDF.sparkSession
    import spark.implicits._
    val sizes = if (clusterSizes.nonEmpty) clusterSizes.toSeq else minClusterCount to maxClusterCount by kSkip
    val summary = sizes.map { k =>
      val model = new KMeans().setK(k).setMaxIter(maxIterations).setInitSteps(initSteps).setInitMode(clusterInit)
        .setSeed(seed).setTol(convergenceTolerance).setFeaturesCol(featureColumnName)
        .setPredictionCol(clusterPredictColumnName).fit(idFeaturesDF)
      model.write.overwrite().save(s"$modelSavePath/$k")
      DFToParquet.putDF(s"$checkPointPath/$k", model.transform(idFeaturesDF))
      val score = evaluationMetric match {
        case "wsse" => model.summary.trainingCost
        case other => throw new IllegalArgumentException(s"Evaluation metric $other is not supported")
      }
      (k, score)
    }.toDF("k", evaluationMetric)
    DFToParquet.putDF(summaryPath, summary)
    summary
  }
}
