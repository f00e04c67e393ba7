// Stand-in for gradle-aws-plugin's AmazonS3DeleteAllFilesTask.
package jp.classmethod.aws.gradle.s3

import com.amazonaws.services.s3.iterable.S3Objects
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class AmazonS3DeleteAllFilesTask : DefaultTask() {
    var bucketName: String? = null
    var prefix: String? = null

    /** Deletes every object of the bucket under the prefix. */
    @TaskAction
    fun deleteAllFiles() {
        val client = project.s3Client
        S3Objects.withPrefix(client, bucketName, prefix).forEach { client.deleteObject(bucketName, it.key) }
    }
}
