#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars, and puts its classes.jar
   and libs/*.jar into target/classes (Maven puts no AAR on a class path).
2. Rewrites the three spellings that Debian's aapt 1 rejects in the unpacked res folders.
3. Runs one `aapt package` over the app's manifest, res and assets and every AAR's res, which
   writes the app's R (final ids), R.txt and target/resources.ap_.
4. Writes each library package's R with the symbols of its own R.txt and the values of the app's.
5. Writes com/android/tools/test_config.properties, through which Robolectric finds them.
Usage: android_resources.py <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
BASE = os.getcwd()
TARGET = os.path.join(BASE, "target")
CLASSES = os.path.join(TARGET, "classes")
UNPACKED = os.path.join(TARGET, "aar")
GEN = os.path.join(TARGET, "generated-sources", "r")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
PACKAGE = "org.selnolin.poultrymgr"


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for entry in j.namelist():
                    if entry.endswith(".class"):
                        j.extract(entry, CLASSES)
    fix_res(os.path.join(out, "res"))
    return out


def fix_res(res):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        folder = os.path.basename(os.path.dirname(path))
        new = text
        if folder.startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            # an android: attribute redeclared in a styleable may not carry a format
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
        if folder.startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def read_symbols(r_txt):
    symbols = []
    with open(r_txt) as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols.append((parts[0], parts[1], parts[2], parts[3]))
    return symbols


def write_library_r(package, symbols, values):
    by_type = {}
    for kind, rtype, name, _ in symbols:
        value = values.get((rtype, name))
        if value is not None:
            by_type.setdefault(rtype, {})[name] = (kind, value)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("    public static final class %s {" % rtype)
        for name, (kind, value) in sorted(by_type[rtype].items()):
            if kind == "int[]":
                value = "new int[] " + value
            lines.append("        public static final %s %s = %s;" % (kind, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))]
    res_dirs = [d for d in (os.path.join(lib, "res") for lib in libraries) if os.path.isdir(d)]

    if os.path.isdir(GEN):
        shutil.rmtree(GEN)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", TARGET,
               "-F", os.path.join(TARGET, "resources.ap_"),
               "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)

    values = {(rtype, name): value for _, rtype, name, value
              in read_symbols(os.path.join(TARGET, "R.txt"))}
    packages = {}
    for lib in libraries:
        r_txt = os.path.join(lib, "R.txt")
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or not os.path.exists(manifest):
            continue
        with open(manifest, encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        packages.setdefault(package, []).extend(read_symbols(r_txt))
    for package, symbols in packages.items():
        if package != PACKAGE and symbols:
            write_library_r(package, symbols, values)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % PACKAGE)


main()
