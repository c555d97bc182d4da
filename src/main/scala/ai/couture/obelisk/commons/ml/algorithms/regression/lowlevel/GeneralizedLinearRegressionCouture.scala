package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.GeneralizedLinearRegression

/**
 * Adds no members and behaves as GeneralizedLinearRegression with its defaults.
 */
class GeneralizedLinearRegressionCouture() extends GeneralizedLinearRegression() {

}
