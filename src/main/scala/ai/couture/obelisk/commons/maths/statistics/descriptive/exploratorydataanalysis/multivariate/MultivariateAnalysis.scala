/*
 * Computes multivariate summaries of Spark DataFrames: row-to-row distances that add an L1
 * distance over min-max scaled numeric columns to a count of mismatched categorical columns, a PCA
 * projection onto k components, and a reliability triple. Numeric paths assemble the columns into
 * a "features" vector before scaling or PCA. The reliability path maps every cell to +1 or -1 for
 * presence, averages their products for each column pair, and pairs that score with the mean of
 * the supplied correlation values.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate

import ai.couture.obelisk.commons.maths.statistics.descriptive.CorrelationMatrices
import org.apache.spark.ml.feature.{MinMaxScaler, VectorAssembler}
import org.apache.spark.ml.linalg.{DenseMatrix, DenseVector}
import org.apache.spark.mllib.feature.PCA
import org.apache.spark.mllib.linalg.{Vectors, VectorUDT}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.{col, explode, when}
import org.apache.spark.sql.types.{FloatType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame, Row}

class MultivariateAnalysis extends CorrelationMatrices {

  /**
   * Cells equal to any of these values count as absent, as nulls do. Because 0.0f is listed,
   * numeric zeros lower presence scores too.
   */
  override val REDUNDANT_FEATURE_VALUES = Array(0.0f, "nan", "Nan", "Nan", "na", "Na", "NA", "", " ")

  /**
   * Casting builds the expression lazily, so the catch only sees errors raised while building it.
   * On such an error the input column is returned unchanged.
   */
  def colTypeConversionHandlerToFloat(col:Column):Column={
    var newCol : Column = col
    try {
       newCol = col.cast(FloatType)
    } catch {
      case e: Throwable => println("Invalid cast operation.")
    }
    newCol
  }

  def assembleCategoricalFeatures(features:Array[String], data:DataFrame):RDD[Seq[Any]]={
    // Values keep the order of features, and categoricalDataRange compares them by position.
    // features must be non-empty because head is taken.
    data.select(features.head,features.tail:_*).rdd.map(row => row.toSeq)
  }

  def scaleData(data:DataFrame):DataFrame={
    // Bounds are fitted on the same data that is transformed. A component that is constant across
    // rows maps to 0.5.
    val scaler = new MinMaxScaler().setMin(0.0).setMax(1.0)
    scaler.setInputCol("features").setOutputCol("scaledFeatures").fit(data).transform(data)
  }

  /**
   * Returns min-max scaled values
   *
   * @param data
   * @return scaled Dataframe
   */
  def scaledData(data:DataFrame):DataFrame={
    // Every column is assembled, so all must be numeric, boolean or vector.
    val features = data.columns
    val transDf = assembleNumericalFeatures(features, data)
    scaleData(transDf)
  }

  /**
   * compute each observations distance from every other observation
   *
   * @param data
   * @return distances keyed by the pair of observation indices
   */
  def numericalDataRange(data:DataFrame, numericalFeatures:Array[String]): RDD[((Long, Long), Double)] ={
    val scaledDf = scaledData(data.select(numericalFeatures.head, numericalFeatures.tail:_*))
    // zipWithIndex gives each row an index from 0 to n-1, and the swap makes that index the key.
    val ar = scaledDf.select("scaledFeatures").rdd.map(row => row(0).asInstanceOf[DenseVector].toArray)
      .zipWithIndex.map { case (x, y) => (y, x) }

    // cartesian yields n² pairs, including self-pairs and both orders. For example, scaled rows
    // [0.2, 1.0] and [0.5, 0.0] are 0.3 + 1.0 = 1.3 apart.
    ar.cartesian(ar).map(x => ((x._1._1, x._2._1), x._1._2.zip(x._2._2).map(t => math.abs(t._1 - t._2)).sum))
  }

  def categoricalDataRange(data:DataFrame, categoricalFeatures:Array[String]): RDD[((Long, Long), Double)] ={
    val categoricalData = data.select(categoricalFeatures.head, categoricalFeatures.tail:_*)
    val dataRdd = assembleCategoricalFeatures(categoricalFeatures, categoricalData)
    // Indexes are assigned separately from numericalDataRange, and dataRange merges by them. Both
    // functions must therefore see the rows in the same order.
    val ar = dataRdd.zipWithIndex.map { case (x, y) => (y, x) }

    ar.cartesian(ar).map(x => {

      val dist = x._1._2.zip(x._2._2).map{
        // Each differing column adds 1, so ("red","S") against ("red","M") gives 1.0. Comparison
        // uses != on Any, so values of different types always differ.
        case(a,b) => if(a != b){
          1.0
        }else{
          0.0
        }
      }.sum
      ((x._1._1, x._2._1), dist)
    })
  }

  def dataRange(data:DataFrame, numericalFeatures:Array[String],  categoricalFeatures:Array[String]):(Double, RDD[((Long, Long), Double)])={
    val numericalDist = numericalDataRange(data, numericalFeatures)
    val categoricalDist = categoricalDataRange(data, categoricalFeatures)
    val tempDist = numericalDist ++ categoricalDist
    // Each (i, j) key has one numeric and one categorical entry, and their sum is the combined
    // distance.
    val dist = tempDist.groupBy(_._1).map(x => {
      (x._1, x._2.map(_._2).sum)
    })

    // Self-pairs have distance 0, so without NaN the minimum is 0 and the range is the largest
    // distance. Empty data makes head throw.
    val maxDistance = dist.sortBy(_._2, ascending = false).take(1)
    val minDistance = dist.sortBy(_._2).take(1)
    val range = maxDistance.head._2 - minDistance.head._2
    (range, dist)
  }

  def dataProjectionInKDim(data:DataFrame, k:Int, numericalFeatures:Array[String]):DataFrame = {
    val transDf = assembleNumericalFeatures(numericalFeatures, data)
    reduceDimension(transDf, Array("features"),"PCA", k)
  }

   def assembleNumericalFeatures(features:Array[String], data:DataFrame):DataFrame={
    val assembler = new VectorAssembler().setInputCols(features).setOutputCol("features")
    assembler.transform(data)
  }

   def reduceDimension(data:DataFrame, features:Array[String], method:String="PCA", k:Int):DataFrame={
     // Set when PCA succeeds; a failure of PCA is printed and thrown on to the caller.
     var df: DataFrame = null
    // Only the first listed column is read; it is converted to mllib dense vectors for the
    // RDD-based PCA.
    val rddData = data.select(features.head, features.tail:_*).rdd.map(row => row(0).asInstanceOf[org.apache.spark.ml.linalg.Vector]).map(_.toArray).map(x => Vectors.dense(x))
    val schema = new StructType().add(StructField("features", new VectorUDT))
      try{
         // k must not exceed the vector length. The result keeps only the projected vectors, and
         // other columns are dropped.
         val principalComp = new PCA(k).fit(rddData).transform(rddData).map(Row(_))
        df = spark.createDataFrame(principalComp, schema).toDF("features")

       }
      catch
        {
          case x:Exception=>
            print("java lang Exception!")
            throw x
        }
    df
  }

  def getDataReliabilityScores(data:DataFrame, categoricalFeaturesCorrDf:DataFrame, numericalFeaturesCorrDf:DataFrame, catNumCorrDf:DataFrame):(Float, Double, DataFrame)={
    val dfScore = dataPresenceScore(data)
    val dispersion = dataDispersion(categoricalFeaturesCorrDf, numericalFeaturesCorrDf, catNumCorrDf)
    (dfScore._1, dispersion, dfScore._2)
  }

  def dataPresenceScore(data:DataFrame):(Float, DataFrame)={

    val numFeatures = data.columns.length
    // The fill only touches string columns, and its "na" is then caught by the redundant list.
    // Nulls in numeric columns are caught by isNull instead.
    val binaryDf = binaryData(data.na.fill("na"))
    val coPresenceScoreDf = coPresence(binaryDf)
    // The sum covers n² scores, each in [-1, 1], and is divided by 2n², so the result lies in
    // [-0.5, 0.5]. Two fully present columns give 4 / 8 = 0.5.
    val overAllScore = coPresenceScoreDf.select("coPresenceScore").rdd.map(row => row(0).asInstanceOf[Float]).sum/(2 * math.pow(numFeatures,2))
    (overAllScore.toFloat, coPresenceScoreDf)
   }

  def binaryData(data:DataFrame):DataFrame={
    val features = data.columns
    var binaryDf = data
    features.foreach(feature => {
      binaryDf = binaryDf.withColumn(feature, valToBinaryConversion(col(feature)))
    })
    binaryDf
  }

  def valToBinaryConversion(col:Column):Column={
    // Nulls and listed values become -1 and all others 1, so the product taken per row pair is 1
    // when both cells agree on presence and -1 when only one is present.
    when(col.isNull || col.isin(REDUNDANT_FEATURE_VALUES:_*), -1.0f)
      .otherwise(1.0f)
  }

  /**
   * Each unordered pair is computed once and mirrored, diagonal included, giving n² rows. Every
   * pair runs separate Spark jobs for its sum and its count.
   */
  def coPresence(binaryData:DataFrame):DataFrame={
    val features = binaryData.columns
    val numFeatures = features.length
    var coPresenceScoreSeq = Array.empty[(String, String, Float)]
    for (i <- 0 until numFeatures){
      for (j <- i until numFeatures){
        val pairWiseCorr = pairWiseCoPresenceScore(features(i), features(j), binaryData)
        coPresenceScoreSeq = coPresenceScoreSeq ++ Array(pairWiseCorr)
        if (i != j){
          coPresenceScoreSeq = coPresenceScoreSeq ++ Array((features(j), features(i), pairWiseCorr._3))
        }
      }
    }
    import spark.implicits._
    coPresenceScoreSeq.toSeq.toDF("feature1", "feature2", "coPresenceScore")
  }

  def pairWiseCoPresenceScore(f1:String, f2:String, data:DataFrame):(String, String, Float)={
    // The product is 1 when both cells agree on presence and -1 otherwise. For example, 3
    // agreements and 1 disagreement over 4 rows give 0.5. An empty frame gives NaN.
    val v = data.select(f1,f2).withColumn("v", col(f1) * col(f2)).select("v").rdd.map(row => row(0).asInstanceOf[Float]).sum()
    val corr = v/data.count()
    (f1, f2 , corr.toFloat)
  }

  /**
   * All values are pooled, so each frame is weighted by how many correlations it holds. If all
   * three frames are empty, the result is NaN.
   */
  def dataDispersion(categoricalFeaturesCorrDf:DataFrame, numericalFeaturesCorrDf:DataFrame, catNumCorrDf:DataFrame):Double={
    // computeCorrelation gives one row per feature with its correlations in a list (corrL, or
    // correlationValues for numerical features); each value becomes one "correlation" row.
    val catCorrDf = categoricalFeaturesCorrDf.select(explode(col("corrL").cast("array<double>")).as("correlation"))
    val catCorrDfLength = catCorrDf.count()
    val catCorrSum = catCorrDf.select("correlation").rdd.map(row => row(0).asInstanceOf[Double]).sum()

    val numCorrDf = numericalFeaturesCorrDf.select(explode(col("correlationValues")).as("correlation"))
    val numCorrDfLength = numCorrDf.count()
    val numCorrSum = numCorrDf.select("correlation").rdd.map(row => row(0).asInstanceOf[Double]).sum()

    val catNumCorr = catNumCorrDf.select(explode(col("corrL").cast("array<double>")).as("correlation"))
    val catNumCorrLength = catNumCorr.count()
    val catNumCorrSum = catNumCorr.select("correlation").rdd.map(row => row(0).asInstanceOf[Double]).sum()

    (catCorrSum + numCorrSum + catNumCorrSum) / (catCorrDfLength + numCorrDfLength + catNumCorrLength)
  }

}
