# Sourced by catalina.sh: the web application finds the server home through server.home.
CATALINA_OPTS="$CATALINA_OPTS -Dserver.home=$(cd "$CATALINA_HOME/.." && pwd -P)"
