#!/usr/bin/env bash
# Services the tests need: PostgreSQL and MariaDB on localhost with a test database and user
# (the settings in src/test/resources point at them).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq postgresql mariadb-server >/dev/null

# PostgreSQL: database obelisk_test, user obelisk / obelisk, port 5432.
PGVER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$PGVER main" || pg_createcluster "$PGVER" main
pg_ctlcluster "$PGVER" main start || true
until su postgres -c "pg_isready -q -h localhost -p 5432"; do sleep 1; done
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='obelisk'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE USER obelisk PASSWORD 'obelisk'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='obelisk_test'\"" | grep -q 1 \
  || su postgres -c "createdb -O obelisk obelisk_test"

# MariaDB: database obelisk_test, user obelisk / obelisk, port 3306.
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for i in $(seq 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS obelisk_test;
  CREATE USER IF NOT EXISTS 'obelisk'@'localhost' IDENTIFIED BY 'obelisk';
  CREATE USER IF NOT EXISTS 'obelisk'@'127.0.0.1' IDENTIFIED BY 'obelisk';
  GRANT ALL ON obelisk_test.* TO 'obelisk'@'localhost';
  GRANT ALL ON obelisk_test.* TO 'obelisk'@'127.0.0.1';"

# HBase: standalone on localhost (ZooKeeper port 2181, as src/test/resources/hbase-site.xml says).
bash "$(dirname "$0")/hbase.sh" start
