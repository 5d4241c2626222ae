/*
 * Refreshes every RRD statistics database in a fixed order: the global database, then the local
 * server, each remote server, each license, and the EF Base and Web Services user databases.
 * Servers whose status is not OK are skipped with a warning, and the remaining steps continue. Any
 * exception stops the sequence, so databases updated before it keep their new data while later
 * ones are left untouched. The result is an EFSuccess element, or an EFError wrapping the
 * exception. Each stage's duration is logged at debug level, and the total time at info level.
 */
package com.ef.statistics.scriptlet;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.ef.statistics.rrd.LicenseRRDb;
import com.ef.statistics.rrd.UsersRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Update RRD statistics.
 */
public class UpdateStatistics extends AbstractStatsScriptlet {
    /**
     * Constructor.
     *
     * @param raldanor Scriptlet framework.
     */
    public UpdateStatistics(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public final Element run() {
        getLog().debug("Updating Statistics...");
        Element element;
        try {
            // start measures the whole run; now is reset before each stage so each debug line
            // reports only that stage, e.g. 1200 ms total against 300 ms for the remote servers.
            final long start = System.currentTimeMillis();
            long now = System.currentTimeMillis();
            final EfRRDb stats = new EfRRDb(raldanor(), Utils.getEfDbName());
            stats.createOrUpdateRRDb();
            getLog().debug(String.format("Updated global statistics in %d ms", (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();
            final ServerInfo localServerInfo = raldanor().getPerformance().getLocalServer();
            // The local database is named after its host, unlike the global one above, which takes
            // no host.
            if (ServerInfo.Status.OK == localServerInfo.getStatus()) {
                final EfRemoteRRDb localStats = new EfRemoteRRDb(raldanor(), Utils.getEfDbName(localServerInfo.getHost()), localServerInfo);
                localStats.createOrUpdateRRDb();
            } else {
                getLog().warn(String.format("Server: %s is unavailable", localServerInfo.getHost()));
            }
            getLog().debug(String.format("Updated local server statistics in %d ms", (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();
            // An unavailable remote is only logged, so one down server does not block updates for
            // the others.
            for (ServerInfo remoteServerInfo : raldanor().getPerformance().getRemoteServers()) {
                getLog().debug(String.format("Updating remote server: %s statistics", remoteServerInfo.getHost()));
                if (ServerInfo.Status.OK == remoteServerInfo.getStatus()) {
                    final EfRemoteRRDb remoteStats = new EfRemoteRRDb(raldanor(), Utils.getEfDbName(remoteServerInfo.getHost()), remoteServerInfo);
                    remoteStats.createOrUpdateRRDb();
                } else {
                    getLog().warn(String.format("Server: %s is unavailable", remoteServerInfo.getHost()));
                }
            }
            getLog().debug(String.format("Updated remote server statistics in %d ms", (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();
            // With no licenses element nothing is updated, but the stage time is still logged.
            final NodeList licenses = LicenseUtils.getLicensesListElem(raldanor());
            if (licenses != null) {
                for (int i = 0; i < licenses.getLength(); i++) {
                    final Element licenseElem = (Element) licenses.item(i);
                    final LicenseRRDb licenseDb = new LicenseRRDb(raldanor(), licenseElem);
                    licenseDb.createOrUpdateRRDb();
                }
            }
            getLog().debug(String.format("Updated license statistics in %d ms", (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();
            // The EF Base and Web Services user databases are both handled by UsersRRDb and differ
            // only in the license element passed in; each is skipped when its element is absent.
            final Element efBaseElem = LicenseUtils.getEfBaseLicenseElem(raldanor());
            if (efBaseElem != null) {
                final UsersRRDb usersDb = new UsersRRDb(raldanor(), efBaseElem);
                usersDb.createOrUpdateRRDb();
            }
            getLog().debug(String.format("Updated EF Base users statistics in %d ms", (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();
            final Element webServicesElem = LicenseUtils.getWebServicesLicenseElem(raldanor());
            if (webServicesElem != null) {
                final UsersRRDb wsUsersDb = new UsersRRDb(raldanor(), webServicesElem);
                wsUsersDb.createOrUpdateRRDb();
            }
            getLog().debug(String.format("Updated Web Services users statistics in %d ms", (System.currentTimeMillis() - now)));
            element = new EFSuccess("Databases updated correctly").toElement();
            getLog().info(String.format("Updated statistics in %d ms.", (System.currentTimeMillis() - start)));
        } catch (Exception e) {
            getLog().error("Error updating statistics.", e);
            element = new EFError(e).toElement();
        }
        return element;
    }
}
