#!/bin/sh
# Starts the server in the Tomcat 9 that the build unpacked: bin/server.sh [run|start|stop]
#   run (default): in the foreground (catalina.sh run); start: in the background; stop: catalina.sh stop.
# Before run/start it starts the stand-in database (stubs/start-database.sh) unless it is running, and
# deploys the war into <tomcat>/webapps/tortenex (keeping the WEB-INF/bootstrap.xml that the
# configuration tool's `bootstrap` command wrote there).
# BUILD_DIR: the Maven build directory (default <project>/target).
# BOOTSTRAP: the bootstrap file passed as -Dbootconfig.file (default <tomcat>/webapps/tortenex/WEB-INF/bootstrap.xml).
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-$HOME_DIR/target}
WAR="$BUILD_DIR/tortenex-server-1.0-SNAPSHOT.war"
CMD=${1:-run}
if [ ! -f "$WAR" ] || ! ls -d "$BUILD_DIR"/apache-tomcat-* >/dev/null 2>&1; then
	(cd "$HOME_DIR" && mvn -B -q -Dbuild.dir="$BUILD_DIR" package -DskipTests) >&2 || exit 2
fi
CATALINA_HOME=$(ls -d "$BUILD_DIR"/apache-tomcat-* | head -1)
export CATALINA_HOME
# ConnectorConfiguration finds the Tomcat server through JMX under the domain Tortenex (the engine's name)
sed -i 's/<Engine name="Catalina"/<Engine name="Tortenex"/' "$CATALINA_HOME/conf/server.xml"
if [ "$CMD" = "stop" ]; then
	exec sh "$CATALINA_HOME/bin/catalina.sh" stop
fi

(cd "$HOME_DIR" && BUILD_DIR="$BUILD_DIR" stubs/start-database.sh) || exit 2

APP="$CATALINA_HOME/webapps/tortenex"
rm -rf "$APP/WEB-INF/classes" "$APP/WEB-INF/lib"
mkdir -p "$APP" && (cd "$APP" && jar xf "$WAR" && touch WEB-INF/classes) || exit 2

BOOTSTRAP=${BOOTSTRAP:-$APP/WEB-INF/bootstrap.xml}
CATALINA_OPTS="$CATALINA_OPTS -Dbootconfig.file=$BOOTSTRAP --add-exports java.naming/com.sun.jndi.ldap=ALL-UNNAMED"
export CATALINA_OPTS
exec sh "$CATALINA_HOME/bin/catalina.sh" "$CMD"
