#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars (and the
# test-only ones to target/test-aars), puts their classes beside the app's (or the tests') classes,
# and makes R and the resource apk with Debian's aapt from the app's and the app AARs' resources.
set -euo pipefail
base=$PWD
res=(-S src/main/res)
packages=()
unpack() { # the AAR, the folder its classes go to
	local dir=target/aar/$(basename "$1" .aar)
	mkdir -p "$dir" "$2"
	(cd "$dir" && jar xf "$base/$1")
	if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$base/$dir/classes.jar"); fi
	if [ "$2" = target/classes ] && [ -d "$dir/res" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
}
for aar in target/aars/*.aar; do unpack "$aar" target/classes; done
for aar in target/test-aars/*.aar; do unpack "$aar" target/test-classes; done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.apk
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
