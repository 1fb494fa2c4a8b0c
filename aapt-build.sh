#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes on the class path, and compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and the libraries' R
# classes. The committed R.java stays: its ids are pinned through a public.xml made from it here.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen/java" "$T/gen/res/values" "$T/classes" "$T/test-classes"

resources=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        monitor-*|espresso-*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$out" = "$T/classes" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 rejects these AAPT2-only spellings.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        resources+=(-S "$dir/res")
    fi
done

# Material's layouts use @id/x before its @+id/x: declare every id the libraries' layouts make,
# and every id R.java names, so that each can be pinned.
R_JAVA=src/main/java/com/valdazo/mobile/R.java
awk '/static final class/ { type = $5 } /public static int/ { sub(";", "", $6); print type, $4, $6 }' "$R_JAVA" > "$T/gen/r.txt"
{
    echo '<resources>'
    { grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T"/aar/*/res/layout* 2>/dev/null | sed 's#@+id/##'
      awk '$1 == "id" { print $2 }' "$T/gen/r.txt"; } | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$T/gen/res/values/ids.xml"

# Pin every resource that R.java names and the app holds to R.java's id.
{
    echo '<resources>'
    while read -r type name id; do
        resname=$name
        case "$type" in
            id) ;;
            style) resname=${name//_/.}; grep -qs "name=\"$resname\"" src/main/res/values*/*.xml || continue ;;
            color|string) grep -qs "name=\"$name\"" src/main/res/values*/*.xml || continue ;;
            *) compgen -G "src/main/res/$type*/$name.*" > /dev/null || continue ;;
        esac
        echo "    <public type=\"$type\" name=\"$resname\" id=\"$id\"/>"
    done < "$T/gen/r.txt"
    echo '</resources>'
} > "$T/gen/res/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${resources[@]}" -S "$T/gen/res" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/gen/java" -F "$T/resources.ap_"

# The libraries' R classes; aapt's own com/valdazo/mobile/R.java is dropped for the committed one.
rm "$T/gen/java/com/valdazo/mobile/R.java"
find "$T/gen/java" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
