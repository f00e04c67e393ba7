// Stand-in for gradle-aws-plugin's AmazonS3PluginExtension.
package jp.classmethod.aws.gradle.s3

import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import jp.classmethod.aws.gradle.AwsPluginExtension
import org.gradle.api.Project

open class AmazonS3PluginExtension(val project: Project) {
    /** The S3 endpoint; null for the SDK's default. */
    var endpoint: String? = null

    val client: AmazonS3
        get() {
            val builder = AmazonS3ClientBuilder.standard()
                .withCredentials(ProfileCredentialsProvider(project.extensions.getByType(AwsPluginExtension::class.java).profileName))
                .withPathStyleAccessEnabled(true)
                .disableChunkedEncoding()
            endpoint?.let { builder.withEndpointConfiguration(EndpointConfiguration(it, "us-east-1")) }
            return builder.build()
        }
}

internal val Project.s3Client get() = extensions.getByType(AmazonS3PluginExtension::class.java).client
