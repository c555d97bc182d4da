/*
 * Subclasses Spark ML RandomForestClassifier unchanged, giving it a project-local type name.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel

import org.apache.spark.ml.classification.RandomForestClassifier

class RandomForestClassification () extends RandomForestClassifier () {

}
