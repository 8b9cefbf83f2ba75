#!/bin/sh
# The configuration wizard. It runs from bin, where its images are.
cd "$(dirname "$0")" || exit 1
HOME_DIR=$(cd .. && pwd -P)
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
[ -x "$HOME_DIR/jre/bin/java" ] && JAVA="$HOME_DIR/jre/bin/java"
exec "$JAVA" -Dserver.home="$HOME_DIR" -Djava.util.logging.config.file="$HOME_DIR/conf/logging.properties" \
    -cp "$HOME_DIR/lib/*" com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl
