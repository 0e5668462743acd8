#!/usr/bin/env bash
# Stand-in for the USB signing token: makes a SoftHSM2 token (Debian package softhsm2) in
# target/token, with user PIN 1234 and two signing keys whose certificates a test CA issued, and
# links it at the first library path that LinuxStore.init tries. Run as root; then run Java with
# SOFTHSM2_CONF=target/token/softhsm2.conf (the pom sets it for the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/token
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label WebsignerToken --pin 1234 --so-pin 5678 > /dev/null
printf 'name = SoftHSM\nlibrary = %s\n' "$lib" > "$dir/pkcs11.cfg"
mkdir -p /usr/lib/WatchData/eMudhra_3.4.3/lib
ln -sf "$lib" /usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so

p12=$dir/keys.p12
kt() { keytool -keystore "$p12" -storetype PKCS12 -storepass changeit -noprompt "$@"; }
kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Sample Trust CA Class 2, O=Sample Trust, C=IN" -ext bc:c
kt -exportcert -alias ca -rfc -file "$dir/ca.pem"
signer() { # alias, subject
  kt -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "$2"
  kt -certreq -alias "$1" -file "$dir/$1.csr"
  kt -gencert -alias ca -infile "$dir/$1.csr" -outfile "$dir/$1.pem" -rfc -validity 3650 \
     -ext KeyUsage=digitalSignature,nonRepudiation
  cat "$dir/ca.pem" "$dir/$1.pem" > "$dir/$1.chain"
  kt -importcert -alias "$1" -file "$dir/$1.chain"
  keytool -importkeystore -noprompt -srckeystore "$p12" -srcstoretype PKCS12 -srcstorepass changeit \
     -srcalias "$1" -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
     -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" > /dev/null
}
signer signer1 "EMAILADDRESS=first.signer@example.com, CN=First Signer, O=Example Org, C=IN"
signer signer2 "EMAILADDRESS=second.signer@example.com, CN=Second Signer, O=Example Org, C=IN"
echo "token ready: SOFTHSM2_CONF=$SOFTHSM2_CONF, PIN 1234"
