package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}

object DatabaseTableToDF {

  // Spark has no dialect for jdbc:mariadb URLs and would quote identifiers with ", which MariaDB reads as strings.
  private object MariaDBDialect extends JdbcDialect {
    override def canHandle(url: String): Boolean = url.toLowerCase.startsWith("jdbc:mariadb")
    override def quoteIdentifier(colName: String): String = s"`${colName.replace("`", "``")}`"
  }
  JdbcDialects.registerDialect(MariaDBDialect)

  /**
   * Retrieves data from a database table as a DataFrame.
   *
   * @param url
   * url: The JDBC connection URL for the database. The URL should be in the format jdbc:<database>://<hostname>:<port>/<database>, where <database> is the name of the database to connect to.
   *
   * @param dbTable
   * dbTable: The name of the table or query to retrieve data from. If you want to retrieve data from a table, the table name should be enclosed in parentheses and prefixed with AS tmp. For example, to retrieve data from the mytable table, you would use (SELECT * FROM mytable) AS tmp. If you want to execute a query, the query should be enclosed in parentheses and prefixed with AS tmp. For example, to execute the query SELECT * FROM mytable WHERE id > 100, you would use (SELECT * FROM mytable WHERE id > 100) AS tmp.
   *
   * @param username
   * username: The username to use to authenticate with the database.
   *
   * @param password
   * password: The password to use to authenticate with the database.
   *
   * @param numPartition
   * numPartitions (optional): The number of partitions to use when reading the data (default is 10).
   *
   * @return
   * The DataFrame containing the retrieved data.
   */

  def getDF(url:String, driverName : String, dbTable:String, username:String, password:String, numPartition : Int = 10) : DataFrame = {

    // The driver class comes from the driver argument, or from the URL when none is given.
    var driver = Option(driverName).getOrElse("")

    // Determine the appropriate JDBC driver to use based on the URL.
    if (driver.nonEmpty) {
      // the caller's driver
    } else if (url.toLowerCase.contains("mysql")) {
      driver = "com.mysql.jdbc.Driver"
    } else if (url.toLowerCase.contains("maria")) {
      driver = "org.mariadb.jdbc.Driver"
    } else if (url.toLowerCase.contains("postgresql")) {
      driver = "org.postgresql.Driver"
    } else if (url.toLowerCase.contains("sqlserver")) {
      driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver"
    } else if (url.toLowerCase.contains("oracle")) {
      driver = "oracle.jdbc.driver.OracleDriver"
    } else if (url.toLowerCase.contains("sqlite")) {
      driver = "org.sqlite.JDBC"
    } else if (url.toLowerCase.contains("db2")) {
      driver = "COM.ibm.db2.jdbc.net.DB2Driver"
    } else if (url.toLowerCase.contains("sybase")) {
      driver = "com.sybase.jdbc.SybDriver"
    } else if (url.toLowerCase.contains("derby")) {
      driver = "org.apache.derby.jdbc.EmbeddedDriver"
    } else {
      throw new Exception("CTR101: Invalid URL: " + url + " or Unsupported Database.")
    }

    //Use the JDBC URL and properties to create a DataFrame with the contents of the database table.
    val dbJdbcConnectionString = url
    if(dbJdbcConnectionString == "")
      throw new Exception("CTR202: Config is not provided. " + dbJdbcConnectionString + " is empty")
    // Spark option keys are case-insensitive, so "dbTable" is read as "dbtable". numPartitions
    // alone does not split the read; Spark also needs partitionColumn and bounds for that, so here
    // it only caps parallel connections.
    SparkConfig.getSparkSession
      .read.format("jdbc")
      .option("url", dbJdbcConnectionString)
      .option("dbTable",dbTable)
      .option("driver", driver)
      .option("user", username)
      .option("password",  password)
      .option("numPartitions", numPartition)
      .load()

  }

}
