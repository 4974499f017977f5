#!/usr/bin/env bash
# The start: the stub laundry service (stubs/) on loopback, and the example that hosts the real
# MainActivity under Robolectric against it. Usage: bash start.sh ["Room name"]
set -e
cd "$(dirname "$0")"
port="${STUB_PORT:-8089}"
python3 stubs/laundry_server.py --port "$port" &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q -Pstart test -Dstart.serverUrl="http://localhost:$port/" -Dstart.room="${1:-}"
