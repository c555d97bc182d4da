package ai.couture.obelisk.commons.maths.statistics.descriptive

import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.linalg.{DenseMatrix, Vector}
import org.apache.spark.ml.stat.Correlation
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix}
import org.apache.spark.sql.functions.{col, collect_list, count, lit, log2, _}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{DataFrame, SparkSession, functions}

import scala.collection.mutable.WrappedArray
import scala.util.Try

class CorrelationMatrices() {

  val REDUNDANT_FEATURE_VALUES = Array(0.0, "nan", "Nan", "Nan", "na", "Na", "NA", "", " ")

  val spark: SparkSession = SparkSession
    .builder()
    .getOrCreate()
  import spark.implicits._

  val stringTupleUdf = functions.udf((a:String,b:String)=>Array(a,b))
  /**
   * Takes the first element of each packed pair, the feature name. splitterTail takes the second,
   * the correlation string.
   */
  val splitterHead = functions.udf((a : WrappedArray[WrappedArray[String]]) => a.map(x => x.head))
  val splitterTail = functions.udf((a : WrappedArray[WrappedArray[String]]) => a.map(x => x.tail.head))

  /**
    * Return numerical,categorical and mixed (cat-num) correlation dataframe
    *
    * @param dataSummary : Data summary dataframe
    * @param data : Input raw dataframe
    * @param importantCatFeatureDf : Dataframe with list of important categorical features
    * @param importantNumFeatureDf : Dataframe with list of important numerical features
    * @return (DataFrame, DataFrame,DataFrame) : Return numerical,categorical and mixed (cat-num) correlation dataframe
    *
    */
  def computeCorrelation(dataSummary : org.apache.spark.sql.DataFrame,data : org.apache.spark.sql.DataFrame,
                         importantCatFeatureDf : org.apache.spark.sql.DataFrame,importantNumFeatureDf : org.apache.spark.sql.DataFrame) : (org.apache.spark.sql.DataFrame, org.apache.spark.sql.DataFrame,org.apache.spark.sql.DataFrame) = {

    val catFeatureCount = importantCatFeatureDf.count()
    val numFeatureCount = importantNumFeatureDf.count()

    // These empty frames are returned as they are when the matching feature list is empty.
    var categoricalFeaturesCorrDf : org.apache.spark.sql.DataFrame = Seq.empty[Array[Double]].toDF("corrL")
    var numericalFeaturesCorrDf : org.apache.spark.sql.DataFrame = Seq.empty[(String,Array[Double])].toDF("numericalFeatures","correlationValues")
    var catNumCorrDf : org.apache.spark.sql.DataFrame = Seq.empty[String].toDF()

    // getString requires the column to hold strings.
    val filteredCategoricalFeatures = importantCatFeatureDf.select(col("significantDiscreteVariable")).rdd.map(_.getString(0)).collect()
    val filteredNumericalFeatures = importantNumFeatureDf.select(col("significantContinuousVariable")).rdd.map(_.getString(0)).collect()

    if(catFeatureCount > 0){
      categoricalFeaturesCorrDf = categoricalFeaturesCorr(data,filteredCategoricalFeatures)
    }else{
      println("Categorical feature count is 0.")
    }

    if(numFeatureCount > 0) {
      numericalFeaturesCorrDf = numericalFeaturesCorr(data,filteredNumericalFeatures)
    }else{
      println("Numerical feature count is 0.")
    }

    // Cat-num pairs exist only when both lists are non-empty.
    if(catFeatureCount > 0 && numFeatureCount > 0) {
      catNumCorrDf = corrBtwCatAndNumFeatures(data,filteredNumericalFeatures,filteredCategoricalFeatures,dataSummary)
    }else{
      println("Either categorical features count is 0 or numerical  features or both.")
    }

    (numericalFeaturesCorrDf,categoricalFeaturesCorrDf,catNumCorrDf)
  }

