package com.ef.interactive.utils;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Static helpers for running interactive services and locating their definitions; not
 * instantiable.
 */
public class Utils {

    /**
     * INTERACTIVE_SESSION_TYPE metadata key
     */
    public static final String INTERACTIVE_SESSION_TYPE = "INTERACTIVE_SESSION_TYPE";
    /**
     * INTERACTIVE_SESSION_STATUS metadata key
     */
    public static final String INTERACTIVE_SESSION_STATUS = "INTERACTIVE_SESSION_STATUS";

    /**
     * INTERACTIVE_SESSION_OS metadata key
     */
    public static final String INTERACTIVE_SESSION_OS = "INTERACTIVE_SESSION_OS";

    /**
     * INTERACTIVE_SESSION_SUBMIT_OPTS metadata key
     */
    public static final String INTERACTIVE_SESSION_SUBMIT_OPTS = "INTERACTIVE_SESSION_SUBMIT_OPTS";

    public static final String INTERACTIVE_SESSION_JOBMANAGER = "INTERACTIVE_SESSION_JOBMANAGER";

    public static final String INTERACTIVE_SESSION_DELEGATE = "INTERACTIVE_SESSION_DELEGATE";

    public static final String INTERACTIVE_SESSION_STARTING_HOOK_READY = "INTERACTIVE_SESSION_STARTING_HOOK_READY";

    public static final String INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED = "INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED";

    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_READY = "INTERACTIVE_SESSION_CLOSING_HOOK_READY";

    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED = "INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED";

    public static final String SESSION_URI_PARAM = "sessionUri";

    public static final String HOOK_SCRIPT_PARAM = "hookScript";

    private Utils() {
    }

    /**
     * Executes a service and check the output contains the specified node
     * @param raldanor EF object
     * @param service service details
     * @param resultTag tag to look in the output result
     * @param builder service parameters builder
     * @return element of the result xml
     * @throws ExecuteException if execution fails
     * @throws TagNotFoundException if tag not found
     */
    public static Element execute(final ScriptletEnvironment raldanor, final ServiceDetails service, final String resultTag,
            final ServiceParametersBuilder builder) throws ExecuteException, TagNotFoundException {
      builder.execute(raldanor, service.getUri());
      // An execution error is reported before the output is inspected; the output is cast to
      // Element for the exception.
      if (builder.hasError()) {
        final EFError efError = builder.getEFError();
        getLog(raldanor).error(String.format("An error occurred executing service (%s). Error: %s ", service.getUri(), efError));
        throw new ExecuteException((Element) builder.getOutput(), efError.toString());
      }

      // The tag is searched in the whole owner document of the output, not only beneath the output
      // node.
      final Element result = XMLUtils.getFirstElementByTagName(builder.getOutput().getOwnerDocument(), resultTag);
      if (result == null) {
        final String message = String.format("Cannot find (%s) tag in output from service (%s).", resultTag, service.getUri());
        // Logged only at debug level; the caller still gets TagNotFoundException.
        getLog(raldanor).debug(message);
        throw new TagNotFoundException(resultTag, builder.getOutput());
      }
      return result;
    }

    /*
     * Utilities
     */

    /**
     * Gets the log of this class
     * @param raldanor EF object
     * @return logger
     */
    private static Log getLog(final ScriptletEnvironment raldanor) {
        return raldanor.getLog(Utils.class.getName());
    }

