#!/bin/sh
# Builds the project's bundles and starts an Eclipse IDE workbench with them on WORKSPACE.
# The workbench's bundles come from Maven Central (ide/pom.xml) into ide/target/plugins.
# Usage: ide/start.sh [--no-build] WORKSPACE
set -e
IDE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$IDE")
T=$IDE/target
if [ "$1" = --no-build ]; then shift; else build=yes; fi
[ -n "$1" ] || { echo "usage: $0 [--no-build] WORKSPACE" >&2; exit 2; }
mkdir -p "$1"
WS=$(cd "$1" && pwd)

if [ "$build" ]; then (cd "$ROOT" && mvn -B -q install -DskipTests); fi

# The workbench's bundles are assembled again only when ide/pom.xml has changed.
if [ ! "$T/plugins.ok" -nt "$IDE/pom.xml" ]; then
	rm -rf "$T/plugins" "$T/plugins.ok" "$T/bnd.log"
	mvn -B -q -f "$IDE/pom.xml" package
	cd "$T/plugins"
	# Jars without OSGi headers are wrapped as bundles: file name prefix, bundle symbolic name.
	while read name bsn; do
		jar=$(echo "$name"-[0-9]*.jar)
		version=${jar#"$name"-}
		java -jar "$T/bnd.jar" wrap --bsn "$bsn" --version "${version%.jar}" --output "$bsn.jar" "$jar" \
			2>>"$T/bnd.log"
		rm "$jar"
	done <<EOF
batik-css org.apache.batik.css
batik-util org.apache.batik.util
batik-constants org.apache.batik.constants
batik-i18n org.apache.batik.i18n
batik-shared-resources org.apache.batik.shared.resources
xmlgraphics-commons org.apache.xmlgraphics
commons-io org.apache.commons.io
commons-logging org.apache.commons.logging
xml-apis-ext org.w3c.dom.svg
lucene-core org.apache.lucene.core
lucene-analysis-common org.apache.lucene.analysis-common
lucene-analysis-smartcn org.apache.lucene.analysis-smartcn
EOF
	# commons-jxpath is a bundle, but imports javax.servlet and more that it does not need.
	cat > "$T/jxpath.bnd" <<EOF
Bundle-SymbolicName: org.apache.commons.jxpath
Bundle-Version: 1.3.0
Export-Package: org.apache.commons.jxpath.*;version=1.3.0
Import-Package: *;resolution:=optional
EOF
	java -jar "$T/bnd.jar" wrap --properties "$T/jxpath.bnd" --output org.apache.commons.jxpath.jar \
		commons-jxpath-1.3.jar 2>>"$T/bnd.log"
	rm commons-jxpath-1.3.jar
	touch "$T/plugins.ok"
fi

# Every bundle but the framework.
bundles=
for jar in "$T"/plugins/*.jar; do
	case ${jar##*/} in
	org.eclipse.osgi-*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-*) start=@start ;;
	*) start= ;;
	esac
	bundles="$bundles,reference\:file\:$jar$start"
done
# The project's own bundles are started so that the log names them if they do not resolve (the
# ui bundle still activates lazily, on first use).
for jar in "$ROOT"/stubs/target/*.jar "$ROOT"/com.belretec.kcl.core/target/*.jar "$ROOT"/com.belretec.kcl.ui/target/*.jar; do
	if [ -f "$jar" ]; then bundles="$bundles,reference\:file\:$jar@start"; fi
done
mkdir -p "$T/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "${bundles#,}" > "$T/configuration/config.ini"

# Started through Eclipse's launcher, so that java ends when the workbench is closed.
osgi=$(echo "$T"/plugins/org.eclipse.osgi-*.jar)
exec java -Dosgi.framework="file:$osgi" -jar "$T/launcher.jar" -configuration "file:$T/configuration/" \
	-data "$WS" -consoleLog -clean -application org.eclipse.ui.ide.workbench
