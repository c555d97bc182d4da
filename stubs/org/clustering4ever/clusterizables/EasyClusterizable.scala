// Stand-in for org.clustering4ever.clusterizables.EasyClusterizable (Clustering4Ever is not served for Scala 2.12):
// only what this project calls.
package org.clustering4ever.clusterizables

import org.clustering4ever.vectors.MixedVector

/** A point to cluster with its id. */
case class EasyClusterizable(id: Long, v: MixedVector)
