package ai.couture.obelisk.commons.maths.linearalgebra

import dev.ludovic.netlib.blas.BLAS

/** BLAS routines callable from Spark closures; the BLAS instance is looked up on each JVM, never serialised. */
object SerializableBLAS extends Serializable {
  @transient private lazy val blas: BLAS = BLAS.getInstance()

  def sdot(n: Int, x: Array[Float], incX: Int, y: Array[Float], incY: Int): Float = blas.sdot(n, x, incX, y, incY)
}
