#!/bin/bash
# Installs/starts MariaDB and (re)creates the ten databases of the project. Run as root; idempotent.
set -euo pipefail
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  apt-get update
  apt-get install -y mariadb-server
fi

cnf=/etc/mysql/mariadb.conf.d/99-mifi.cnf
want=$'[mysqld]\nsql_mode=\'\''
changed=0
if [ "$(cat "$cnf" 2>/dev/null)" != "$want" ]; then printf '%s\n' "$want" >"$cnf"; changed=1; fi

up() { mariadb-admin ping >/dev/null 2>&1; }
start() {
  service mariadb start >/dev/null 2>&1 || true
  if ! up; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    setsid nohup mysqld_safe >/dev/null 2>&1 </dev/null &
  fi
  for _ in $(seq 60); do up && return 0; sleep 1; done
  echo "MariaDB did not start" >&2; exit 1
}
if up && { [ $changed = 1 ] || [ -n "$(mariadb -N -e 'SELECT @@GLOBAL.sql_mode')" ]; }; then
  mariadb-admin shutdown
  for _ in $(seq 60); do up || break; sleep 1; done
fi
up || start

dbs="mifi mifidevice statistics ufiiccid ufi_cdr telnonia_action telnonia_cdr simp app tools"
today=$(date +%m%d)
for db in $dbs; do
  mariadb -e "DROP DATABASE IF EXISTS \`$db\`; CREATE DATABASE \`$db\` CHARACTER SET utf8mb4"
  case $db in
    telnonia_action) for n in 0 1 2 3 4 5; do sed "s/MMDDN/$today$n/g" $db.sql; done ;;
    telnonia_cdr|ufi_cdr) for n in $(seq 0 31); do sed "s/MMDDN/$today$n/g" $db.sql; done ;;
    *) cat $db.sql ;;
  esac | mariadb "$db"
done
for n in $(seq 1 31); do
  echo "CREATE TABLE mifidevice.device$n LIKE mifidevice.device0; CREATE TABLE ufiiccid.iccid$n LIKE ufiiccid.iccid0;"
done | mariadb

{
  for h in localhost 127.0.0.1; do
    echo "CREATE USER IF NOT EXISTS 'mifi'@'$h' IDENTIFIED BY 'mifi'; ALTER USER 'mifi'@'$h' IDENTIFIED BY 'mifi';"
    for db in $dbs; do echo "GRANT ALL PRIVILEGES ON \`$db\`.* TO 'mifi'@'$h';"; done
  done
  echo "FLUSH PRIVILEGES;"
} | mariadb

n=$(mariadb -N -e "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema IN ('${dbs// /\',\'}')")
echo "MariaDB ready: 10 databases, $n tables (dated tables for $today), user mifi/mifi on localhost:3306"
