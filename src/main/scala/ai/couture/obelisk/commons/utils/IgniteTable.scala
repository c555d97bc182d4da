/*
 * Read-only, Serializable holder for a table's name, its primary keys string and an optional
 * parameters string, empty by default.
 */
package ai.couture.obelisk.commons.utils

class IgniteTable(private[this] val tableName: String,
                  private[this] val primaryKeys: String,
                  private[this] val tableParameters: String = "") extends Serializable {

  def getTableName: String = tableName

  def getPrimaryKeys: String = primaryKeys

  def getTableParameters: String = tableParameters

}
