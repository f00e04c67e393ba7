// Stand-in for gradle-aws-plugin's AmazonS3DeleteAllFilesTask.
package jp.classmethod.aws.gradle.s3

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class AmazonS3DeleteAllFilesTask : DefaultTask() {
    var bucketName: String? = null
    var prefix: String? = null

    /** Deletes every object of the bucket under the prefix, through all listing pages. */
    @TaskAction
    fun deleteAllFiles() {
        val client = project.s3Client
        generateSequence(client.listObjects(bucketName, prefix)) { if (it.isTruncated) client.listNextBatchOfObjects(it) else null }
            .forEach { listing -> listing.objectSummaries.forEach { client.deleteObject(bucketName, it.key) } }
    }
}
