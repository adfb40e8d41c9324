#!/usr/bin/env bash
# ./run.sh test     build and run all tests (PostgreSQL and Xvfb installed and started when missing)
# ./run.sh wfm      start WFM with PostgreSQL and the application server stand-in
# ./run.sh juno     start JUNO the same way
# ./run.sh server   start only PostgreSQL and the application server stand-in (in the foreground)
set -euo pipefail
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" src/main/app/server.properties; }

install_missing() {
  local pkgs=()
  command -v pg_ctlcluster >/dev/null || pkgs+=(postgresql)
  command -v Xvfb >/dev/null || pkgs+=(xvfb)
  command -v xauth >/dev/null || pkgs+=(xauth)
  command -v soffice >/dev/null || pkgs+=(libreoffice-writer libreoffice-calc)
  if [ ${#pkgs[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${pkgs[@]}" >/dev/null
  fi
}

# PostgreSQL running, the role of server.properties able to create databases, the database loaded from the schema when absent.
database() {
  local ver
  ver=$(pg_lsclusters -h | awk 'NR==1{print $1" "$2}')
  if [ -z "$ver" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main >/dev/null
    ver=$(pg_lsclusters -h | awk 'NR==1{print $1" "$2}')
  fi
  pg_lsclusters -h | awk 'NR==1{print $4}' | grep -q online || pg_ctlcluster $ver start
  local user pass db
  user=$(setting db.user); pass=$(setting db.password); db=$(setting db.name)
  runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='$user')
    THEN CREATE ROLE $user LOGIN CREATEDB PASSWORD '$pass'; END IF; END\$\$;" >/dev/null
  if ! runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname='$db'" | grep -q 1; then
    runuser -u postgres -- createdb -O "$user" "$db"
    PGPASSWORD=$pass psql -q -v ON_ERROR_STOP=1 -h "$(setting db.host)" -p "$(setting db.port)" -U "$user" -d "$db" \
      -f src/main/app/schema.sql >/dev/null
  fi
}

build() {
  mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
  CP="target/classes:$(cat target/classpath.txt)"
}

display() {
  if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1280x900x24 >/dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
    echo "Display: $DISPLAY (Xvfb)"
  fi
}

# The stand-in in the background unless one already answers on the port of the settings.
server() {
  local port
  port=$(setting port)
  if ! (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
    java -cp "$CP" fxserver.AppServer > target/server.log 2>&1 &
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
  fi
}

# LibreOffice accepting UNO connections at office.port unless one already does; its document windows on the display.
office() {
  local port
  port=$(setting office.port)
  if ! (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
    soffice --invisible --norestore --nologo -env:UserInstallation="file://$PWD/target/office" \
      "--accept=socket,host=127.0.0.1,port=$port;urp;" >/dev/null 2>&1 &
  fi
}

install_missing
database
case "${1:-}" in
  test)
    if [ -z "${DISPLAY:-}" ]; then xvfb-run -a -s "-screen 0 1280x900x24" mvn -B test; else mvn -B test; fi ;;
  wfm|juno)
    build; server; display
    [ "$1" = juno ] && office
    exec java -cp "$CP" "$([ "$1" = wfm ] && echo wfm.WFM || echo juno.JUNO)" ;;
  server)
    build; exec java -cp "$CP" fxserver.AppServer ;;
  *)
    sed -n '2,5s/^# //p' "$0"; exit 2 ;;
esac
