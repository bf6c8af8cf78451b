#!/usr/bin/env bash
# Test stand-ins (not part of the product): starts, in the background, the hosts the cpx server
# talks to in tests, and waits until all of them answer:
#   - the REAL Apache Hadoop 3.4.1 ResourceManager (web http://localhost:18088) and two
#     NodeManagers (localhost:18041, localhost:18051), from Maven Central (stubs/yarn/pom.xml)
#   - the cluster manager stand-in  http://localhost:17180       (CmStandIn, Basic auth)
#   - the config service stand-in   http://localhost:18090/api/v1 (ConfigServiceStandIn)
# Needs only Java 17 and Maven. Temp dir (logs, pids, YARN state): ${STUBS_TMP:-/tmp/cpx-stubs}.
# Env: CM_USER / CM_PASSWORD (default admin/admin), STUBS_CLUSTER (default cluster1),
#      STUBS_TIMEOUT seconds (default 240). Stop with stubs/stop.sh.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export STUBS_TMP="${STUBS_TMP:-/tmp/cpx-stubs}"
CM_USER="${CM_USER:-admin}"
CM_PASSWORD="${CM_PASSWORD:-admin}"
STUBS_CLUSTER="${STUBS_CLUSTER:-cluster1}"
TIMEOUT="${STUBS_TIMEOUT:-240}"
PIDFILE="$STUBS_TMP/stubs.pids"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
MVN="${MVN:-mvn}"

RM_URL=http://localhost:18088
CM_URL=http://localhost:17180
CS_URL=http://localhost:18090/api/v1
PORTS="18088 18032 18030 18031 18033 18040 18041 18042 18050 18051 18052 17180 18090"

log() { echo "[stubs] $*"; }

