#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and target/test-aars, and links the app.

- classes.jar and libs/*.jar of each AAR go into target/classes (test-only AARs into
  target/test-classes), since Maven puts no AAR on a class path;
- each AAR's res/ is copied and adapted to what Debian's aapt (API 29 framework) accepts;
- aapt generates R.java for the app and every library package into target/generated-sources/r,
  and links the resources and src/main/assets into target/app.apk;
- Robolectric finds the manifest and the APK through com/android/tools/test_config.properties.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
gen = os.path.join(target, "generated-sources", "r")
libres = os.path.join(target, "aar-res")
apk = os.path.join(target, "app.apk")
# The first commit ships androidx.cardview.R itself: no second R class for that package.
OWN_R = {"androidx.cardview"}


def unpack_classes(zf, dest):
    os.makedirs(dest, exist_ok=True)
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(io.BytesIO(zf.read(name))) as inner:
                for entry in inner.namelist():
                    # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                    if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                        inner.extract(entry, dest)


def scan(res_dir, macros, fractions):
    """Collects the macros and the percentage dimens, which aapt can't read, of a library."""
    for root, _, files in os.walk(res_dir):
        for f in files:
            if f.endswith(".xml") and "values" in root:
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value
                fractions.update(re.findall(r'<dimen name="([^"]+)">\d+(?:\.\d+)?%</dimen>', text))


def adapt(res_dir, macros, fractions):
    """Edits a library's resources to what aapt with the API 29 framework accepts."""
    for entry in os.listdir(res_dir):
        m = re.search(r"-v(\d+)", entry)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res_dir, entry))
    for root, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
            new = re.sub(r'"@id/', '"@+id/', new)
            new = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r"\1 \2", new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
            new = re.sub(r'<dimen name="([^"]+)">(\d+(?:\.\d+)?%)</dimen>',
                         r'<item name="\1" type="fraction">\2</item>', new)
            new = re.sub(r"@dimen/([\w.]+)",
                         lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def main():
    packages = []
    res_dirs = []
    shutil.rmtree(libres, ignore_errors=True)
    main_aars = sorted(os.listdir(os.path.join(target, "aars")))
    for aar_name in main_aars:
        aar = os.path.join(target, "aars", aar_name)
        with zipfile.ZipFile(aar) as zf:
            unpack_classes(zf, os.path.join(target, "classes"))
            names = zf.namelist()
            package = re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode()).group(1)
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                dest = os.path.join(libres, aar_name[:-4])
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        zf.extract(n, dest)
                res_dirs.append(os.path.join(dest, "res"))
            if package not in OWN_R and "R.txt" in names and zf.read("R.txt").strip():
                packages.append(package)
    test_aars = os.path.join(target, "test-aars")
    for aar_name in sorted(os.listdir(test_aars)) if os.path.isdir(test_aars) else []:
        if aar_name not in main_aars:
            with zipfile.ZipFile(os.path.join(test_aars, aar_name)) as zf:
                unpack_classes(zf, os.path.join(target, "test-classes"))

    macros, fractions = {}, set()
    for d in res_dirs:
        scan(d, macros, fractions)
    for d in res_dirs:
        adapt(d, macros, fractions)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-A", os.path.join(base, "src", "main", "assets"), "-I", framework,
            "--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)

    # core reads R.styleable.ColorStateListItem_android_lStar, whose attr the API 29 framework
    # lacks and which was dropped above: it gets the index of the library's own lStar.
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"(\s*)public static final int ColorStateListItem_lStar\s*=\s*(\d+);",
                         r"\g<0>\1public static final int ColorStateListItem_android_lStar=\2;", text)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % manifest)
        out.write("android_resource_apk=%s\n" % apk)
        out.write("android_custom_package=com.ixvoro.info_traffic\n")


main()
