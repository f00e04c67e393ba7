/*
 * Adds Gradle tasks that manage files in S3 through a staging-then-production workflow, configured
 * by the shipkinS3, aws and s3 extensions it creates. The tasks are created only after the build
 * script has been evaluated. deploy clears the staging prefix and uploads the build and archive
 * directories there. release clears the production prefix and copies every staging object under
 * that prefix across.
 */
package `in`.cytanix.s3plugin

import com.amazonaws.services.s3.iterable.S3Objects
import `in`.cytanix.plugin.buildShipkinConfig
import jp.classmethod.aws.gradle.AwsPluginExtension
import jp.classmethod.aws.gradle.s3.AmazonS3DeleteAllFilesTask
import jp.classmethod.aws.gradle.s3.AmazonS3PluginExtension
import jp.classmethod.aws.gradle.s3.BulkUploadTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.kotlin.dsl.closureOf

class ShipkinS3Plugin : Plugin<Project> {
    private val shipkinS3Group = "Shipkin S3"

    override fun apply(target: Project) {
        // The extensions are created in apply, before the build script runs, so that its
        // configuration blocks can find them.
        val shipkinS3Extension = target.extensions.create("shipkinS3", ShipkinS3Extension::class.java)
        val awsExtension = target.extensions.create("aws", AwsPluginExtension::class.java, target)
        val s3Extension = target.extensions.create("s3", AmazonS3PluginExtension::class.java, target)

        // The build script can still override this profile, because it runs after apply.
        awsExtension.profileName = "default"

        target.afterEvaluate {
            val shipkinConfig = target.buildShipkinConfig()

            target.tasks.create("cleanStaging", AmazonS3DeleteAllFilesTask::class.java).configure(closureOf<AmazonS3DeleteAllFilesTask> {
                description = "Remove course files on staging"
                group = shipkinS3Group

                // Bucket and prefix are set at execution time, so they reflect the final extension
                // values.
                doFirst {
                    bucketName = shipkinS3Extension.stagingBucket
                    prefix = shipkinS3Extension.basePath
                }
            })

            target.tasks.create("uploadToStaging", BulkUploadTask::class.java).configure(closureOf<BulkUploadTask> {
                description = "Upload course files to staging"
                group = shipkinS3Group
                // Both directory trees go into one source, so files from each are uploaded under
                // the same prefix.
                source = target.fileTree(shipkinConfig.buildDir) + target.fileTree(shipkinConfig.archiveDir)
                // This only orders the two tasks. Running uploadToStaging alone does not trigger
                // cleanStaging.
                mustRunAfter("cleanStaging")

                doFirst {
                    bucketName = shipkinS3Extension.stagingBucket
                    prefix = shipkinS3Extension.basePath
                }
            })

            target.task("deploy", closureOf<Task> {
                description = "First remove then upload course files to staging"
                group = shipkinS3Group
                // dependsOn does not order the two tasks. The mustRunAfter on uploadToStaging
                // makes the clean run first.
                dependsOn("cleanStaging", "uploadToStaging")
            })

            target.tasks.create("cleanProd", AmazonS3DeleteAllFilesTask::class.java).configure(closureOf<AmazonS3DeleteAllFilesTask> {
                description = "Remove course files on production"
                group = shipkinS3Group

                doFirst {
                    bucketName = shipkinS3Extension.productionBucket
                    prefix = shipkinS3Extension.basePath
                }
            })

            target.task("copyToProd", closureOf<Task> {
                description = "Copy staging to production"
                group = shipkinS3Group
                mustRunAfter("cleanProd")

                // Copies every object under the base path from the staging bucket to the production bucket
                doLast {
                    val client = s3Extension.client
                    val basePath = shipkinS3Extension.basePath
                    val productionBucket = shipkinS3Extension.productionBucket
                    val stagingBucket = shipkinS3Extension.stagingBucket
                    // S3Objects lists the objects page by page as it iterates, rather than
                    // fetching every key up front.
                    S3Objects.withPrefix(client, stagingBucket, basePath).forEach {
                        print("Copying ${it.key}...")
                        // The key stays the same, so each object lands at the same path in
                        // production.
                        client.copyObject(stagingBucket, it.key, productionBucket, it.key)
                        println(" done.")
                    }
                }
            })

            target.task("release", closureOf<Task> {
                description = "First remove files from production then copy course files from staging to production"
                group = shipkinS3Group
                // cleanProd runs before copyToProd because of the mustRunAfter on copyToProd.
                dependsOn("cleanProd", "copyToProd")
            })
        }
    }
}
