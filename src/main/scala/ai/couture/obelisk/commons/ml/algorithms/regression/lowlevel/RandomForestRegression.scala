package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.ml.regression.RandomForestRegressor

/**
 * Adds no members and behaves as RandomForestRegressor with its defaults.
 */
class RandomForestRegression() extends RandomForestRegressor() {

}
