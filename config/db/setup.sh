#!/usr/bin/env bash
# Sets up the local MariaDB test database: installs and starts the server when needed, (re)creates
# database and user sesamgim (password sesamgim), loads schema.sql and then config/test/db/*.sql.
# Safe to run again: the database is dropped and loaded afresh.
set -euo pipefail
cd "$(dirname "$0")/../.."
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo

if [ ! -x /usr/sbin/mariadbd ] && [ ! -x /usr/sbin/mysqld ]; then
  $SUDO apt-get update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  # No systemd here: start the server in the background as user mysql, listening on 127.0.0.1:3306.
  $SUDO install -d -o mysql -g mysql /run/mysqld
  $SUDO setsid nohup /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 \
    >/tmp/sesamgim-mariadb.log 2>&1 </dev/null &
  for i in $(seq 60); do
    $SUDO mariadb-admin ping >/dev/null 2>&1 && break
    [ "$i" = 60 ] && { echo "MariaDB did not start, see /tmp/sesamgim-mariadb.log" >&2; exit 1; }
    sleep 1
  done
fi

# Connector/J 5.1 authenticates with mysql_native_password.
$SUDO mariadb <<'EOF'
DROP DATABASE IF EXISTS sesamgim;
CREATE DATABASE sesamgim;
CREATE OR REPLACE USER 'sesamgim'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('sesamgim');
CREATE OR REPLACE USER 'sesamgim'@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING PASSWORD('sesamgim');
GRANT ALL ON sesamgim.* TO 'sesamgim'@'localhost';
GRANT ALL ON sesamgim.* TO 'sesamgim'@'127.0.0.1';
EOF
for f in config/db/schema.sql config/test/db/*.sql; do
  [ -f "$f" ] && $SUDO mariadb sesamgim <"$f"
done
echo "Database sesamgim ready on localhost:3306."
