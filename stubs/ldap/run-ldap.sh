#!/bin/sh
# Stand-in LDAP directory: UnboundID's in-memory directory server (reached as 127.0.0.1), holding the users
# and groups of directory.ldif. Usage: stubs/ldap/run-ldap.sh [port]   (default 10389)
cd "$(dirname "$0")/../.."
JAR=$(find ~/.m2/repository/com/unboundid/unboundid-ldapsdk -name 'unboundid-ldapsdk-*.jar' | head -1)
[ -n "$JAR" ] || { mvn -q -B dependency:get -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.3 >/dev/null && JAR=$(find ~/.m2/repository/com/unboundid/unboundid-ldapsdk -name 'unboundid-ldapsdk-*.jar' | head -1); }
exec java -cp "$JAR" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
  --baseDN dc=example,dc=com --port "${1:-10389}" \
  --ldifFile stubs/ldap/directory.ldif --additionalBindDN cn=admin,dc=example,dc=com --additionalBindPassword admin
