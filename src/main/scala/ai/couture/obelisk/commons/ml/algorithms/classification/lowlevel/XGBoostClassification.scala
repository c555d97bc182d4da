/*
 * Subclasses the xgboost4j-spark XGBoostClassifier unchanged, giving it a project-local type name.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel

import ml.dmlc.xgboost4j.scala.spark.XGBoostClassifier

class XGBoostClassification() extends XGBoostClassifier() {

}
