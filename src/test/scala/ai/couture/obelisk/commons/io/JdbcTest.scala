/*
 * Writes and reads tables over JDBC. The writers take their URL from a session setting or an
 * argument. DatabaseTableToDF.getDF takes a URL, a driver, a table or query, and credentials, and
 * errors carry CTR codes when no URL or driver is found.
 */
package ai.couture.obelisk.commons.io

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Runs against the PostgreSQL and MariaDB servers that .ci/services.sh starts on localhost. */
class JdbcTest {
  private val spark = TestSpark.spark
  import spark.implicits._

  private val pgUrl = "jdbc:postgresql://localhost:5432/obelisk_test?user=obelisk&password=obelisk"
  private val mysqlUrl = "jdbc:mysql://localhost:3306/obelisk_test?user=obelisk&password=obelisk&useSSL=false"
  private val oracleUrl = "jdbc:oracle:thin:obelisk/obelisk@//localhost:5432/obelisk_test"

  /**
   * id is read as a Number because drivers return different integer types.
   */
  private def rows(df: org.apache.spark.sql.DataFrame): Seq[(Int, String)] =
    df.orderBy("id").collect().map(r => (r.getAs[Number]("id").intValue, r.getAs[String]("name"))).toSeq

  @Test def postgresWriteThenReadBack(): Unit = {
    spark.conf.set("spark.postgres.connection.url", pgUrl)
    DFToPostgres.putDF("pg_items", Seq((1, "a"), (2, "b")).toDF("id", "name"))
    // Append with an explicit URL adds to the first two rows.
    DFToPostgres.putDF("pg_items", Seq((3, "c")).toDF("id", "name"), "append", pgUrl)
    // An empty driver is resolved from the URL, and the table argument may be a parenthesised
    // query with an alias.
    val back = DatabaseTableToDF.getDF(pgUrl, "", "(SELECT * FROM pg_items) AS tmp", "obelisk", "obelisk", 1)
    assertEquals(Seq((1, "a"), (2, "b"), (3, "c")), rows(back))
  }

  @Test def mysqlWriteThenReadBack(): Unit = {
    spark.conf.set("spark.mysql.connection.url", mysqlUrl)
    DFToMySQL.putDF("my_items", Seq((1, "x"), (2, "y")).toDF("id", "name"))
    // With no mode given, the second write replaces the table, leaving only row 5.
    DFToMySQL.putDF("my_items", Seq((5, "z")).toDF("id", "name"))
    val back = DatabaseTableToDF.getDF(mysqlUrl, "", "my_items", "obelisk", "obelisk")
    assertEquals(Seq((5, "z")), rows(back))
  }

  @Test def mariadbUrlQuotesColumnsAsIdentifiers(): Unit = {
    spark.conf.set("spark.mysql.connection.url", mysqlUrl)
    DFToMySQL.putDF("maria_items", Seq((4, "m")).toDF("id", "name"))
    // A mariadb URL reads the table written through the MySQL setting.
    val back = DatabaseTableToDF.getDF("jdbc:mariadb://localhost:3306/obelisk_test", "", "maria_items", "obelisk", "obelisk")
    assertEquals(Seq((4, "m")), rows(back))
  }

  @Test def oracleReadsThroughTheStandIn(): Unit = {
    // The table is created first so the Oracle reader, using the session URL, can find it.
    DFToPostgres.putDF("ora_items", Seq((7, "o")).toDF("id", "name"), "overwrite", pgUrl)
    spark.conf.set("spark.oracle.connection.url", oracleUrl)
    assertEquals(Seq((7, "o")), rows(OracleToDF.getDF("ora_items")))
  }

  @Test def missingUrlIsReported(): Unit = {
    val df = Seq((1, "a")).toDF("id", "name")
    // Unsetting all three URL settings leaves each call without a URL.
    Seq("spark.postgres.connection.url", "spark.mysql.connection.url", "spark.oracle.connection.url").foreach(spark.conf.unset)
    val calls: Seq[() => Any] = Seq(() => DFToPostgres.putDF("t", df), () => DFToMySQL.putDF("t", df),
      () => OracleToDF.getDF("t"), () => DatabaseTableToDF.getDF("", "org.postgresql.Driver", "t", "u", "p"))
    // Every call fails with CTR202.
    calls.foreach(call => assertTrue(assertThrows(classOf[Exception], () => call()).getMessage.startsWith("CTR202")))
  }

  @Test def driverComesFromTheCallerElseFromTheUrl(): Unit = {
    def failure(url: String, driver: String): String =
      assertThrows(classOf[Exception], () => DatabaseTableToDF.getDF(url, driver, "t", "u", "p")).toString
    // A driver named by the caller is used as given, so its class name shows in the failure.
    assertTrue(failure(pgUrl, "no.such.Driver").contains("no.such.Driver"))
    // With no driver, the URL scheme picks one: sqlserver and derby map to their driver classes,
    // and an unknown scheme gives CTR101.
    assertTrue(failure("jdbc:sqlserver://localhost:1433;databaseName=d", "").contains("com.microsoft.sqlserver.jdbc.SQLServerDriver"))
    assertTrue(failure("jdbc:derby:memory:d", "").contains("org.apache.derby.jdbc.EmbeddedDriver"))
    assertTrue(failure("jdbc:unknown://localhost/d", "").contains("CTR101"))
  }
}
