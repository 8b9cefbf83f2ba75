# Sourced by the gateway's scripts in bin: the server home, and the Java that runs its programs
# (the home's own jre when it has one, else JAVA_HOME's, else the one on the PATH).
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd -P)
export SERVER_HOME

JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
if [ -x "$SERVER_HOME/jre/bin/java" ]; then
    JAVA="$SERVER_HOME/jre/bin/java"
fi
