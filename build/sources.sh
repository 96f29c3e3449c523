#!/usr/bin/env bash
# Links the Java sources to compile into <build-dir>/src-main: every file of src/main/java except those
# listed in build/excluded.txt (files that don't compile yet; "all" as 3rd argument takes every file).
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT="$2/src-main"; ALL=${3:-false}
rm -rf "$OUT"; mkdir -p "$OUT"
excluded=$(mktemp)
[ "$ALL" = true ] || grep -v '^\s*\(#\|$\)' "$BASE/build/excluded.txt" | sed 's/\s*$//' | sort -u > "$excluded" || true
(cd "$BASE/src/main/java" && find . -name '*.java' | sed 's#^\./##' | sort) | comm -23 - "$excluded" | while read -r f; do
  mkdir -p "$OUT/$(dirname "$f")"; ln -s "$BASE/src/main/java/$f" "$OUT/$f"
done
echo "sources: $(find "$OUT" -name '*.java' | wc -l) linked, $(wc -l < "$excluded") excluded"
rm -f "$excluded"
