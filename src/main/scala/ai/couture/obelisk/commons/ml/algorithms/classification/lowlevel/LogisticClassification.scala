/*
 * Subclasses Spark ML LogisticRegression unchanged, giving it a project-local type name.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel

import org.apache.spark.ml.classification.LogisticRegression

class LogisticClassification () extends LogisticRegression () {

}
