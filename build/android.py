#!/usr/bin/env python3
"""The Android steps of the Maven build (run at initialize, after the AARs are copied to target/aars).

1. Unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, or target/test-classes for
   test-only AARs, since Maven puts no AAR on a class path.
2. Links src/main/res with the AARs' res/ through Debian's aapt against framework-res.apk, into
   target/android/resources.apk, and writes the R classes of the library packages.
3. Points Robolectric at the manifest, the assets and that apk (com/android/tools/test_config.properties).
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = sys.argv[1]
APP_PACKAGE = "id.raldaza.android"
TARGET = os.path.abspath("target")
AARS = os.path.join(TARGET, "aars")
WORK = os.path.join(TARGET, "android")
GEN = os.path.join(TARGET, "generated-sources", "android")
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(archive.read(name))) as jar:
                    for entry in jar.infolist():
                        if not entry.is_dir() and not re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", entry.filename):
                            jar.extract(entry, dest)


def unpack_resources(aar, dest):
    """Extracts res/ and returns the AAR's package, with the resources aapt 1 rejects rewritten."""
    with zipfile.ZipFile(aar) as archive:
        package = re.search(r'package="([^"]+)"', archive.read("AndroidManifest.xml").decode()).group(1)
        for entry in archive.infolist():
            if entry.filename.startswith("res/") and not entry.is_dir():
                archive.extract(entry, dest)
    for root, _, files in os.walk(os.path.join(dest, "res")):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(root, name)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            # android:lStar is API 31, newer than Debian's framework-res.
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)
    return package


def main():
    main_aars = sorted(os.listdir(os.path.join(AARS, "main")))
    test_aars = sorted(set(os.listdir(os.path.join(AARS, "all"))) - set(main_aars))
    stamp = os.path.join(WORK, "unpacked.txt")
    listing = "\n".join(main_aars + ["--"] + test_aars)
    if not os.path.exists(stamp) or open(stamp).read() != listing:
        shutil.rmtree(WORK, ignore_errors=True)
        packages = []
        for aar in main_aars:
            unpack_classes(os.path.join(AARS, "main", aar), os.path.join(TARGET, "classes"))
            package = unpack_resources(os.path.join(AARS, "main", aar), os.path.join(WORK, "aars", aar))
            if package != APP_PACKAGE and package not in packages:
                packages.append(package)
        for aar in test_aars:
            unpack_classes(os.path.join(AARS, "all", aar), os.path.join(TARGET, "test-classes"))
        open(os.path.join(WORK, "packages.txt"), "w").write(":".join(packages))
        open(stamp, "w").write(listing)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "-J", GEN, "-M", MANIFEST, "-S", "src/main/res"]
    # Robolectric reads assets from the resources apk (it ignores android_merged_assets).
    if os.path.isdir("src/main/assets"):
        command += ["-A", "src/main/assets"]
    for aar in main_aars:
        res = os.path.join(WORK, "aars", aar, "res")
        if os.path.isdir(res):
            command += ["-S", res]
    command += ["--auto-add-overlay", "--extra-packages", open(os.path.join(WORK, "packages.txt")).read(),
                "-I", FRAMEWORK, "-F", os.path.join(WORK, "resources.apk")]
    subprocess.run(command, check=True)
    # The app's own R classes are the hand-written ones in src/main/java, with the same ids.
    os.remove(os.path.join(GEN, *APP_PACKAGE.split("."), "R.java"))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={MANIFEST}\n")
        out.write(f"android_merged_assets={os.path.abspath('src/main/assets')}\n")
        out.write(f"android_resource_apk={os.path.join(WORK, 'resources.apk')}\n")
        out.write(f"android_custom_package={APP_PACKAGE}\n")


main()
