package `in`.cytanix.plugin

import org.gradle.api.Project
import java.io.File

/** Where a course build keeps its built course files and its archives. */
class ShipkinConfig(val buildDir: File, val archiveDir: File)

/**
 * Both folders sit under the project's build directory, as build/course and build/archive.
 */
fun Project.buildShipkinConfig() = ShipkinConfig(File(buildDir, "course"), File(buildDir, "archive"))
