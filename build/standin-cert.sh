#!/usr/bin/env bash
# Makes the cloud server stand-in's key and self-signed certificate for the app's four host names,
# once; the tests trust it through javax.net.ssl.trustStore.
set -euo pipefail
cd "$(dirname "$0")/.."
store=target/standin/cloud.p12
[ -f "$store" ] && exit 0
mkdir -p target/standin
keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$store" -storepass changeit -keypass changeit -dname "CN=api.vendor.example" \
    -ext "SAN=dns:api.vendor.example,dns:api.panelcloud.example,dns:portal.vendor.example,dns:api.securepanel.example"
