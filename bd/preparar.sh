#!/bin/bash
# Prepara el PostgreSQL local de src/main/resources/conexion.properties: lo instala donde falta,
# lo arranca y crea el rol y la base de datos. Se ejecuta como root; puede repetirse.
set -euo pipefail
cd "$(dirname "$0")/.."
valor() { sed -n "s/^$1=//p" src/main/resources/conexion.properties; }

if ! dpkg -s postgresql >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start

runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q \
    -v usuario="$(valor usuario)" -v clave="$(valor clave)" -v base="$(valor url | sed 's|.*/||; s|?.*||')" <<'SQL'
SELECT format( 'CREATE ROLE %I LOGIN PASSWORD %L', :'usuario', :'clave' )
    WHERE NOT EXISTS ( SELECT 1 FROM pg_roles WHERE rolname = :'usuario' ) \gexec
SELECT format( 'CREATE DATABASE %I OWNER %I', :'base', :'usuario' )
    WHERE NOT EXISTS ( SELECT 1 FROM pg_database WHERE datname = :'base' ) \gexec
SQL