  /**
    * Compute correlation between categorical and numerical features in a given dataframe
    *
    * @param data : input dataframe
    * @param numericalFeatures : Sequence of numerical features in input dataframe
    * @param categoricalFeatures : Sequence of categorical features in input dataframe
    * @param summary : data summary dataframe of input dataframe
    * @return corrDf : dataframe with correlation value for each feature pairs of categorical and numerical feature
    */
  def corrBtwCatAndNumFeatures(data : org.apache.spark.sql.DataFrame, numericalFeatures : Array[String],
                               categoricalFeatures : Array[String], summary : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {
    var corrArr = Array.empty[(String, String, Double)]
    val allPairs = catNumFeaturePairs(categoricalFeatures,numericalFeatures).par
    // Pairs run on a parallel collection, and each one issues its own Spark jobs.
    for(pair <- allPairs) {
      var corr : Double = 0.0
      try {
        corr = pairWiseCatNumCorr(pair, data, summary)
      }catch{
        // The pair is still recorded, with correlation 0.0.
        case x: NumberFormatException => {
          println("NumberFormatException for pair: ", pair)
        }
      }
      // pairs are processed in parallel, so appends to the shared array are serialized
      this.synchronized {
        corrArr ++= Array((pair._1, pair._2, corr))
      }
    }
    val corrArray = corrArr.map(x => (x._1, x._2, x._3.toString))
    var corrDf = corrArray.toSeq.toDF("feature1", "feature2", "correlation")
    // Correlations are stringified so stringTupleUdf can pack them with the feature name. Head and
    // tail come from the same collected list, so featL and corrL stay aligned by index.
    corrDf = corrDf.withColumn("zipped",stringTupleUdf(col("feature2"),col("correlation"))).groupBy(col("feature1"))
      .agg(collect_list("zipped").as("zipped")).withColumn("featL", splitterHead(col("zipped")))
      .withColumn("corrL", splitterTail(col("zipped"))).drop("zipped")
    corrDf
  }

  /**
    * Exhaustively combine categorical and numerical features to form pairs of cat-num features in a dataset
    *
    * @param categoricalFeatures : Sequence of categorical features in input dataframe
    * @param numericalFeatures : Sequence of numerical features in input dataframe
    * @return [String,String] : Array of tuple of pairs of features
    */
  def catNumFeaturePairs(categoricalFeatures : Array[String], numericalFeatures : Array[String]) : Array[(String,String)] = {

    var pairs = Array.empty[(String, String)]
    for(catFeature <- categoricalFeatures) {
      // The categorical feature always comes first in each pair, which is the order
      // pairWiseCatNumCorr reads.
      for(numerFeature <- numericalFeatures){
        val pair = Array((catFeature,numerFeature))
        pairs = pairs ++ pair
      }
    }
    pairs
  }

  /**
    * Compute pair-wise correlation between categorical and numerical feature
    *
    * @param featurePair : Tuple of categorical and numerical feature
    * @param data : Input dataframe
    * @param summary : Data summary dataframe of input dataframe
    * @return Double : pair-wise correlation value between categorical and numerical feature
    */
  def pairWiseCatNumCorr(featurePair : (String,String), data : org.apache.spark.sql.DataFrame, summary : org.apache.spark.sql.DataFrame) : Double = {
    val catFeature = featurePair._1
    val numericalFeature = featurePair._2
    var df = data.select(catFeature,numericalFeature)
    // Try yields NaN when the column has no non-null values or a value that does not parse as a
    // double.
    val maxVal = Try(df.select(numericalFeature).agg(max(numericalFeature)).collect.map(r => r(0).toString.toDouble).head).getOrElse(Double.NaN)
    val minVal = Try(df.select(numericalFeature).agg(min(numericalFeature)).collect.map(r => r(0).toString.toDouble).head).getOrElse(Double.NaN)
    val range = Try((maxVal - minVal)).getOrElse(Double.NaN)
    // Nulls are excluded, so only real categories set the number of bins.
    val distinctCount = df.select(catFeature).filter(col(catFeature).isNotNull).na.drop().dropDuplicates().count().toInt
    val binRange = range / distinctCount
    var bins = {
      // The lower bound sits slightly below minVal so the minimum is caught by the inclusive
      // between. When minVal is 0 a relative offset would be zero, so a fixed offset is used
      // instead.
      if(minVal != 0) {
        Array((minVal - math.abs(minVal) / 1000000, minVal + binRange))
      }else{
        Array((minVal - 0.000001, minVal + binRange))
      }
    }
    val eps = 0.000001
    for(b <- 1 until (distinctCount - 1)){
      // between is inclusive at both ends, so eps moves each lower bound just past the previous
      // upper bound and keeps the bins from overlapping.
      val bin = ((minVal + binRange * b) + eps, minVal + (1+b)*binRange)
      bins = bins ++ Array(bin)
    }
    // The last bin starts just above the previous upper bound and always ends at maxVal. So with
    // minVal 0, maxVal 10 and distinctCount 5, binRange is 2 and the bins are (-0.000001, 2),
    // (2.000001, 4), (4.000001, 6), (6.000001, 8) and (8.000001, 10).
    bins = bins ++ Array((bins.last._2 + eps, maxVal))
    // monotonically_increasing_id gives unique ids, not consecutive ones, so the labels only tell
    // the bins apart.
    val boundDf = bins.toSeq.toDF("lb","ub").withColumn("class",monotonically_increasing_id).withColumn("class",concat(lit("class"),col("class")))

    // This inner join drops rows whose value is null or lands in one of the eps-wide gaps between
    // bins.
    df = df.join(boundDf,col(numericalFeature).between(col("lb"),col("ub")),"inner").drop("lb","ub").select(catFeature,"class")

    var corr : Double = 0.0
    try {
      corr = Try(cramerVCorr(df)).getOrElse(0.0)
    }catch{
      case x: NoSuchElementException => {
        println("NoSuchElementException occured for pair: ", featurePair)
      }
    }
    return corr
  }

  /**
    * Calculate cramer-v correlation which is derived from pearson's chi-square statistic for sample-size corrected
    * nominal-nominal pair wise feature association
    *
    * @param data : Input dataframe
    * @return Double : cramer-v correlation value
    */

  def cramerVCorr(data : DataFrame) : Double = {
    // crosstab puts the first column's values in a leading label column, so that column is sliced
    // off before the counts are assembled.
    val contingencyTable = data.stat.crosstab(data.columns(0), data.columns(1))
    val col = contingencyTable.columns
    val featureArr : Array[String] = col.slice(1,col.length)
    val assembler = new VectorAssembler().setInputCols(featureArr).setOutputCol("jointFreq")
    val ctTrans = assembler.transform(contingencyTable.select(featureArr.head,featureArr.tail: _*)).select("jointFreq")
    val rdd = ctTrans.select("jointFreq").rdd.zipWithIndex.map { case(row,index) =>
      IndexedRow(index,Vectors.dense(row.getAs[Vector](0).toDense.toArray))
    }
    val mat = new IndexedRowMatrix(rdd)
    val rows =  mat.rows.map { case row =>
      (row.index,row.vector.toArray)
    }
    val rowWiseSum = rows.map(x => (x._1,x._2.sum))
    val n = rowWiseSum.map(_._2).sum
    val blockMat = mat.toBlockMatrix().cache()
    val matT = blockMat.transpose.toIndexedRowMatrix()
    val cols = matT.rows.map { case row =>
      (row.index,row.vector.toArray)
    }
    val colWiseSum = cols.map(x => (x._1,x._2.sum))
    // Expected count is row total times column total over n. For example, a row total of 30, a
    // column total of 20 and n of 100 give 6.
    // groupBy returns the rows and each row's values in no fixed order, so the values are sorted by
    // column index and observed rows are joined to expected rows by row index.
    val expectedVal = rowWiseSum.cartesian(colWiseSum).map{ case(x,y) => ((x._1,y._1),(x._2*y._2)/n)}.groupBy(_._1._1).map(x => (x._1,x._2.toArray.sortBy(_._1._2).map(_._2)))
    val chiSq = rows.join(expectedVal).values.map{ case(x,y) => x.zip(y).map{ case(a,b) => Math.pow(a-b,2)/b}}.map(x => Try(x.sum).getOrElse(0.0)).sum
    val k = col.size - 1
    val r = contingencyTable.count()
    // V is sqrt(chiSq / (n * min(k-1, r-1))). If either feature has a single category, the
    // denominator is 0 and the result is NaN or infinity, not 0.
    Math.sqrt(chiSq/(n*Math.min(k-1,r-1)))

  }

  /**
    * Compute correlation between numerical features in a given dataframe
    *
    * @param data : input dataframe
    * @param numericalFeatures : Sequence of numerical features in input dataframe
    * @return numCorrDf : dataframe with correlation value for each numerical feature pairs
    */

  def numericalFeaturesCorr( data : DataFrame, numericalFeatures : Array[String]) : DataFrame  = {

    val dataWithNumericalFeatures : DataFrame = {
      val numDf = data.select(numericalFeatures.head,numericalFeatures.tail: _*)
      numericalFeatures.foldLeft(numDf) { (memoDF, colName) =>
        // Every character other than a digit, '.', '-' or '|' becomes "0.0"; a value that then does
        // not cast to a double is set to 0.0 by na.fill.
        memoDF.withColumn(colName, regexp_replace(col(colName), "[^0-9|.-]", "0.0").cast(DoubleType))
      }.na.fill(0.0)
    }

    val assembler = new VectorAssembler().setInputCols(numericalFeatures).setOutputCol("numericalFeatures")
    val df = assembler.transform(dataWithNumericalFeatures).select("numericalFeatures")
    val correlationMatrix = Correlation.corr(df, "numericalFeatures")
    // DenseMatrix.toArray is column-major. The correlation matrix is symmetric, so cutting it into
    // rows below gives the same values.
    val numCorr = correlationMatrix.rdd.map(_(0).asInstanceOf[DenseMatrix]).map(_.toArray).collect()(0)
    val numericalFeatureCount = numericalFeatures.length
    val matrix = Array.ofDim[Double](numericalFeatureCount,numericalFeatureCount)

    for (i <- 0 until numericalFeatureCount){
      matrix(i) = numCorr.slice(i*numericalFeatureCount,(i+1)*numericalFeatureCount)
    }
    // ord records each feature's position in the input array, and that position is also its column
    // in the matrix.
    val seq = numericalFeatures.zip(matrix).zipWithIndex.map { case ((f, v), i) => (f, v,i) }.toSeq
    seq.toDF("numericalFeatures", "correlationValues","ord")
  }

  /**
    * Compute correlation between categorical features in a given dataframe
    *
    * @param data : input dataframe
    * @param categoricalFeatures : Sequence of categorical features in input dataframe
    * @return correlationMatrix : dataframe with correlation value for each categorical feature pairs
    */

  def categoricalFeaturesCorr( data : DataFrame, categoricalFeatures : Array[String]) : DataFrame  = {
    val dataWithCategoricalFeatures : DataFrame = data.select(categoricalFeatures.head,categoricalFeatures.tail: _*).na.fill("NaN")
    corrBtwCategoricalFeatures(dataWithCategoricalFeatures,categoricalFeatures)
  }

  /**
    * Compute correlation between categorical features of a given dataframe
    *
    * @param data : input dataframe
    * @param features : categorical features of input  dataframe
    * @return corrDf : correlation dataframe for input categorical features
    */

  def corrBtwCategoricalFeatures(data : org.apache.spark.sql.DataFrame,features : Array[String]) : org.apache.spark.sql.DataFrame = {
    var corrArr = Array.empty[(String, String, Double)]
    val allPairs = exhaustiveOrdPairs(features)
    for(pair <- allPairs) {
      val ordCorr = pairWiseCatCorr(pair,data)
      // The order is swapped, so feature1 is the second element of the pair that was scored.
      corrArr ++= Array((pair._2,pair._1, ordCorr))
    }
    val corrArray = corrArr.map(x => (x._1, x._2, x._3.toString))
    var corrDf = corrArray.toSeq.toDF("feature1", "feature2", "correlation")
    // Self-pairs are never scored, so a correlation of 1.0 is added for each feature's diagonal
    // entry.
    val added = features.zip(features).toSeq.toDF("feature1","feature2").withColumn("correlation",lit("1.0"))
    corrDf = corrDf.union(added).withColumn("zipped",stringTupleUdf(col("feature2"),col("correlation"))).groupBy(col("feature1"))
      .agg(collect_list("zipped").as("zipped")).withColumn("featL", splitterHead(col("zipped")))
      .withColumn("corrL", splitterTail(col("zipped"))).drop("zipped")
    corrDf

  }

  /**
    * Exhaustively combine features to form all possible feature pairs in a dataset
    *
    * @param features : input features of a dataframe
    * @return [String,String] : Array of tuple of pairs of features
    */
  def exhaustiveOrdPairs(features : Array[String]) : Array[(String,String)] = {

    var pairs = Array.empty[(String, String)]
    val numFeatures = features.length
    for (i <- 0 until numFeatures) {
      // Both orders of each pair are kept because Theil's U is asymmetric. Three features give six
      // pairs, and self-pairs are left out.
      for (j <- i + 1 until numFeatures) {
        val pair1 = Array((features(i), features(j)))
        val pair2 = Array((features(j), features(i)))
        pairs = pairs ++ pair1 ++ pair2
      }
    }
    pairs

  }

  /**
    * Call appropriate correlation function and return correlation value for pair-wise categorical features
    *
    * @param featurePair : input features of a dataframe
    * @param data : input dataframe
    * @return Double : correlation value for input pair-wise categorical features
    */
  def pairWiseCatCorr(featurePair : (String,String), data : DataFrame) : Double = {
    val f1 = featurePair._1
    val f2 = featurePair._2
    theilsCorr(data.select(f1,f2))
  }

  /**
    * Calculate Theil's U value also known as uncertainty correlation value for input pair-wise categorical features
    *
    * @param data : input dataframe
    * @return Double : correlation value for input pair-wise categorical features
    */
  def theilsCorr(data : DataFrame) : Double = {
    val colNames = data.columns
    val f1 = colNames.head
    val f2 = colNames.tail.head
    var d = data.groupBy(f1,f2).count().cache()
    val totalCount = data.count()
    d = d.withColumn("prob", col("count") / totalCount)
    val dy = data.groupBy(f2).agg(count(f2).as("yFreq"))
    var D = dy.join(d,Seq(f2),"outer")
    D = D.withColumn("pxy",col("count") / col("yFreq"))
    val dx = data.groupBy(f1).agg(count(f1).as("xFreq"))
    D = D.join(dx,Seq(f1),"outer")
    D.persist()
    // The same log2(D.count()) divisor is also used for PxLogPx. Both sums share that base, so the
    // ratio below does not depend on it.
    D = D.withColumn("lnPxy",log2(col("pxy"))/log2(lit(D.count().toDouble)))
    D = D.withColumn("term",(col("lnPxy")*col("prob")))
    // H(X) is summed over dx, one row per x value; D holds one row per (x, y) pair.
    val totalCountX = dx.select(col("xFreq")).rdd.map(x => x(0).toString.toDouble).reduce(_+_)
    val px = dx.withColumn("Px",col("xFreq")/totalCountX)
      .withColumn("PxLogPx",(col("Px")*log2(col("Px")))/log2(lit(D.count())))
    val s1 = Try(px.select(col("PxLogPx")).na.fill(0.0).rdd.map(x => x(0).toString.toDouble).reduce(_+_)).getOrElse(0.0)
    val s2 = Try(D.select(col("term")).na.fill(0.0).rdd.map(x => x(0).toString.toDouble).reduce(_+_)).getOrElse(0.0)
    val eps = 0.0000001
    // eps keeps the division finite when s1 is 0, for example when f1 holds a single value.
    (s1 - s2)/(s1 + eps)

  }

  /**
    * Return categorical features from data summary dataframe after filtering based on expected frequency
    *
    * @param dataSummary : Data summary dataframe
    * @return Array[String] : list of categorical features after filtering based on expected frequency
    */

  def filterCategoricalFeature( dataSummary : org.apache.spark.sql.DataFrame) : Array[String] = {

    val cols = dataSummary.columns
    val features = cols.slice(1,cols.length)
    // collect()(0) throws if the summary has no row with this label.
    val expectedFreq = dataSummary.filter(col("summary") === "ExpectedFeatureValFreq").drop("summary").rdd.map(_.toSeq).collect()(0)
    val typeTag = dataSummary.filter(col("summary") === "IsCategorical").drop("summary").rdd.map(_.toSeq).collect()(0)
    val zippedFeatureAndTagWithEF = features.zip(typeTag).zip(expectedFreq)
    val filteredFreq = zippedFeatureAndTagWithEF.filter(_._1._2 != "0.0").map(_._2.toString).filter(_ != "-").map(_.toDouble).filter(_ >= 2.0)
    // With no qualifying frequencies this is 0/0, which is NaN. Every comparison against NaN is
    // then false, so no feature passes the next filter.
    val epThreshold = filteredFreq.sum / filteredFreq.length
    val onlyCatZip = zippedFeatureAndTagWithEF.filter(_._1._2 != "0.0").filter(_._2.toString != "-").filter(_._2.toString.toDouble > epThreshold/10) //Filter only categorical features
    onlyCatZip.map(_._1._1)
  }
}
