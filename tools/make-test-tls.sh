#!/bin/bash
# Makes the stand-in server's TLS certificate at build time (exec execution test-tls, generate-test-resources):
# <out>/server.p12 (key + certificate, SANs = every name in the hosts file + 127.0.0.1) and <out>/trust.p12 (the
# certificate alone, trusted through -Djavax.net.ssl.trustStore). Both are kept while the names are unchanged and
# more than 30 days remain. Usage: make-test-tls.sh <out dir> <hosts file> <java.home>
set -euo pipefail
out=$1 hosts=$2 keytool=$3/bin/keytool pass=changeit
mkdir -p "$out"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
if [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && [ "$(cat "$out/san.txt" 2>/dev/null)" = "$san" ] &&
   "$keytool" -list -v -keystore "$out/server.p12" -storepass $pass -alias standin 2>/dev/null |
     sed -n 's/^Valid from: .* until: //p' | head -1 | xargs -I{} date -d {} +%s |
     awk -v now="$(date +%s)" '{ exit !($1 > now + 30 * 86400) }'; then
  exit 0
fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/standin.cer"
kt() { "$keytool" "$@" >"$out/keytool.log" 2>&1 || { cat "$out/keytool.log" >&2; exit 1; }; }
kt -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 825 -dname CN=standin.test \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass $pass -keypass $pass
kt -exportcert -alias standin -keystore "$out/server.p12" -storepass $pass -file "$out/standin.cer"
kt -importcert -noprompt -alias standin -file "$out/standin.cer" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass $pass
echo "$san" > "$out/san.txt"
