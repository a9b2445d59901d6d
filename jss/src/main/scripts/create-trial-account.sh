#!/bin/sh
# Adds an administrator account (full access) to the database that create-database.sh made, for
# trying the web application when no activation code is at hand: the setup assistant makes the
# first account only after a valid activation code. The activation code check stays: once logged
# in, the web interface offers only the activation code page until a valid code is entered.
#
#   sudo sh jss/src/main/scripts/create-trial-account.sh admin 'Secret-123'
#
# The password is stored as the web application stores it (objects/user/AccountHelper): a random
# 8-byte salt, SHA-512 of salt and password, hashed 1000 times more, in Base64. The database name
# can be changed with DB_NAME.
set -e

DB_NAME="${DB_NAME:-jss}"
USERNAME="${1:?usage: create-trial-account.sh USERNAME PASSWORD}"
PASSWORD="${2:?usage: create-trial-account.sh USERNAME PASSWORD}"

mysql -uroot "$DB_NAME" <<SQL
SET @username = '$(printf '%s' "$USERNAME" | sed "s/'/''/g")';
SET @password = '$(printf '%s' "$PASSWORD" | sed "s/'/''/g")';
SET @salt = RANDOM_BYTES(8);
SET @digest = (
    WITH RECURSIVE hashes (n, digest) AS (
        SELECT 0, UNHEX(SHA2(CONCAT(@salt, CONVERT(@password USING utf8mb4)), 512))
        UNION ALL
        SELECT n + 1, UNHEX(SHA2(digest, 512)) FROM hashes WHERE n < 1000
    )
    SELECT digest FROM hashes WHERE n = 1000
);
INSERT INTO users (username, password, salt, access_level_type, privilege_level_type, account_status, site_id, ldap_server_id, last_password_change)
VALUES (@username, REPLACE(TO_BASE64(@digest), '\n', ''), TO_BASE64(@salt), 1, 1, 1, -1, -1, UNIX_TIMESTAMP() * 1000);
SQL

echo "Account $USERNAME added."
