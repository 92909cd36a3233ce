#!/bin/sh
# Stand-in host's database: installs MariaDB when missing, starts it, creates the database and
# user that each settings file names, and loads the host's schema into the first one.
set -e
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
for ini in stubs/host.ini src/test/resources/test.ini; do
    db=$(sed -n 's/^url *= *.*\/\([^?]*\).*/\1/p' "$ini")
    user=$(sed -n 's/^user *= *//p' "$ini")
    password=$(sed -n 's/^password *= *//p' "$ini")
    mariadb -e "create database if not exists \`$db\`;
        create user if not exists '$user'@'localhost' identified by '$password';
        grant all on \`$db\`.* to '$user'@'localhost'"
done
mariadb "$(sed -n 's/^url *= *.*\/\([^?]*\).*/\1/p' stubs/host.ini)" < stubs/schema.sql
