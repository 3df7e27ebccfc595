#!/bin/sh
# Starts the app in its host (Robolectric) against the API server stand-in (stubs/ApiServer) on
# port 8443, the one in default_domain. Events piped into this command, one JSON object a line,
# go to the server. SECOND_SCREEN=true adds a second screen; WEBCASHIER=active or inactive installs
# the payment app, answering isActive so.
# Usage: [SECOND_SCREEN=true] [WEBCASHIER=active|inactive] ./start.sh [seconds] [login] [password]
cd "$(dirname "$0")"
SECONDS_TO_RUN=${1:-60}
LOGIN=${2:-terminal}
PASSWORD=${3:-secret}

mvn -B -q test-compile || exit 1
# A job in the background reads /dev/null unless handed this command's input explicitly.
exec 3<&0
java -Dapi.server.keystore=target/api-server.p12 -cp target/test-classes stubs.ApiServer 8443 "${LOGIN%%@*}" "$PASSWORD" <&3 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mvn -B -q surefire:test -Dtest=Launcher -Dseconds="$SECONDS_TO_RUN" -Dlogin="$LOGIN" -Dpassword="$PASSWORD" \
    -Dsecond="${SECOND_SCREEN:-false}" -Dwebcashier="${WEBCASHIER:-}" </dev/null
