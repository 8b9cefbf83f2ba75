#!/bin/sh
# Removes (dis-integrates) one of several central servers, chosen in a window.
. "$(dirname "$0")/setCommonEnv.sh"
cd "$SERVER_HOME/bin" || exit 1
exec "$JAVA" -Dserver.home="$SERVER_HOME" -Djava.util.logging.config.file="$SERVER_HOME/conf/logging.properties" \
    -cp "$SERVER_HOME/lib/*" com.calvodex.dmfs.startup.util.ServerDisIntegrationUtil
