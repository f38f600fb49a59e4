#!/bin/sh
# Stand-in server's TLS files, made with the JDK's keytool (run from the repository root):
#   stubs/rtserver/keystore.p12  the stand-in's key and self-signed certificate (password changeit), with a SAN
#                                for every host name in stubs/hosts, valid 20 years
#   stubs/truststore.p12         only that certificate, as a trusted entry (password changeit), for client JVMs
set -e
NAMES=localhost,api.feed.example,api-stage.feed.example,api-stage.vendor.example,ts-gateway.example
NAMES=$NAMES,ts-gateway-staging.example,otp.vendor.example,auth.vendor.example,login.vendor.example
SAN=$(echo "$NAMES" | sed 's/^/dns:/; s/,/,dns:/g')
rm -f stubs/rtserver/keystore.p12 stubs/truststore.p12
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 7300 -dname CN=localhost \
  -ext "SAN=$SAN" -storetype PKCS12 -keystore stubs/rtserver/keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore stubs/rtserver/keystore.p12 -storepass changeit -rfc \
  -file stubs/rtserver/standin.pem
keytool -importcert -noprompt -alias standin -file stubs/rtserver/standin.pem -storetype PKCS12 \
  -keystore stubs/truststore.p12 -storepass changeit
rm stubs/rtserver/standin.pem
