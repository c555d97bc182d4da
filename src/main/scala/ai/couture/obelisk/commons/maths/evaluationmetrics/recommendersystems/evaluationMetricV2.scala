package ai.couture.obelisk.commons.maths.evaluationmetrics.recommendersystems

/**
  * Class to store all the Metrics
  */
case class evaluationMetricV2(recommendationAlgorithm: String, meanSquareError: Double, rootMeanSquareError: Double
                              , meanAbsoluteError: Double, rSquared: Double, explainedVariance: Double,
                              precisionAtDifferentK: Array[Double], recallAtDifferentK: Array[Double],
                              ndcgAtDifferentK: Array[Double], meanAveragePrecision: Double,
                              spearmanCorrelation: Double, coverage: Double,
                              personalisation: Double, intraListSimilarity: Double,
                              serendipity: Double, meanReciprocalRank: Double,
                              meanPercentileRank: Double) {
}
