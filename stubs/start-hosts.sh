#!/usr/bin/env bash
# Starts the stand-ins for the hosts the library talks to, on 127.0.0.1:
# Samba's smbd for the Active Directory domain controller (port 445, user
# alice) and UnboundID's in-memory LDAP server (LDAPS on port 10636,
# stubs/users.ldif, with a self-signed certificate for 127.0.0.1 in target/ldap.p12,
# which the tests and the example trust).
# Run as root; a host whose port answers already is left as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/sbin"
mkdir -p target
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! command -v smbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
if ! answers 445; then
	id alice >/dev/null 2>&1 || useradd -M alice
	printf 'alice-secret\nalice-secret\n' | smbpasswd -c stubs/smb.conf -s -a alice >/dev/null
	smbd --foreground --no-process-group -s "$PWD/stubs/smb.conf" >target/smbd.log 2>&1 &
fi
if ! answers 10636; then
	[ -f target/ldap.p12 ] || keytool -genkeypair -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
		-validity 3650 -keystore target/ldap.p12 -storepass changeit >/dev/null 2>&1
	mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
		-Dmdep.includeArtifactIds=unboundid-ldapsdk -Dmdep.outputFile=target/ldap.classpath
	java -cp "$(cat target/ldap.classpath)" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
		--baseDN dc=example,dc=com --port 10636 \
		--useSSL --keyStorePath target/ldap.p12 --keyStorePassword changeit \
		--ldifFile stubs/users.ldif >target/ldap.log 2>&1 &
fi
for i in $(seq 60); do
	answers 445 && answers 10636 && exit 0
	sleep 1
done
echo "start-hosts: 445 or 10636 does not answer; see target/smbd.log, target/ldap.log" >&2
exit 1
