/*
 * Each method builds and returns a new, unconfigured estimator for one classification algorithm.
 * Callers then set parameters on their own instance, so no state is shared between calls.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.highlevel

import ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel._

class ClassificationModels() extends Serializable {

  def lightGBMClassification() = new LightGBMClassification()

  def logisticClassification() = new LogisticClassification()

  def randomForestClassification() = new RandomForestClassification()

  def SVMClassification() = new SVMClassification()

  def XGBosstClassification() = new XGBoostClassification()

}
