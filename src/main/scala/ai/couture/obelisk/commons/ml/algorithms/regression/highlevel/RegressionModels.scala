/*
 * Each method builds its trainer with no arguments and returns a new instance per call, so two
 * calls never yield the same object; the class holds no fields of its own.
 */
package ai.couture.obelisk.commons.ml.algorithms.regression.highlevel

import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.{GeneralizedLinearRegressionCouture, LightGBMRegression, RandomForestRegression}

/**
  * This is a high level wrapper calss around Regression models trainers
  */
class RegressionModels extends Serializable {

  def generalizedLinearRegression(): GeneralizedLinearRegressionCouture = new GeneralizedLinearRegressionCouture()

  def lightGBMRegression(): LightGBMRegression = new LightGBMRegression()

  def RFRegression(): RandomForestRegression = new RandomForestRegression()

}
