package ai.couture.obelisk.commons.io

import java.io._

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import org.apache.hadoop.fs.{FSDataInputStream, FSDataOutputStream, FileSystem, FileUtil, Path}

/**
 * Some convenient functions for HDFS
 */
object HdfsUtils {
  /**
   * Copy an HDFS path [[from]] to another HDFS path [[to]], optional deletion of source
   *
   * @param from         : Origin HDFS path
   * @param to           : Destination HDFS path
   * @param deleteSource : Boolean to delete source path
   */
  def copy(from: String, to: String, deleteSource: Boolean = false): Unit = {
    val fromPath: Path = new Path(from)
    val toPath: Path = new Path(to)
    // FileSystem.get returns a shared cached instance from the Hadoop config, so it is never
    // closed here. Paths without a scheme resolve against the default filesystem.
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    // A missing source does nothing and raises no error.
    if (hdfs.exists(fromPath))
      if (hdfs.exists(toPath)) {
        // The destination is removed first so the copy ends up at toPath itself. Copying a
        // directory onto an existing directory would place it inside that directory.
        hdfs.delete(toPath, true)
        FileUtil.copy(hdfs, fromPath, hdfs, toPath, deleteSource, true,
          getSparkSession.sparkContext.hadoopConfiguration)
      }
      else FileUtil.copy(hdfs, fromPath, hdfs, toPath, deleteSource, true,
        getSparkSession.sparkContext.hadoopConfiguration)
  }

  /**
   *
   * @param from : source HDFS path to be renamed
   * @param to   : destination path
   */
  def rename(from: String, to: String): Unit = {
    val fromPath: Path = new Path(from)
    val toPath: Path = new Path(to)
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    // If toPath is an existing directory, HDFS moves fromPath inside it rather than replacing it.
    hdfs.rename(fromPath, toPath)
  }

  /**
   * Check if path exists on HDFS
   *
   * @param path : HDFS path to check
   * @return true if path exists on HDFS
   */
  def existPath(path: String): Boolean = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val filePath: Path = new Path(path.stripSuffix("*"))
    hdfs.exists(filePath)
  }

  /**
   *
   * @param any       : object to write on HDFS
   * @param path      : HDFS destination path
   * @param overWrite : Boolean to overwrite on HDFS
   */
  def writeObject(any: Any, path: String, overWrite: Boolean = true): Unit = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    val fileOutStream: FSDataOutputStream = hdfs.create(hdfsPath, overWrite)

    if (!hdfs.exists(hdfsPath))
      throw new Exception(s"CTR101: $path: doesn't exist. Loading HDFS file failed.")

    try {
      val objOutStream = new ObjectOutputStream(fileOutStream)
      try {
        objOutStream.writeObject(any)
      }
      finally objOutStream.close()
    }
    finally fileOutStream.close()
  }

  /**
   *
   * @param path : HDFS source path
   * @return HDFS object from path
   */
  def getObject(path: String): Any = {
    var outObj: Any = null
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    if (!hdfs.exists(hdfsPath))
      throw new Exception(s"CTR101: $path: doesn't exist. Loading HDFS file failed.")
    val fileInStream: FSDataInputStream = hdfs.open(hdfsPath)

    try {
      val objInStream = new ObjectInputStream(fileInStream)
      try {
        // The stored class must be on the classpath. The result is untyped, so callers cast it.
        outObj = objInStream.readObject()
      }
      finally objInStream.close()
    }
    finally fileInStream.close()

    outObj
  }

  /**
   *
   * @param stringObject the string object to write to HDFS
   * @param path         HDFS destination path
   * @param overWrite    boolean to overwrite the destination path on HDFS
   */
  def writePlainText(stringObject: String, path: String, overWrite: Boolean = true): Unit = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    // Checked up front so the caller gets a CTR101 message instead of the filesystem's own
    // exception.
    if (hdfs.exists(hdfsPath) && !overWrite)
      throw new Exception(s"CTR101: $path: already exists and overwrite is set to false.")

    val fileOutStream: FSDataOutputStream = hdfs.create(hdfsPath, overWrite)
    // The charset is explicit, so the bytes do not depend on the JVM default encoding.
    val writer = new BufferedWriter(new OutputStreamWriter(fileOutStream, "UTF-8"))
    try {
      writer.write(stringObject)
    }
    finally {
      writer.close()
      fileOutStream.close()
    }
  }

  /**
   * Delete the path from HDFS
   *
   * @param path : HDFS path to delete
   */
  def delete(path: String): Unit = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    if (hdfs.exists(hdfsPath))
      // Deletion is recursive; a missing path is a no-op.
      hdfs.delete(hdfsPath, true)
  }

  /**
   * Create a path in HDFS
   *
   * @param path      : HDFS path to be created
   * @param overwrite : boolean to overwrite the destination path on HDFS
   */
  def createPath(path: String, overwrite: Boolean = true): Unit = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    if (overwrite) hdfs.delete(hdfsPath, true)
    hdfs.mkdirs(hdfsPath)
  }

  /**
   * Get the list of all files in a directory
   *
   * @param path : HDFS path that contains files
   * @return HDFS paths of all the files in path
   */
  def getListOfFiles(path: String): Array[Path] = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    // Lists one level only, subdirectories included. A missing path throws FileNotFoundException.
    hdfs.listStatus(hdfsPath).map(file => file.getPath)
  }

  /**
   * Get the last modification time of a file
   *
   * @param path : HDFS path of the file
   * @return the last modification time
   */
  def getModificationTime(path: String): Long = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    // Milliseconds since the epoch; throws if the path does not exist.
    hdfs.getFileStatus(hdfsPath).getModificationTime
  }

  /**
   * check whether a given HDFS path is a directory
   *
   * @param path : HDFS path to check
   * @return True if the given path is a directory
   */
  def isDirectory(path: String): Boolean = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    hdfs.isDirectory(hdfsPath)
  }

  /**
   * check whether a given HDFS path is a file
   *
   * @param path : HDFS path to check
   * @return True if the given path is a file
   */
  def isFile(path: String): Boolean = {
    val hdfs: FileSystem = FileSystem.get(getSparkSession.sparkContext.hadoopConfiguration)
    val hdfsPath: Path = new Path(path)
    hdfs.isFile(hdfsPath)
  }
}
