#!/bin/bash
# STAND-IN: starts HSQLDB's own server (org.hsqldb.server.Server) on 127.0.0.1 in place of the
# SQL Server database that the programs use. The programs reach it through the stand-in driver
# tibcosoftwareinc.jdbc.sqlserver.SQLServerDriver (stubs/java) with the URL
#   jdbc:tibcosoftwareinc:sqlserver://127.0.0.1:$DB_PORT;DatabaseName=$DB_NAME
# with the login $DB_USER / $DB_PASSWORD (default sa / tortenex), which a new database is created with.
# The database is a file database under run/db; when it is new, the schema
# src/main/resources/com/tortenex/server/db/schema-hsqldb.sql is loaded into it with HSQLDB's SqlTool.
# Does nothing if the server is already running. Run from the project root after `mvn -B package`
# (the library procedures of the schema run the project's own classes, $BUILD_DIR/classes with
# BUILD_DIR default target, inside the database server).
# Stop it with: kill $(cat run/db/server.pid)
set -e
DB_PORT=${DB_PORT:-1433}
DB_NAME=${DB_NAME:-tortenex}
DB_USER=${DB_USER:-sa}
DB_PASSWORD=${DB_PASSWORD:-tortenex}
DB_DIR=run/db
SCHEMA=src/main/resources/com/tortenex/server/db/schema-hsqldb.sql
METHODS=com.tortenex.ws.library.HypersonicStoredProcedures.*

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$DB_PORT) 2>/dev/null; }

if port_open; then
	echo "A database server is already listening on 127.0.0.1:$DB_PORT"
	exit 0
fi
BUILD_DIR=${BUILD_DIR:-target}
if [ ! -d $BUILD_DIR/classes ]; then
	echo "$BUILD_DIR/classes is missing: build the project first (mvn -B package)" >&2
	exit 1
fi

mkdir -p $DB_DIR
if [ ! -s $DB_DIR/classpath.txt ]; then
	mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=$DB_DIR/classpath.txt
fi
CP="$BUILD_DIR/classes:$(cat $DB_DIR/classpath.txt)"

NEW_DATABASE=true
[ -f $DB_DIR/$DB_NAME.script ] && NEW_DATABASE=false

nohup java -Dhsqldb.method_class_names="$METHODS" -cp "$CP" org.hsqldb.server.Server \
	--address 127.0.0.1 --port $DB_PORT --database.0 "file:$DB_DIR/$DB_NAME;user=$DB_USER;password=$DB_PASSWORD" --dbname.0 $DB_NAME \
	--silent true > $DB_DIR/server.log 2>&1 &
echo $! > $DB_DIR/server.pid

for i in $(seq 1 60); do
	port_open && break
	sleep 0.5
done
if ! port_open; then
	echo "The database server did not start, see $DB_DIR/server.log" >&2
	exit 1
fi

if $NEW_DATABASE; then
	echo "Loading the schema into the new database $DB_NAME"
	printf 'urlid db\nurl jdbc:hsqldb:hsql://127.0.0.1:%s/%s\nusername %s\npassword %s\n' \
		$DB_PORT $DB_NAME "$DB_USER" "$DB_PASSWORD" > $DB_DIR/sqltool.rc
	if ! java -cp "$CP" org.hsqldb.cmdline.SqlTool --rcFile=$DB_DIR/sqltool.rc db $SCHEMA; then
		echo "Loading the schema failed; the new database is removed" >&2
		kill $(cat $DB_DIR/server.pid)
		sleep 1
		rm -rf $DB_DIR/$DB_NAME.*
		exit 1
	fi
fi
echo "Database server running on 127.0.0.1:$DB_PORT, database $DB_NAME (pid $(cat $DB_DIR/server.pid))"
echo "URL: jdbc:tibcosoftwareinc:sqlserver://127.0.0.1:$DB_PORT;DatabaseName=$DB_NAME"
