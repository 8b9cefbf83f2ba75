#!/bin/sh
# The update manager: UpdateManager.sh PATCH_FOLDER applies the patch through the update plug-ins.
# It starts the stand-in for the maker's update manager (standin.updatemanager, see README).
DIRNAME=`dirname $0`
PATCH=$(cd "$1" && pwd -P) || exit 1
. "$DIRNAME/setCommonEnv.sh"
cd "$SERVER_HOME/bin" || exit 1
exec "$JAVA" -Dserver.home="$SERVER_HOME" -Djava.util.logging.config.file="$SERVER_HOME/conf/logging.properties" \
    -cp "$SERVER_HOME/lib/*" standin.updatemanager.UpdateManager "$PATCH"
