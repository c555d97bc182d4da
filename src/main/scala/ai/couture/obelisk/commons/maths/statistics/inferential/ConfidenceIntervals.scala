/*
 * Computes confidence intervals for the mean and variance of the first column of a Spark
 * DataFrame, using normal, t and chi-square quantiles from Apache Commons Math. The true mean,
 * true variance, sample size and alpha sit in mutable fields set through chained setters, and the
 * interval methods read them at call time. The stored sample size, not the DataFrame's row count,
 * feeds every formula. evaluateIntervalForMean counts rows to choose between the small-sample (S)
 * methods, which take sigma from the stored true variance, and the large-sample (L) methods, which
 * take it from the sample variance. evaluateIntervalForVariance routes to chi-square bounds.
 */
package ai.couture.obelisk.commons.maths.statistics.inferential

import org.apache.commons.math3.distribution.{ChiSquaredDistribution, NormalDistribution, TDistribution}
import org.apache.spark.sql.DataFrame

class ConfidenceIntervals(private var trueMean: Double ,private var trueVariance: Double , private var sampleSize:Long,private var alpha:Double) {

  /**
   * Defaults are true mean 0, true variance 0, sample size 100 and alpha 0.05.
   */
  def this() = this(0.0, 0.0, 100, 0.05)

  def setTrueMean(trueMean:Double): this.type = {
    this.trueMean = trueMean
    this
  }

  def getTrueMean: Double = {
    trueMean
  }

  def setTrueVariance(trueVariance:Double): this.type = {
    this.trueVariance = trueVariance
    this
  }

  def setAlphaVal(alpha:Double): this.type = {
    this.alpha = alpha
    this
  }

  def getAlphaVal: Double = {
    alpha
  }

  def setSampleSize(sampleSize:Long): this.type = {
    this.sampleSize = sampleSize
    this
  }

  /**
   * Returns the lower-tail quantile at cumulative probability alpha; Commons Math throws if degF
   * is not positive, so a stored sample size of 1 fails here.
   */
  def chiSquareScore(alpha:Double,degF:Long): Double = {
    new ChiSquaredDistribution(degF.toDouble).inverseCumulativeProbability(alpha)
  }

  def lowerBddChiSquare(degF:Long,sampleVar:Double,chiSquare:Double): Double = {
    // For example, degF 9, sampleVar 4 and chiSquare 9 give 9*4/9 = 4. A chiSquare of 0.0 gives
    // Infinity, or NaN when the numerator is also 0.
    (degF*sampleVar)/chiSquare
  }

  /**
   * Uses the same formula as lowerBddChiSquare; whether the result is the upper or lower bound
   * depends only on which quantile the caller passes.
   */
  def upperBddChiSquare(degF:Long,sampleVar:Double,chiSquare:Double):Double = {
    (degF*sampleVar)/chiSquare
  }

  /**
   * Dividing by the small alpha quantile gives the larger value, so u_chiSq yields the upper bound
   * and the 1 - alpha quantile yields the lower one; alpha 0.05 uses the 0.05 and 0.95 quantiles.
   */
  def chiSquareScoreOneTailed(alpha:Double,degF:Long,sampleVar:Double): (Double,Double)={
    val u_chiSq = chiSquareScore(alpha,degF)
    val l_chiSq = chiSquareScore((1-alpha),degF)
    val u = upperBddChiSquare(degF,sampleVar,u_chiSq)
    val l = lowerBddChiSquare(degF,sampleVar,l_chiSq)
    (l,u)
  }

  /**
   * Splits alpha across both tails, so alpha 0.05 uses the 0.025 and 0.975 quantiles.
   */
  def chiSquareScoreTwoTailed(alpha:Double,degF:Long,sampleVar:Double): (Double,Double)={
    val u_chiSq = chiSquareScore((alpha/2),degF)
    val l_chiSq = chiSquareScore((1-alpha/2),degF)
    val u = upperBddChiSquare(degF,sampleVar,u_chiSq)
    val l = lowerBddChiSquare(degF,sampleVar,l_chiSq)
    (l,u)
  }

  /**
   * Reads only column 0 of each row through its string form, so a value that does not parse as a
   * Double throws NumberFormatException.
   */
  def sampleMean(sample:DataFrame): Double = {
    sample.rdd.map(x => x(0).toString().toDouble).mean()
  }

  /**
   * Degrees of freedom come from the stored sample size minus one, not from the row count of
   * sampleData.
   */
  def confIntervalVarianceTwoTailed(sampleData:DataFrame): (Double,Double) ={
    val sampleVar = sampleVariance(sampleData)
    val sampleSize = getSampleSize
    val chiSqBdd = chiSquareScoreTwoTailed(alpha,(sampleSize - 1),sampleVar)

    val lb:Double = chiSqBdd._1
    val ub:Double = chiSqBdd._2

    (lb,ub)
  }

  /**
   * One-sided interval whose lower side is pinned at 0 and whose upper side is the chi-square
   * upper bound.
   */
  def upperConfBoundVariance(sampleData:DataFrame):(Double,Double) = {
    val sampleVar = sampleVariance(sampleData)
    val sampleSize = getSampleSize

    val ub_l = chiSquareScoreOneTailed(alpha,(sampleSize - 1),sampleVar)
    val ub = ub_l._2
    (0,ub)
  }

  /**
   * One-sided interval whose open upper side is filled with Double.MaxValue.
   */
  def lowerConfBoundVariance(sampleData:DataFrame):(Double,Double) = {
    val sampleVar = sampleVariance(sampleData)
    val sampleSize = getSampleSize

    val lb_l = chiSquareScoreOneTailed(alpha,(sampleSize - 1),sampleVar)
    val lb = lb_l._1
    (lb,Double.MaxValue)
  }

  /**
   * The row count picks the method. For example, 25 rows with "both" go to
   * confIntervalMeanTwoTailedS, and 100 rows with "left" go to upperConfBoundMeanL. Any string
   * other than "both" or "left" gets the lower-bound method.
   */
  def evaluateIntervalForMean(sampleData:DataFrame,intervalType:String):(Double,Double) = {
    val sampleSize: Long = sampleData.count()
    var interval:(Double,Double) = (0.0,0.0)

    if(sampleSize < 40){
      if(intervalType == "both")
        interval = confIntervalMeanTwoTailedS(sampleData)
      else if(intervalType == "left")
        interval = upperConfBoundMeanS(sampleData)
      else
        interval = lowerConfBoundMeanS(sampleData)
    }
    else
    {
      if(intervalType == "both")
        interval = confIntervalMeanTwoTailedL(sampleData)
      else if(intervalType == "left")
        interval = upperConfBoundMeanL(sampleData)
      else
        interval = lowerConfBoundMeanL(sampleData)
    }
    interval
  }
  /**
   * Sigma is the square root of the stored true variance. Because usableDistribution receives
   * "known", it returns "normal", so the z score is used.
   */
  def confIntervalMeanTwoTailedS(sampleData:DataFrame): (Double,Double) = {

    val sampleSize = getSampleSize
    val sampleM = sampleMean(sampleData)
    val sampleVar = getTrueVariance
    val sigma = math.sqrt(sampleVar)
    val usableDist = usableDistribution(sampleSize,"known")
    var lb:Double = Double.NaN
    var ub:Double = Double.NaN

    if (usableDist == "normal"){
      val zAlphaByTwo = zScoreTwoTailed(alpha)
      lb = lowerBdd(sampleM,zAlphaByTwo,sigma,sampleSize)
      ub = upperBdd(sampleM,zAlphaByTwo,sigma,sampleSize)
    }
    else if( usableDist == "t"){
      val tAlphaByTwo = tScoreTwoTailed(alpha)
      lb = lowerBdd(sampleM,tAlphaByTwo,sigma,sampleSize)
      ub = upperBdd(sampleM,tAlphaByTwo,sigma,sampleSize)
    }
    else {
      lb = Double.NaN
      ub = Double.NaN
    }

    (lb,ub)
  }

  /**
   * Returns the 1 - alpha/2 standard normal quantile, about 1.96 for alpha 0.05.
   */
  def zScoreTwoTailed(alpha:Double): Double = {
    new NormalDistribution().inverseCumulativeProbability(1 - alpha/2)
  }

  /**
   * Degrees of freedom are the stored sample size minus one.
   */
  def tScoreTwoTailed(alpha:Double): Double = {
    new TDistribution((getSampleSize - 1).toDouble).inverseCumulativeProbability(1 - alpha/2)
  }

  /**
   * The open lower side is filled with the minimum of column 0.
   */
  def upperConfBoundMeanS(sampleData:DataFrame): (Double,Double) = {
    val sampleSize = getSampleSize
    val sampleM = sampleMean(sampleData)
    val sampleVar = getTrueVariance
    val sigma = math.sqrt(sampleVar)
    val usableDist = usableDistribution(sampleSize,"known")
    var lb = sampleMin(sampleData)
    var ub = Double.NaN

    if (usableDist == "normal"){
      val zAlpha = zScoreOneTailed(alpha)
      ub = upperBdd(sampleM,zAlpha,sigma,sampleSize)
    }
    else if( usableDist == "t"){
      val tAlpha = tScoreOneTailed(alpha)
      ub = upperBdd(sampleM,tAlpha,sigma,sampleSize)
    }
    else {
      lb = Double.NaN
      ub = Double.NaN
    }

    (lb,ub)
  }

  def getTrueVariance: Double = {
    trueVariance
  }

  def tScoreOneTailed(alpha:Double): Double = {
    new TDistribution((getSampleSize - 1).toDouble).inverseCumulativeProbability(1 - alpha)
  }

  /**
   * Like sampleMean, reads column 0 as a string parsed to Double.
   */
  def sampleMin(sample:DataFrame): Double = {
    sample.rdd.map(x => x(0).toString().toDouble).min()
  }

