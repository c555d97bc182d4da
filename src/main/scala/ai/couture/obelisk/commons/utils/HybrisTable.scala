/*
 * Read-only holder for one table's settings: a column catalog map, name and primary key, plus a
 * load style defaulting to UPDATE and an optional source path and timestamp key that default to
 * empty strings.
 */
package ai.couture.obelisk.commons.utils

class HybrisTable(private[this] val tableCatalog: Map[String, String],
                  private[this] val tableName: String,
                  private[this] val primaryKey: String,
                  private[this] val tableLoadStyle: TableLoadStyle.TableLoadStyle = TableLoadStyle.UPDATE,
                  private[this] val sourcePath: String = "",
                  private[this] val timeStampKey: String = "") {

  def getTableCatalog: Map[String, String] = tableCatalog

  def getTableName: String = tableName

  def getPrimaryKey: String = primaryKey

  def getTableLoadStyle: TableLoadStyle.TableLoadStyle = tableLoadStyle

  def getSourcePath: String = sourcePath

  def getTimeStampKey: String = timeStampKey

}
