package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import com.microsoft.azure.synapse.ml.lightgbm.LightGBMRegressor

/**
 * Adds no members and behaves as LightGBMRegressor with its defaults.
 */
class LightGBMRegression() extends LightGBMRegressor() {

}
