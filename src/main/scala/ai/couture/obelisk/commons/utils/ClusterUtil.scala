package ai.couture.obelisk.commons.utils

import java.net.InetAddress

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.http.conn.util.InetAddressUtils

import scala.collection.parallel.ForkJoinTasks

/**
  * class containing utility functions to interact with spark configuration and get details about the cluster
  */
object ClusterUtil {

  /**
    * get active executor's host and port information
    * Note: Executors that are not in use will idle timeout and will not show up in the result
    *
    * Reason for getting IP : The executor information we are getting are in different format
    * Ex : ip-host-a.example, ip-host-b.example
    * But the information that we are trying to match is in the format of
    * Ex : 203.0.113.10, 203.0.113.11
    */
  def getListOfActiveExecutorsWithHostAndPort(): List[String] = {
    val spark = SparkConfig.getSparkSession
    spark.sparkContext.getExecutorMemoryStatus.keys.toList.map { executorHostAndPort =>
      // The last colon is used so IPv6 hosts, which contain colons, keep their whole address.
      val hostPortSeparatorIndex = executorHostAndPort.lastIndexOf(":")
      val hostAndPort = executorHostAndPort.splitAt(hostPortSeparatorIndex)
      val executorIP = getHostToIP(hostAndPort._1)
      // the port part still starts with the separator
      val executorPort = hostAndPort._2.stripPrefix(":")
      s"$executorIP:$executorPort"
    }
  }

  def getHostToIP(hostname: String): String = {
    if (InetAddressUtils.isIPv4Address(hostname) || InetAddressUtils.isIPv6Address(hostname))
      hostname
    else
      // This does a DNS lookup and throws UnknownHostException if the name cannot be resolved.
      InetAddress.getByName(hostname).getHostAddress
  }

  /**
    * get the number of executors available for the job
    * Note: Executors that are not in use will idle timeout with dynamic allocation and will not show up in the result
    *
    * @return: the number of active executors in the job
    */
  def getNumOfActiveExecutors(): Int = {
    // The memory status map also holds the driver, which is not counted as an executor.
    SparkConfig.getSparkSession.sparkContext.getExecutorMemoryStatus.keys.size - 1
  }

  /**
    * a good estimate to how many tasks can run in parallel
    *
    * @return : maximum number of executor cores assigned for this job
    */
  def getMaxNumberOfExecutorCores(): Int = {
    val maxExecutors = getMaxNumberOfExecutors()
    val coresPerExecutor = getCoresPerExecutor()
    // e.g. 4 cores per executor and 10 max executors give 40.
    coresPerExecutor * maxExecutors
  }

  /**
    * method to get the number of CPU cores requested per executor for this job
    *
    * @return : number of cores per executor
    */
  def getCoresPerExecutor(): Int = {
    val spark = SparkConfig.getSparkSession
    if(spark.conf.getOption("spark.executor.cores").isDefined)
      // If spark.executor.cores is unset, 1 core per executor is assumed.
      spark.conf.get("spark.executor.cores").toInt
    else 1
  }

  /**
    * method to get the upper limit on number of executors configured when dynamic allocation is enabled
    *
    * @return : max executors configured for the job
    */
  def getMaxNumberOfExecutors(): Int = {
    // Throws if dynamic allocation's maxExecutors is not set, since there is no default here.
    SparkConfig.getSparkSession.conf.get("spark.dynamicAllocation.maxExecutors").toInt
  }

  /**
    * method to get the number of partitions configured for shuffle operations of spark sql
    *
    * @return number of shuffle partitions
    */
  def getShufflePartitions(): Int = {
    val spark = SparkConfig.getSparkSession
    if(spark.conf.getOption("spark.sql.shuffle.partitions").isDefined)
      spark.conf.get("spark.sql.shuffle.partitions").toInt
    else 200
  }

  /**
    * overwrite the default shuffle partitions configured for this job
    *
    * @param numPartitions : num of partitions needed
    */
  def setShufflePartitions(numPartitions: Int): Unit = {
    SparkConfig.getSparkSession.conf.set("spark.sql.shuffle.partitions", numPartitions)
  }

  /**
    * method to get the port of the spark driver
    *
    * @return spark driver port number
    */
  def getDriverPort(): String = {
    SparkConfig.getSparkSession.conf.get("spark.driver.port")
  }

  /**
    * method to get the parallelism level of the default fork-join pool
    * @return : number of parallel threads of the default fork-join pool
    */
  def getDefaultJobParallelism(): Int = {
    ForkJoinTasks.defaultForkJoinPool.getParallelism
  }

  /**
    * method to get the driver host name and return the IP address
    */
  def getDriverHostIP(): String = {
    val driverHost = SparkConfig.getSparkSession.conf.get("spark.driver.host")
    getHostToIP(driverHost)
  }

  def getApplicationId: String = SparkConfig.getSparkSession.sparkContext.applicationId

}
