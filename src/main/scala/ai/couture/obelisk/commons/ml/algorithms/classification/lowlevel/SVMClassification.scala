/*
 * Subclasses Spark ML LinearSVC unchanged, giving it a project-local type name.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel

import org.apache.spark.ml.classification.LinearSVC

class SVMClassification() extends LinearSVC() {

}
