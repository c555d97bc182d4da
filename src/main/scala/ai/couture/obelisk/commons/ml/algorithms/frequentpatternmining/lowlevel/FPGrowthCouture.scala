package ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.lowlevel

import org.apache.spark.ml.fpm.FPGrowth

/**
 * Adds no members and behaves as FPGrowth with its defaults.
 */
class FPGrowthCouture() extends FPGrowth() {

}
