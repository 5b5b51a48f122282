#!/bin/sh
# Starts the configuration tool: bin/config-tool.sh <command> [arguments], e.g. bin/config-tool.sh help
# It runs from the server's deployed web application (<tomcat>/webapps/tortenex), like the server
# itself, so that bootstrap.xml is written to and read from its WEB-INF by default. If that
# directory does not exist yet or the war is newer, the war is built (when missing) and unpacked there.
# BUILD_DIR: the Maven build directory (default <project>/target).
# TORTENEX_WEBAPP: the deployed web application directory, to use another one.
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-$HOME_DIR/target}
WAR="$BUILD_DIR/tortenex-server-1.0-SNAPSHOT.war"
if [ -z "$TORTENEX_WEBAPP" ]; then
	if [ ! -f "$WAR" ] || ! ls -d "$BUILD_DIR"/apache-tomcat-* >/dev/null 2>&1; then
		(cd "$HOME_DIR" && mvn -B -q -Dbuild.dir="$BUILD_DIR" package -DskipTests) >&2 || exit 2
	fi
	TOMCAT=$(ls -d "$BUILD_DIR"/apache-tomcat-* | head -1)
	TORTENEX_WEBAPP="$TOMCAT/webapps/tortenex"
fi
if [ ! -d "$TORTENEX_WEBAPP/WEB-INF/classes" ] || [ "$WAR" -nt "$TORTENEX_WEBAPP/WEB-INF/classes" ]; then
	# (re)deploy the built war; files that are not in the war, such as bootstrap.xml, stay
	mkdir -p "$TORTENEX_WEBAPP" && (cd "$TORTENEX_WEBAPP" && jar xf "$WAR" && touch WEB-INF/classes) || exit 2
fi
CP="$TORTENEX_WEBAPP/WEB-INF/classes:$TORTENEX_WEBAPP/WEB-INF/lib/*"
if [ -n "$TOMCAT" ]; then
	CP="$CP:$TOMCAT/lib/*"
fi
exec java --add-exports java.naming/com.sun.jndi.ldap=ALL-UNNAMED \
	-Dlog4j2.configurationFile="$HOME_DIR/bin/config-tool-log4j2.xml" -Dconfig.tool.log.dir="$HOME_DIR/logs" \
	-cp "$CP" com.tortenex.server.config.tool.ConfigApp "$@"
