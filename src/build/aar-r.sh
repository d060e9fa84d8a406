#!/bin/sh
# Writes the R class of each AAR library in $1 (its R.txt, under the package its manifest names) into $2.
# Maven puts only an AAR's classes.jar on the class path; the library's code still loads its own R class.
set -e
for aar in "$1"/*.aar; do
  pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -n 1)
  unzip -l "$aar" R.txt >/dev/null 2>&1 || continue
  dir="$2/$(echo "$pkg" | tr . /)"
  mkdir -p "$dir"
  unzip -p "$aar" R.txt | awk -v pkg="$pkg" '
    { type = $2; if (!(type in seen)) { seen[type] = 1; order[n++] = type }
      line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line)
      body[type] = body[type] "        public static " $1 " " $3 " = " line ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 0; i < n; i++) print "    public static final class " order[i] " {\n" body[order[i]] "    }"
          print "}" }' > "$dir/R.java"
done
