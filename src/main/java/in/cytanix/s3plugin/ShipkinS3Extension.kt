/*
 * Holds the base path and the staging and production bucket names that the S3 tasks read when they
 * run, with a readable dump of them.
 */
package `in`.cytanix.s3plugin

open class ShipkinS3Extension {
    var basePath: String = ""
    var stagingBucket: String? = null
    var productionBucket: String? = null

    override fun toString(): String {
        return "ShipkinExtension {" +
                "basePath: $basePath" +
                ", stagingBucket: $stagingBucket" +
                ", productionBucket: $productionBucket" +
                "}"
    }
}
