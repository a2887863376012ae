#!/usr/bin/env bash
# Prepares PostgreSQL for the stand-in server (stubs/dmdb/standin): installs Debian's postgresql
# when missing, starts its cluster on loopback, and creates the role, the databases and, in each
# database, the functions and type names the driver's SQL uses. Idempotent; runs as root.
set -euo pipefail

PG_ROLE=dmdb
PG_PASSWORD=dmdb
DATABASES="dmdb dmdb2"

export DEBIAN_FRONTEND=noninteractive
if ! command -v pg_lsclusters >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq
    apt-get install -y -qq postgresql >/dev/null
fi

cluster=$(pg_lsclusters -h | head -n 1)
if [ -z "$cluster" ]; then
    ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
    pg_createcluster "$ver" main >/dev/null
    cluster=$(pg_lsclusters -h | head -n 1)
fi
read -r ver name port status _ <<<"$cluster"

if [ "$(pg_conftool -s "$ver" "$name" show listen_addresses 2>/dev/null || true)" != "localhost" ]; then
    pg_conftool "$ver" "$name" set listen_addresses localhost
    if [ "$status" = online ]; then
        pg_ctlcluster "$ver" "$name" restart
    fi
fi
if [ "$status" != online ]; then
    pg_ctlcluster "$ver" "$name" start
fi
for _ in $(seq 1 120); do
    pg_isready -q -h 127.0.0.1 -p "$port" && break
    sleep 0.5
done
pg_isready -q -h 127.0.0.1 -p "$port" || { echo "setup.sh: PostgreSQL $ver/$name does not accept connections" >&2; exit 1; }

psql_as_postgres() {
    runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$port" "$@"
}

psql_as_postgres -d postgres <<SQL
DO \$\$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$PG_ROLE') THEN
        CREATE ROLE $PG_ROLE LOGIN;
    END IF;
END \$\$;
ALTER ROLE $PG_ROLE LOGIN PASSWORD '$PG_PASSWORD';
SQL

for db in $DATABASES; do
    if [ -z "$(psql_as_postgres -d postgres -Atc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        psql_as_postgres -d postgres -c "CREATE DATABASE $db OWNER $PG_ROLE ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0"
    fi
    psql_as_postgres -d "$db" <<'SQL'
SET client_min_messages = warning;
SET ROLE dmdb;
-- current catalog, asked by DmdbConnection.getCatalog
DROP FUNCTION IF EXISTS cur_database();
CREATE FUNCTION cur_database() RETURNS varchar LANGUAGE sql STABLE
    AS $$ SELECT current_database()::varchar $$;
-- server parameters the driver reads. DDL_AUTO_COMMIT is the session setting dmdb.ddl_auto_commit,
-- 0 unless set (SET dmdb.ddl_auto_commit = 1): with 0 DDL is committed like any statement, with 1
-- the stand-in commits each DDL statement as it runs
CREATE OR REPLACE FUNCTION get_para_value(para text) RETURNS integer LANGUAGE sql STABLE
    AS $$ SELECT CASE WHEN upper(para) = 'DDL_AUTO_COMMIT'
        THEN coalesce(nullif(current_setting('dmdb.ddl_auto_commit', true), ''), '0')::integer END $$;
-- type names of the server that PostgreSQL lacks
DO $$
DECLARE
    d text[];
BEGIN
    FOREACH d SLICE 1 IN ARRAY ARRAY[
            ['tinyint', 'smallint'], ['blob', 'bytea'], ['clob', 'text'], ['datetime', 'timestamp'],
            ['image', 'bytea'], ['longvarbinary', 'bytea'], ['longvarchar', 'text'],
            ['double', 'double precision']] LOOP
        IF to_regtype(d[1]) IS NULL THEN
            EXECUTE format('CREATE DOMAIN public.%I AS %s', d[1], d[2]);
        END IF;
    END LOOP;
END $$;
SQL
done
