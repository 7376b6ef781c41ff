#!/bin/bash
# Starts the stand-in Parse server (index.js) on 127.0.0.1:1337 with its PostgreSQL database; run as root.
# Does nothing when it already answers. Log: target/parse-server.log of the project.
set -euo pipefail
cd "$(dirname "$0")"
health() { curl -sf http://127.0.0.1:1337/parse/health >/dev/null; }
health && exit 0
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
sql() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -qtAX "$@"; }
[ "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname='ntaxi'")" = 1 ] || sql -c "CREATE ROLE ntaxi LOGIN PASSWORD 'ntaxi'"
[ "$(sql -c "SELECT 1 FROM pg_database WHERE datname='ntaxi'")" = 1 ] || sql -c "CREATE DATABASE ntaxi OWNER ntaxi"
sql -d ntaxi -c "CREATE EXTENSION IF NOT EXISTS postgis"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error >/dev/null
mkdir -p ../../target
setsid node index.js >../../target/parse-server.log 2>&1 </dev/null &
echo $! >../../target/parse-server.pid
for _ in $(seq 60); do health && exit 0; sleep 1; done
echo "parse-server did not start, see target/parse-server.log" >&2; exit 1
