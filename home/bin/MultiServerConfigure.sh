#!/bin/sh
# Adds another central server: switches the gateway to multi-server mode, then runs the
# configuration wizard for the new server.
. "$(dirname "$0")/setCommonEnv.sh"
cd "$SERVER_HOME/bin" || exit 1
"$JAVA" -Dserver.home="$SERVER_HOME" -Djava.util.logging.config.file="$SERVER_HOME/conf/logging.properties" \
    -cp "$SERVER_HOME/lib/*" com.calvodex.dmfs.startup.util.MultiServerConfiguratorImpl && exec "$SERVER_HOME/bin/FSConfigure.sh"
