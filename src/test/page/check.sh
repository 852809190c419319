#!/bin/sh
# Checks src/main/assets/terminal.html once in headless Chromium (Debian's chromium package):
# check.js calls p/cp/ed... as TerminalView does and the page's DOM must hold the text where it
# belongs. Prints PASS or the differences.
set -e
cd "$(dirname "$0")/../../.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
sed 's#</body>#<script src="check.js"></script></body>#' src/main/assets/terminal.html > "$tmp/page.html"
cp src/test/page/check.js "$tmp/"
chromium --headless --no-sandbox --disable-gpu --disable-background-networking --disable-component-update \
    --no-first-run --user-data-dir="$tmp/profile" --allow-file-access-from-files --dump-dom "file://$tmp/page.html" \
    > "$tmp/dom.html" 2>"$tmp/log"
result=$(sed -n 's#.*<div id="result">\([^<]*\)</div>.*#\1#p' "$tmp/dom.html")
echo "${result:-no result: page script failed}"
[ "$result" = PASS ]
