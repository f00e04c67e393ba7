/*
 * Tests the in.cytanix.s3plugin tasks against an S3-compatible server, using the S3 extension's
 * client. The tests seed buckets and build files, run the actions of named tasks in the order
 * given, and then list the bucket keys. Task wiring is checked separately, by asserting the
 * dependencies of an aggregate task and the must-run-after order of its tasks.
 */
package `in`.cytanix.s3plugin

import com.amazonaws.services.s3.iterable.S3Objects
import jp.classmethod.aws.gradle.s3.AmazonS3PluginExtension
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ShipkinS3PluginTest {
    private val staging = "test-staging"
    private val production = "test-production"
    private val project = ProjectBuilder.builder().build().also { it.pluginManager.apply("in.cytanix.s3plugin") }
    private val settings = project.extensions.getByType(ShipkinS3Extension::class.java).apply {
        basePath = "course"
        stagingBucket = staging
        productionBucket = production
    }
    /**
     * Points the client at a local server, on the port in S3_PORT or else 4568, and creates only
     * the buckets it lacks, so a rerun against the same server does not fail on buckets that
     * already exist.
     */
    private val client = project.extensions.getByType(AmazonS3PluginExtension::class.java).run {
        endpoint = "http://localhost:${System.getenv("S3_PORT") ?: "4568"}"
        client.apply { (listOf(staging, production) - listBuckets().map { it.name }).forEach { createBucket(it) } }
    }

    private fun run(vararg names: String) {
        (project as ProjectInternal).evaluate()
        // Evaluating first lets configuration that waits for evaluation run. The actions then run
        // directly in argument order and bypass Gradle's dependency graph, which is why the order
        // is asserted separately.
        names.map(project.tasks::getByName).forEach { task -> task.actions.forEach { it.execute(task) } }
    }

    /**
     * S3Objects pages through listings, so keys beyond one page are included, in S3's
     * lexicographic key order.
     */
    private fun keys(bucket: String) = S3Objects.withPrefix(client, bucket, "course/").map { it.key }

    private fun assertRunsInOrder(name: String, first: String, second: String) {
        assertEquals(setOf(first, second), project.tasks.getByName(name).taskDependencies.getDependencies(null).map { it.name }.toSet())
        assertEquals(setOf(first), project.tasks.getByName(second).mustRunAfter.getDependencies(null).map { it.name }.toSet())
    }

    @Test
    fun deployReplacesCourseFilesOnStaging() {
        project.file("build/course/lesson").mkdirs()
        project.file("build/archive").mkdirs()
        project.file("build/course/lesson/page.html").writeText("page")
        project.file("build/archive/course.zip").writeText("zip")
        // The stale key under course/ must be removed, while other/ lies outside the prefix and
        // must survive.
        client.putObject(staging, "course/stale.html", "stale")
        client.putObject(staging, "other/kept.html", "kept")
        run("cleanStaging", "uploadToStaging")

        assertEquals(listOf("course/course.zip", "course/lesson/page.html"), keys(staging))
        assertEquals("page", client.getObjectAsString(staging, "course/lesson/page.html"))
        assertTrue(client.doesObjectExist(staging, "other/kept.html"))
        assertRunsInOrder("deploy", "cleanStaging", "uploadToStaging")
    }

    @Test
    fun releaseCopiesStagingToProduction() {
        client.putObject(staging, "course/lesson/page.html", "page")
        (1..1000).forEach { client.putObject(staging, "course/$it", "") }
        client.putObject(production, "course/stale.html", "stale")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        run("cleanProd", "copyToProd")
        System.setOut(stdout)

        assertEquals(keys(staging), keys(production))
        assertTrue(out.toString().contains("Copying course/lesson/page.html... done."))
        assertRunsInOrder("release", "cleanProd", "copyToProd")
    }

    @Test(expected = IllegalArgumentException::class)
    fun cleanStagingFailsWithoutStagingBucket() {
        settings.stagingBucket = null
        run("cleanStaging")
    }
}