    /**
     * Tries to get a given default value for a property.<br/>
     * The property itself is looked up first, then the keys
     * INTERACTIVE_DEFAULT_[KEY1_[KEY2_...]]NAME, using all the key params
     * first and dropping the last one at each step, down to
     * INTERACTIVE_DEFAULT_NAME.<br/>
     * Key params and name are upper-cased when building the keys.
     *
     * @param env
     *            the environment properties
     * @param name
     *            the property name
     * @param keyParams
     *            a list of values to get a more fine grain default
     * @return a default, may be null if not specified in the configuration
     */
    public static String getDefaults(final Properties env, final String name,
            final String... keyParams) {
        // The name is first looked up exactly as given; only the fallback keys use the upper-cased
        // form. Blank values count as missing throughout.
        final String upperName = name.toUpperCase();
        String value = env.getProperty(name);
        if (!EfUtils.isVoid(value)) {
            return value;
        }
        // Each pass drops the last key param. For name "os" with params ("lsf", "linux"), the keys
        // tried after "os" are INTERACTIVE_DEFAULT_LSF_LINUX_OS, then INTERACTIVE_DEFAULT_LSF_OS,
        // then INTERACTIVE_DEFAULT_OS.
        for (int max = keyParams.length; max >= 0; max--) {
            final StringBuilder key = new StringBuilder();
            key.append("INTERACTIVE_DEFAULT_");
            for (int i = 0; i < max; i++) {
                final String keyParam = keyParams[i];
                // The first pass uses every param, so any void param throws before a default key
                // is read. It does not throw if the plain name was already found.
                if (EfUtils.isVoid(keyParam)) {
                    throw new IllegalArgumentException("Key params to get defaults cannot be void");
                }
                key.append(keyParam.toUpperCase()).append("_");
            }
            key.append(upperName);
            value = env.getProperty(key.toString());
            if (!EfUtils.isVoid(value)) {
                return value;
            }
        }
        // undefined value, caller has to determine
        return null;
    }
    
    /**
     * Get a job manager service, preferring the OS specific SDF when present
     * @param raldanor EF object
     * @param jobmanager job manager name
     * @param os operating system
     * @param serviceId service id
     * @return service details
     */
    public static ServiceDetails getJobManagerService(final ScriptletEnvironment raldanor, String jobmanager, String os, String serviceId) {
        // All three arguments are required because each is part of the SDF path or URI.
        if (EfUtils.isVoid(jobmanager)) {
            throw new IllegalArgumentException("Null jobmanager");
        }
        if (EfUtils.isVoid(os)) {
            throw new IllegalArgumentException("Null os");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }
        final String efRoot = raldanor.getEnvironment().getProperty("EF_ROOT");
        String agent = "interactive." + jobmanager + "." + os;
        String sdf = efRoot + "/plugins/" + jobmanager + "/interactive/services/" + agent + ".xml";
        // For jobmanager "lsf" and os "linux", interactive.lsf.linux.xml is tried first, then
        // interactive.lsf.xml. The fallback file is not checked.
        if(!raldanor.checkSDF(sdf)) {
            raldanor.getLog("interactive").debug("OS specific SDF not found");
            agent = "interactive." + jobmanager;
            sdf = efRoot + "/plugins/" + jobmanager + "/interactive/services/" + agent + ".xml";
        }
        // The agent in the URI always matches the SDF file that was chosen, OS-specific or
        // generic.
        String uri = "//"+ agent + "/" + serviceId;
        
        return raldanor.getService(sdf, uri);
    }
    
    /**
     * Get a delegate service
     * @param raldanor EF object
     * @param delegate delegate name
     * @param serviceId service id
     * @return service details
     */
    public static ServiceDetails getDelegateService(final ScriptletEnvironment raldanor, String delegate, String serviceId) {
        if (EfUtils.isVoid(delegate)) {
            throw new IllegalArgumentException("Null delegate");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }
        final String efRoot = raldanor.getEnvironment().getProperty("EF_ROOT");
        // Unlike job manager services, there is no OS-specific variant and no existence check on
        // the SDF.
        String agent = "interactive." + delegate;
        String sdf = efRoot + "/plugins/" + delegate + "/interactive/services/" + agent + ".xml";
        String uri = "//"+ agent + "/" + serviceId;
        
        return raldanor.getService(sdf, uri);
    }

    /**
     * Get an Interactive Session Service
     * @param raldanor EF object
     * @param serviceId service id
     * @return service details
     */
    public static ServiceDetails getInteractiveSessionService(final ScriptletEnvironment raldanor, String serviceId) {
        // A fixed SDF under EF_ROOT, and the service is addressed by id within
        // interactive.session.services.
        final String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/interactive/lib/xml/interactive.session.services.xml";
        return raldanor.getService(sdf, "//interactive.session.services/" + serviceId);
    }

    /**
     * Get an Interactive Service
     * @param raldanor EF object
     * @param serviceId service id
     * @return service details
     */
    public static ServiceDetails getInteractiveService(final ScriptletEnvironment raldanor, String serviceId) {
        final String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";
        return raldanor.getService(sdf, "//com.raldanor.interactive/" + serviceId);
    }
}
