// Stand-in for gradle-aws-plugin's AwsPluginExtension: only the credentials profile.
package jp.classmethod.aws.gradle

import org.gradle.api.Project

open class AwsPluginExtension(val project: Project) {
    var profileName: String? = null
}