# GET a URL, print the body; fails on connection errors and non-2xx. $2 = optional user:password.
http_get() {
  if command -v curl > /dev/null; then
    curl -sf --max-time 10 ${2:+-u "$2"} -H 'Accept: application/json' "$1"
  else
    # plain bash fallback (HTTP/1.0, the server closes the connection)
    local rest=${1#http://} auth=""
    local hostport=${rest%%/*} path="/${rest#*/}"
    [ -n "${2:-}" ] && auth="Authorization: Basic $(printf '%s' "$2" | base64 | tr -d '\n')"$'\r\n'
    { exec 3<> "/dev/tcp/${hostport%:*}/${hostport##*:}"; } 2> /dev/null || return 1
    printf 'GET %s HTTP/1.0\r\nHost: %s\r\nAccept: application/json\r\n%s\r\n' \
      "$path" "$hostport" "$auth" >&3
    local resp
    resp=$(timeout 10 cat <&3) || true
    exec 3>&-
    [[ $resp == "HTTP/1."?" 2"* ]] || return 1
    printf '%s' "${resp#*$'\r\n\r\n'}"
  fi
}

port_busy() { (exec 3<> "/dev/tcp/127.0.0.1/$1") 2> /dev/null; }

fail() {
  log "FAILED: $*"
  for f in "$STUBS_TMP"/*.log; do
    [ -f "$f" ] || continue
    echo "----- last lines of $f"
    tail -n 25 "$f" | cut -c1-400
  done
  "$DIR/stop.sh" || true
  exit 1
}

# --- refuse to start twice or on busy ports ------------------------------------------------
if [ -f "$PIDFILE" ]; then
  while read -r name pid; do
    if kill -0 "$pid" 2> /dev/null; then
      log "already running ($name pid $pid, see $PIDFILE); run $DIR/stop.sh first" >&2
      exit 1
    fi
  done < "$PIDFILE"
  rm -f "$PIDFILE"
fi
busy=""
for p in $PORTS; do
  if port_busy "$p"; then busy="$busy $p"; fi
done
if [ -n "$busy" ]; then
  log "ports already in use:$busy (another stub run or service?) - not starting" >&2
  exit 1
fi

# --- build ---------------------------------------------------------------------------------
start_time=$SECONDS
mkdir -p "$STUBS_TMP"
# YARN state (node label store, NM dirs) starts empty on every run, like the other stand-ins.
rm -rf "$STUBS_TMP/rm" "$STUBS_TMP/nm1" "$STUBS_TMP/nm2"
mkdir -p "$STUBS_TMP/rm/node-labels" "$STUBS_TMP/nm1" "$STUBS_TMP/nm2"

classpath_ok() { # every jar of a classpath file still exists
  [ -s "$1" ] || return 1
  local jar
  for jar in $(tr ':' ' ' < "$1"); do [ -f "$jar" ] || return 1; done
}

YARN_CP_FILE="$DIR/yarn/target/classpath.txt"
if [ "$DIR/yarn/pom.xml" -nt "$YARN_CP_FILE" ] || ! classpath_ok "$YARN_CP_FILE"; then
  log "resolving Hadoop 3.4.1 classpath (first run downloads from Maven Central)"
  mkdir -p "$DIR/yarn/target"
  "$MVN" -q -B -f "$DIR/yarn/pom.xml" dependency:build-classpath \
    -Dmdep.outputFile="$YARN_CP_FILE" || fail "mvn dependency:build-classpath (yarn)"
fi

STUBS_JAR="$DIR/target/cpx-stubs.jar"
if [ ! -f "$STUBS_JAR" ] || ! classpath_ok "$DIR/target/classpath.txt" \
    || [ -n "$(find "$DIR/pom.xml" "$DIR/src" -newer "$STUBS_JAR" 2> /dev/null | head -n 1)" ]; then
  log "building stand-ins (stubs/pom.xml)"
  "$MVN" -q -B -f "$DIR/pom.xml" package || fail "mvn package (stubs)"
fi

# --- start ---------------------------------------------------------------------------------
: > "$PIDFILE"
start() { # name, command...
  local name=$1
  shift
  nohup "$@" > "$STUBS_TMP/$name.log" 2>&1 < /dev/null &
  echo "$name $!" >> "$PIDFILE"
  log "started $name (pid $!, log $STUBS_TMP/$name.log)"
}

YARN_CP="$(cat "$YARN_CP_FILE")"
yarn_java() { # name, heap, main class
  start "$1" "$JAVA" --add-opens java.base/java.lang=ALL-UNNAMED "-Xmx$2" \
    "-Dstubs.tmp=$STUBS_TMP" "-Dlog4j.configuration=file:$DIR/yarn/log4j.properties" \
    "-Dhadoop.log.dir=$STUBS_TMP/$1" "-Dyarn.log.dir=$STUBS_TMP/$1" \
    -cp "$DIR/yarn/$1:$YARN_CP" "$3"
}
yarn_java rm 512m org.apache.hadoop.yarn.server.resourcemanager.ResourceManager
yarn_java nm1 384m org.apache.hadoop.yarn.server.nodemanager.NodeManager
yarn_java nm2 384m org.apache.hadoop.yarn.server.nodemanager.NodeManager

STUBS_CP="$STUBS_JAR:$(cat "$DIR/target/classpath.txt")"
CM_USER="$CM_USER" CM_PASSWORD="$CM_PASSWORD" start cm "$JAVA" -Xmx128m \
  "-Dstubs.tmp=$STUBS_TMP" -cp "$STUBS_CP" com.wellerix.cpx.stubs.CmStandIn 17180 "$STUBS_CLUSTER"
start configservice "$JAVA" -Xmx256m "-Dstubs.tmp=$STUBS_TMP" -cp "$STUBS_CP" \
  com.wellerix.cpx.stubs.ConfigServiceStandIn 18090

# --- wait until everything answers ---------------------------------------------------------
deadline=$((SECONDS + TIMEOUT))
wait_for() { # description, test command...
  local desc=$1
  shift
  until "$@"; do
    while read -r name pid; do
      kill -0 "$pid" 2> /dev/null || fail "$name (pid $pid) exited while waiting for $desc"
    done < "$PIDFILE"
    [ "$SECONDS" -lt "$deadline" ] || fail "timeout (${TIMEOUT}s) waiting for $desc"
    sleep 1
  done
  log "ready: $desc"
}
rm_active() {
  local b
  b=$(http_get "$RM_URL/ws/v1/cluster/info") && [[ $b == *'"haState":"ACTIVE"'* ]]
}
nodes_running() {
  local b
  b=$(http_get "$RM_URL/ws/v1/cluster/nodes") || return 1
  [ "$(grep -o '"state":"RUNNING"' <<< "$b" | wc -l)" -ge 2 ]
}
cm_up() { http_get "$CM_URL/api/v40/clusters" "$CM_USER:$CM_PASSWORD" > /dev/null; }
cs_up() { http_get "$CS_URL/namespaces" > /dev/null; }

wait_for "CM stand-in $CM_URL" cm_up
wait_for "config service $CS_URL" cs_up
wait_for "ResourceManager $RM_URL ACTIVE" rm_active
wait_for "2 NodeManagers RUNNING (localhost:18041, localhost:18051)" nodes_running
log "all stand-ins up in $((SECONDS - start_time))s; pids in $PIDFILE, logs in $STUBS_TMP"
