package com.ef.statistics.scriptlet;

import com.ef.AbstractScriptlet;
import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Element;

/**
 * Base of the statistics scriptlets: they log to the plug-in's log and answer ef:success or ef:error.
 */
public abstract class AbstractStatsScriptlet extends AbstractScriptlet {

    protected AbstractStatsScriptlet(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    protected Log getLog() {
        return raldanor().getLog(Utils.getPluginName());
    }

    @Override
    public abstract Element run();
}
