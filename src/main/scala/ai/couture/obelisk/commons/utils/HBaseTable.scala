package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.utils.TableLoadStyle.TableLoadStyle

/**
 * The catalog is parsed at construction. For {"table":{"namespace":"default", "name":"t1"}}, field
 * 4 is "t1". Fewer fields throw.
 */
class HBaseTable(tableCatalog: String, primaryKey: String, tableLoadStyle: TableLoadStyle = TableLoadStyle.UPDATE) {

  // the table name is the quoted value in the fifth field of the catalog
  private val tableName = tableCatalog.split("[,:}]")(4).split('\"')(1)

  def getTableName:String= tableName

  def getTableCatalog:String=tableCatalog

  def getTableLoadStyle: TableLoadStyle = tableLoadStyle

  def getPrimaryKey: String = primaryKey
}