  /**
   * For example, mean 10, z 1.96, sigma 2 and size 16 give 10 + 3.92/4 = 10.98; size 0 divides by
   * zero and gives Infinity.
   */
  def upperBdd(sampleMean:Double,zScore:Double,sigma:Double,sampleSize:Long):Double = {
    sampleMean + (zScore*sigma)/math.sqrt(sampleSize)
  }

  /**
   * Returns "normal" at 40 or more; below 40 it returns "normal" when variance is "known" and "t"
   * for any other string.
   */
  def usableDistribution(sampleSize:Long,variance:String):String={
    if(sampleSize >= 40){
      "normal"
    } else if(sampleSize < 40 ){
      if(variance == "known"){
        "normal"
      }
      else {
        "t"
      }
    }
    else{
      ""
    }
  }

  /**
   * The open upper side is filled with the maximum of column 0.
   */
  def lowerConfBoundMeanS(sampleData:DataFrame): (Double,Double) ={
    val sampleM = sampleMean(sampleData)
    val sampleVar = getTrueVariance
    val sigma = math.sqrt(sampleVar)
    val sampleSize = getSampleSize
    val usableDist = usableDistribution(sampleSize,"known")
    var lb = Double.NaN
    var ub = sampleMax(sampleData)

    if (usableDist == "normal"){
      val zAlpha = zScoreOneTailed(alpha)
      lb = lowerBdd(sampleM,zAlpha,sigma,sampleSize)
    }
    else if( usableDist == "t"){
      val tAlpha = tScoreOneTailed(alpha)
      lb = lowerBdd(sampleM,tAlpha,sigma,sampleSize)
    }
    else {
      lb = Double.NaN
      ub = Double.NaN
    }
    (lb,ub)
  }

  /**
   * Uses the sample variance and a z score even when a true variance has been set.
   */
  def confIntervalMeanTwoTailedL(sampleData:DataFrame): (Double,Double) = {
    val sampleM:Double = sampleMean(sampleData)
    val sampleVar:Double = sampleVariance(sampleData)
    val sigma:Double = math.sqrt(sampleVar)
    val zAlphaByTwo:Double = zScoreTwoTailed(alpha)
    val sampleSize = getSampleSize
    val lb = lowerBdd(sampleM,zAlphaByTwo,sigma,sampleSize)
    val ub = upperBdd(sampleM,zAlphaByTwo,sigma,sampleSize)
    (lb,ub)
  }

  def upperConfBoundMeanL(sampleData:DataFrame): (Double,Double) = {
    val sampleM:Double = sampleMean(sampleData)
    val sampleVar:Double = sampleVariance(sampleData)
    val sigma:Double = math.sqrt(sampleVar)
    val zAlpha:Double = zScoreOneTailed(alpha)
    val sampleSize = getSampleSize
    val lb = sampleMin(sampleData)
    val ub = upperBdd(sampleM,zAlpha,sigma,sampleSize)

    (lb,ub)
  }

  def lowerConfBoundMeanL(sampleData: DataFrame): (Double,Double) = {
    val sampleM:Double = sampleMean(sampleData)
    val sampleVar:Double = sampleVariance(sampleData)
    val sigma:Double = math.sqrt(sampleVar)
    val zAlpha:Double = zScoreOneTailed(alpha)
    val sampleSize = getSampleSize
    val lb = lowerBdd(sampleM,zAlpha,sigma,sampleSize)
    val ub = sampleMax(sampleData)

    (lb,ub)
  }

  def getSampleSize: Long = {
    sampleSize
  }

  /**
   * Returns the 1 - alpha standard normal quantile, about 1.645 for alpha 0.05.
   */
  def zScoreOneTailed(alpha:Double): Double = {
    new NormalDistribution().inverseCumulativeProbability(1 - alpha)
  }

  def sampleMax(sample:DataFrame): Double = {
    sample.rdd.map(x => x(0).toString().toDouble).max()
  }

  /**
   * Throws on non-numeric column 0 values, like the other readers of column 0.
   */
  def sampleVariance(sample:DataFrame): Double = {
    // Spark's sampleVariance divides by n - 1.
    sample.rdd.map(x => x(0).toString().toDouble).sampleVariance()
  }

  /**
   * Mirror of upperBdd; with the same inputs it gives 10 - 0.98 = 9.02.
   */
  def lowerBdd(sampleM:Double,zScore:Double,sigma:Double,sampleSize:Long): Double = {
    sampleM - (zScore*sigma)/math.sqrt(sampleSize)
  }

  /**
   * "left" gives (lower bound, Double.MaxValue). Any value other than "both" or "left" gives (0,
   * upper bound).
   */
  def evaluateIntervalForVariance(sampleData:DataFrame,intervalType:String): (Double,Double) = {
    var interval:(Double,Double) = (0,0)
    if(intervalType == "both"){
      interval = confIntervalVarianceTwoTailed(sampleData)
    }
    else if(intervalType == "left"){
      interval = lowerConfBoundVariance(sampleData)
    }
    else{
      interval = upperConfBoundVariance(sampleData)
    }
    interval
  }

}
