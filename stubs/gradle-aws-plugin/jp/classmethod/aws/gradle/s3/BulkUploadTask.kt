// Stand-in for gradle-aws-plugin's BulkUploadTask.
package jp.classmethod.aws.gradle.s3

import org.gradle.api.DefaultTask
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.TaskAction

open class BulkUploadTask : DefaultTask() {
    var bucketName: String? = null
    var prefix: String? = null
    var source: FileTree? = null

    /** Uploads each file to prefix/<its path relative to its tree>. */
    @TaskAction
    fun upload() {
        val client = project.s3Client
        source?.visit { if (!it.isDirectory) client.putObject(bucketName, "$prefix/${it.relativePath}", it.file) }
    }
}
