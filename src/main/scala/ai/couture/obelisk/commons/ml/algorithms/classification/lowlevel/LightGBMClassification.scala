/*
 * Subclasses the SynapseML LightGBMClassifier unchanged, giving it a project-local type name.
 */
package ai.couture.obelisk.commons.ml.algorithms.classification.lowlevel

import com.microsoft.azure.synapse.ml.lightgbm.LightGBMClassifier

class LightGBMClassification() extends LightGBMClassifier () {

}
