// Stand-in for Oracle's JDBC driver class oracle.jdbc.driver.OracleDriver (no Oracle server or driver
// can be had here). It takes Oracle thin URLs, jdbc:oracle:thin:[user/password]@[//]host:port{/|:}name,
// and hands each connection on to the PostgreSQL server at host:port, database name.
package oracle.jdbc.driver

import java.sql.{Connection, DriverManager, DriverPropertyInfo}
import java.util.Properties
import java.util.logging.Logger

class OracleDriver extends java.sql.Driver {

  private val ThinUrl = """(?i)jdbc:oracle:thin:(?:([^/@]+)/([^@]*))?@(?://)?([^:/]+):(\d+)[:/](.+)""".r

  override def connect(url: String, info: Properties): Connection = url match {
    case ThinUrl(user, password, host, port, name) =>
      val props = new Properties()
      if (info != null) info.stringPropertyNames.forEach(k => props.setProperty(k, info.getProperty(k)))
      if (user != null) { props.setProperty("user", user); props.setProperty("password", password) }
      DriverManager.getConnection(s"jdbc:postgresql://$host:$port/$name", props)
    case _ => null // not an Oracle URL: JDBC asks the next driver
  }

  override def acceptsURL(url: String): Boolean = url != null && url.toLowerCase.startsWith("jdbc:oracle:")

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = throw new java.sql.SQLFeatureNotSupportedException()
}
