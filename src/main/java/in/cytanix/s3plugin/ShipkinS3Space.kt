/*
 * Mutable, subclassable settings for one S3 space: a default flag, a bucket and a base path, all
 * optional.
 */
package `in`.cytanix.s3plugin

open class ShipkinS3Space(
	var defaultSpace: Boolean = false,
	var bucket: String? = null,
	var basePath: String? = null
)
