#!/usr/bin/env bash
# Stand-in maker: builds the sample application (stubs/sample-app) and lays out a sample
# installation and update site for the launcher. Run it after `mvn -B package`.
#   stubs/sample.sh DIR      DIR/install (package 1.0.0 embedded), DIR/site (packages 1.0.1, 1.1.0)
#   stubs/sample.sh DIR V    publishes one more version V to DIR/site
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
build=$dir/build

# package V ZIP: app-meta.properties, lib/sample-app.jar, resources/conf/sample.properties
package() {
  local p=$build/package-$1
  rm -rf "$p"
  mkdir -p "$p/lib" "$p/resources/conf"
  echo "version=$1" > "$p/app-meta.properties"
  cp "$build/sample-app.jar" "$p/lib/"
  echo "sample.version=$1" > "$p/resources/conf/sample.properties"
  jar --create --no-manifest --file "$2" -C "$p" .
}

# publish V: the package on the site, and repository-info.xml listing every package there
publish() {
  package "$1" "$dir/site/sample-$1.zip"
  {
    echo '<?xml version="1.0" encoding="UTF-8"?>'
    echo '<repository>'
    for zip in "$dir"/site/sample-*.zip; do
      name=$(basename "$zip")
      version=${name#sample-}
      echo "  <version><name>${version%.zip}</name><file>$name</file><date>$(date -r "$zip" +%Y%m%d%H%M)</date></version>"
    done
    echo '</repository>'
  } > "$dir/site/repository-info.xml"
}

if [ $# -gt 1 ]; then
  publish "$2"
  exit
fi

rm -rf "$build" "$dir/install" "$dir/site"
mkdir -p "$build/classes" "$dir/site"
javac --release 8 -cp "$stubs/../target/classes" -d "$build/classes" "$stubs"/sample-app/sample/*.java
jar --create --no-manifest --file "$build/sample-app.jar" -C "$build/classes" .
cp -r "$stubs/install" "$dir/install"
mkdir -p "$dir/install/launcher-inf/versions/embedded"
package 1.0.0 "$dir/install/launcher-inf/versions/embedded/sample-1.0.0.zip"
publish 1.0.1
publish 1.1.0
