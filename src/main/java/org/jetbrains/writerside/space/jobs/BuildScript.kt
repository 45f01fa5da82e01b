package org.jetbrains.writerside.space.jobs

import java.io.File
import java.net.URI

/**
 * An instance's entry in its module's cfg/build-script.xml; artifact and universalZip are null
 * where the file or the entry is missing.
 */
data class BuildScriptValue(val id: String, val artifact: String?, val universalZip: Boolean?)

private val attributePattern = Regex("""([\w-]+)="([^"]*)"""")

/** The attributes of each `<tag …>` element in the file, none when the file is missing. */
private fun File.elements(tag: String): List<Map<String, String>> =
    if (!isFile) emptyList()
    else Regex("<$tag\\b[^>]*>").findAll(readText()).map { element ->
        attributePattern.findAll(element.value).associate { it.groupValues[1] to it.groupValues[2] }
    }.toList()

/**
 * One entry per "module/id" instance, in the same order.
 */
fun Array<String>.getBuildScriptValues(): List<BuildScriptValue> = map { instance ->
    val (module, id) = instance.split("/")
    val entry = File(module, "cfg/build-script.xml").elements("instance").firstOrNull { it["id"] == id }
    BuildScriptValue(id, entry?.get("artifact"), entry?.get("universal-zip")?.toBoolean())
}

/**
 * Removes the `<images-prefix>` overrides from each module's cfg/buildprofiles.xml, so that the
 * build serves images from its own web path.
 */
fun removeImagePrefixOverrides() {
    val imagesPrefix = Regex("""\s*<images-prefix\b[^>]*?(/>|>.*?</images-prefix>)""", RegexOption.DOT_MATCHES_ALL)
    File(".").listFiles().orEmpty().map { File(it, "cfg/buildprofiles.xml") }.filter { it.isFile }.forEach {
        it.writeText(it.readText().replace(imagesPrefix, ""))
    }
}

/**
 * Returns the images' web path from the `<images>` element of the instance's module
 * writerside.cfg. A web path given as a URL or an absolute path is written back as a relative one.
 */
fun updateImagesWebPathAndReturnResult(instance: String): String {
    val config = File(instance.split("/")[0], "writerside.cfg")
    val images = config.elements("images").firstOrNull().orEmpty()
    val webPath = images["web-path"] ?: return images["dir"].orEmpty()
    if (!webPath.contains("://") && !webPath.startsWith("/")) return webPath

    val relativePath = URI(webPath).path.trim('/')
    config.writeText(config.readText().replace("web-path=\"$webPath\"", "web-path=\"$relativePath\""))
    return relativePath
}
