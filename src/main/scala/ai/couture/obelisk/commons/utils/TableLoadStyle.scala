package ai.couture.obelisk.commons.utils

/**
 * withName resolves a load style only from the exact strings "append" or "update".
 */
object TableLoadStyle extends Enumeration {
  type TableLoadStyle = Value

  // Insert available methods of loading tables from a database
  val APPEND = Value("append")
  val UPDATE = Value("update")
}
