package com.raldanor.util

import java.io.File
import java.util.Properties

object RaldaNorPluginProperties {

    /**
     * Function to read the plugin conf files from the version and the global conf directories;
     * values from the global conf files override the ones from the version conf files
     *
     * @param filteringFunction the function to filter the configuration files that need to be loaded, it defaults to
     *        a function that selects the files ending with ".efconf"
     * @param efRoot the EngineFrame directory
     * @param pluginName the plugin name
     * @param efConfRoot the EngineFrame configuration directory
     * @return a new [Properties] object containing the property read from the files
     *
     */
    fun getProperties(efRoot: String,
                      efConfRoot: String,
                      pluginName: String,
                      filteringFunction: (File) -> Boolean = { it.name.endsWith(".efconf") }
    ): Properties {
        // A missing or unlistable conf directory yields an empty list, so that source contributes
        // nothing.
        val versionConfFiles = FileSystem.file("$efRoot/plugins/$pluginName", "conf")
                .let { FileSystem.filterFiles(filteringFunction, it) }

        val globalConfFiles = FileSystem.file("$efConfRoot/plugins", pluginName)
                .let { FileSystem.filterFiles(filteringFunction, it) }

        // Order matters: global files come after version files, so their values overwrite the
        // version values for the same keys.
        val confFiles = versionConfFiles + globalConfFiles

        return Properties().apply {
            // Files load into one Properties in list order, and each stream is closed after
            // loading.
            confFiles.forEach { confFile -> FileSystem.inputStream(confFile).use(::load) }
        }
    }

}
