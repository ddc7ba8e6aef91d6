#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: puts the AARs' classes on the class path, makes R with
Debian's aapt from the app's res and each AAR's res, and writes Robolectric's test_config.properties.

usage: android-prep.py BUILD_DIR [JETIFIER_CLASSPATH]
Reads BUILD_DIR/aar-compile.txt and BUILD_DIR/aar-test.txt (written by dependency:build-classpath).
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.ralderex.aydym"
JETIFY = ("slidinguppanel",)
MAX_API = 29  # Debian's framework-res is Android 10

project = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
build = os.path.abspath(sys.argv[1])
jetifier_cp = sys.argv[2] if len(sys.argv) > 2 else ""
classes = os.path.join(build, "classes")
test_classes = os.path.join(build, "test-classes")
gen = os.path.join(build, "generated-sources", "r")


def read_list(name):
    path = os.path.join(build, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(build, "aars", name)
    if not os.path.exists(os.path.join(out, ".done")):
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        if any(j in aar for j in JETIFY) and jetifier_cp:
            jetified = os.path.join(build, "aars", name + "-jetified.aar")
            subprocess.run(["java", "-cp", jetifier_cp, os.path.join(project, "build", "Jetify.java"),
                            aar, jetified], check=True)
            aar = jetified
        zipfile.ZipFile(aar).extractall(out)
        open(os.path.join(out, ".done"), "w").close()
    return out


def extract_classes(unpacked, target):
    stamp = os.path.join(unpacked, ".extracted-" + os.path.basename(target))
    if os.path.exists(stamp):
        return
    jars = [os.path.join(unpacked, "classes.jar")]
    libs = os.path.join(unpacked, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith("/") or entry.startswith("META-INF/") and not entry.startswith("META-INF/services"):
                    continue
                z.extract(entry, target)
    open(stamp, "w").close()


framework_attrs = None


def fw_attrs():
    global framework_attrs
    if framework_attrs is None:
        dump = subprocess.run(["aapt", "d", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        framework_attrs = set(re.findall(r"android:attr/([A-Za-z0-9_]+)", dump))
    return framework_attrs


def fix_values(text):
    text = re.sub(r"<!--.*?-->", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)

    def fix_styleable(m):
        body, seen, lines = m.group(2), set(), []
        for attr in re.finditer(r"<attr\b[^>]*?(/>|>.*?</attr>)", body, re.S):
            a = attr.group(0)
            n = re.search(r'name="([^"]+)"', a).group(1)
            if n.startswith("android:"):
                if n[8:] not in fw_attrs():
                    continue
                a = re.sub(r'\s+format="[^"]*"', "", a)
            if n in seen:
                continue
            seen.add(n)
            lines.append(a)
        return m.group(1) + "\n    " + "\n    ".join(lines) + "\n</declare-styleable>"

    text = re.sub(r"(<declare-styleable\b[^>]*[^/]>)(.*?)</declare-styleable>", fix_styleable, text, flags=re.S)

    def fix_item(m):
        return "" if m.group(1)[8:] not in fw_attrs() else m.group(0)

    text = re.sub(r'<item\s+name="(android:[A-Za-z0-9_]+)"[^>]*>.*?</item>',
                  lambda m: fix_item(m), text, flags=re.S)
    return text


def copy_res(unpacked, dest):
    src = os.path.join(unpacked, "res")
    if not os.path.isdir(src) or not os.listdir(src):
        return None
    if os.path.exists(dest + ".done"):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(dest, folder))
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if f.endswith(".xml"):
                text = open(s, encoding="utf-8").read()
                text = text.replace('"@id/', '"@+id/')
                if folder.startswith("values"):
                    text = fix_values(text)
                else:
                    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                                  lambda a: a.group(0) if a.group(1) in fw_attrs() else "", text)
                open(d, "w", encoding="utf-8").write(text)
            else:
                shutil.copy(s, d)
    open(dest + ".done", "w").close()
    return dest


def main():
    compile_aars = read_list("aar-compile.txt")
    test_aars = [a for a in read_list("aar-test.txt") if a not in compile_aars]
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    libraries = []  # (package, R.txt path, res dir)
    for aar in compile_aars:
        unpacked = unpack(aar)
        extract_classes(unpacked, classes)
        res = copy_res(unpacked, os.path.join(build, "aar-res", os.path.basename(unpacked)))
        manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libraries.append((package, os.path.join(unpacked, "R.txt"), res))
    for aar in test_aars:
        extract_classes(unpack(aar), test_classes)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(project, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(project, "src/main/res")]
    for _, _, res in libraries:
        if res:
            cmd += ["-S", res]
    assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "-F", os.path.join(build, "resources.ap_")]
    aapt = subprocess.run(cmd, capture_output=True, text=True)
    print("\n".join(l for l in (aapt.stdout + aapt.stderr).splitlines() if "skipping file" not in l))
    if aapt.returncode != 0:
        sys.exit("aapt failed")

    r_java = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    text = open(r_java).read().replace("public static final class", "public static class")
    open(r_java, "w").write(text)
    app_types = set(re.findall(r"public static class (\w+)", text))

    types_by_package = {}
    for package, r_txt, _ in libraries:
        if package == APP_PACKAGE or not os.path.exists(r_txt):
            continue
        types = {line.split()[1] for line in open(r_txt) if line.strip()}
        types_by_package.setdefault(package, set()).update(types & app_types)
    for package, types in types_by_package.items():
        if not types:
            continue
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = "".join("    public static final class %s extends %s.R.%s {}\n" % (t, APP_PACKAGE, t) for t in sorted(types))
        open(os.path.join(folder, "R.java"), "w").write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(project, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(build, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
