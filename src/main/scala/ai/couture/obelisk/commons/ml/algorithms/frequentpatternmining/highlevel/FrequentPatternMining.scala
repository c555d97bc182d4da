/*
 * Serializable factory whose one method hands back a new FPGrowthCouture each time it is called.
 */
package ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel

import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.lowlevel.FPGrowthCouture

class FrequentPatternMining extends Serializable {

  def FPGrowth() = new FPGrowthCouture()

}
