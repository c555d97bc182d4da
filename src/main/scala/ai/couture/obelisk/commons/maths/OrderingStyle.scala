package ai.couture.obelisk.commons.maths

/** Direction in which scores are ranked: ASC keeps the lowest scores first, DESC the highest. */
object OrderingStyle extends Enumeration {
  type OrderingStyle = Value
  val ASC, DESC = Value
}
