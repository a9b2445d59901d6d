#!/bin/sh
# Makes the database of the web application and its user in the local MariaDB (or MySQL) server,
# as named in src/main/webapp/WEB-INF/xml/DataBase.xml: database jss, user jss, password jss.
# It connects as the server's root user through the local socket:
#
#   sudo sh jss/src/main/scripts/create-database.sh            (keeps an existing database)
#   sudo sh jss/src/main/scripts/create-database.sh --fresh    (drops it first: a fresh install)
#
# DB_NAME, DB_USER and DB_PASSWORD override the names; DataBase.xml must then say the same.
set -e

DB_NAME="${DB_NAME:-jss}"
DB_USER="${DB_USER:-jss}"
DB_PASSWORD="${DB_PASSWORD:-jss}"

if [ "$1" = "--fresh" ]; then
    mysql -uroot -e "DROP DATABASE IF EXISTS \`$DB_NAME\`"
fi

mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8 COLLATE utf8_general_ci;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
FLUSH PRIVILEGES;
SQL

echo "Database $DB_NAME and user $DB_USER are ready."
