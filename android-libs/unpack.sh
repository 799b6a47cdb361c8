#!/usr/bin/env bash
# Unzips each AAR under target/aars/<name>, puts its classes and every plain jar into target/classes,
# and rewrites the three resource constructs that Debian's aapt rejects.
set -euo pipefail
target=$1
rm -rf "$target/aars" "$target/classes"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' \( -path '*/layout*' -o -path '*/menu*' -o -path '*/xml*' \) \
            -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    fi
done
for jar in "$target"/jar-files/*.jar; do
    unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
done
