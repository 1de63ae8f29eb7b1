#!/bin/bash
# Makes R (com.job.netsearch.R and the AARs' R classes) and the resources apk with Debian's aapt,
# from the app's res/ and the res/ of each AAR that maven-dependency-plugin unpacked; puts the
# AARs' classes in the output folder, on the class path and tells Robolectric where the apk is.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=""
for aar in "$aars"/*.aar; do
	dir="${aar%.aar}"
	[ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
	done
	rm -rf "$target/classes/META-INF"
	[ -d "$dir/res" ] || continue
	# aapt refuses <id name="x"/> in values: write it as an id item
	grep -rlZ '<id name=' "$dir/res" --include='*.xml' | xargs -0 -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
	res+=(-S "$dir/res")
	pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
	pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	-A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$pkgs" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.job.netsearch
PROPS
