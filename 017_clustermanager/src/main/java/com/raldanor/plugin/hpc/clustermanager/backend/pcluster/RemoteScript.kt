/*
 * Builds the three scripts a job needs and writes them to the local job directory.
 * RemoteApplication supplies the remote paths that go inside the scripts and the local paths the
 * scripts are written to. The job cluster's backend supplies the submit command, and Shell turns
 * commands and environments into script text.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.util.FileSystem

/**
 * By default, any variable whose name starts with one of the companion's prefixes, or matches one
 * of its listed names, is left out of the environment script, and nothing is force-kept.
 */
class  RemoteScript(private val container: PluginContainer,
                    private val variablesFilter: (Map.Entry<String, String>) -> Boolean =
                                                        VariablesFilter(dropPrefixes, dropVariables, emptyList())) {

  /**
   * Writes the submit, environment and job scripts into the local job directory
   */
  fun prepare(application: ApplicationData) {
    val remote = remoteApplication(application)
    // The cluster is looked up by the application's clusterId, and its backendName picks the
    // backend that builds the submit command.
    val backend = container.backendFactory().backend(container.storage().findCluster(application.clusterId).backendName)
    val submitJobScript = shell().generateBashCommandScript(backend.getSubmitCommand(application))
    // The environment script points at the remote job script path, while its variables are the
    // application's own plus EF_USER and EF_SPOOLER, filtered.
    val remoteScript = shell().generateScriptWithEnv(remote.remoteJobScriptPath(), remote.remoteEnvironment(),
                                                                                            variablesFilter)
    val jobScript = jobScript(application)

    // All three texts are generated before any file is written, so an error while generating them
    // leaves none of this call's files written.
    fileSystem().writeText(remote.localSubmitJobScriptPath(), submitJobScript)
    fileSystem().writeText(remote.localEnvironmentScriptPath(), remoteScript)
    fileSystem().writeText(remote.localJobScriptPath(), jobScript)
  }

  /**
   * Returns FileSystem module
   */
  private fun fileSystem() = FileSystem

  /**
   * Returns Shell utility
   */
  private fun shell() = Shell(container.log())

  /**
   * Returns RemoteApplication helper
   */
  private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)

  /**
   * Returns the job script, according to the command type
   */
  private fun jobScript(application: ApplicationData) =
          when (application.jobInput.commandType) {
      "stdin"     -> application.jobInput.input
          else    -> shell().generateBashCommandScript(application.jobInput.command)
      }

  companion object {
      val dropPrefixes: List<String> = listOf("VDI_", "EXT_", "SM_", "HY_")
      val dropVariables: List<String>  = listOf("SERVER_PORT", "SERVER_NAME", "APPLICATIONS_SERVICES_ROOT",
                                                "AWKPATH", "EFPLUGIN_NULLFILE", "EF_BROWSER_NAME", "EF_BROWSER_VERSION",
                                                "HISTCONTROL", "HISTSIZE", "HTTP_REFERER", "LESSOPEN", "PATH_TRANSLATED",
                                                "QUERY_STRING", "REMOTE_ADDR", "REMOTE_HOST")
  }
}
