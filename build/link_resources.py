#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and links
the app's resources with Debian's aapt (v1, API-29 framework), writing R for the app and for each
library package, and the settings Robolectric reads to load them.

aapt v1 rejects some constructs the libraries use, so each library's res/ is copied and rewritten
first; the android: resources newer than framework-res.apk get their real ids (read from
android-all's android.R) in a small extra package passed as a second -I.
Argument: the android-all jar.
"""
import io, re, shutil, subprocess, sys, zipfile
from pathlib import Path

ANDROID_ALL = sys.argv[1]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
BASE = Path(__file__).resolve().parent.parent
TARGET = BASE / "target"
WORK = TARGET / "aar-res"
APP_PACKAGE = "com.belmevik.magicadminpro"


def unpack_aars(kind, classes_dir):
    """Unzips each AAR's jars into classes_dir and copies its res/; returns {res dir: package}."""
    found = {}
    for aar in sorted((TARGET / "aars" / kind).glob("*.aar")):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(classes_dir)
            if any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
                package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                out = WORK / aar.stem
                for n in z.namelist():
                    if n.startswith("res/") and not n.endswith("/"):
                        dest = out / n
                        dest.parent.mkdir(parents=True, exist_ok=True)
                        dest.write_bytes(z.read(n))
                found[out / "res"] = package
    return found


def rewrite(res_dirs):
    files = [f for d in res_dirs for f in d.rglob("*.xml")]
    texts = {f: f.read_text(encoding="utf-8") for f in files}
    macros = {}
    for text in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    macro_ref = re.compile(r"@macro/([A-Za-z0-9_]+)")
    for f, text in texts.items():
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        while macro_ref.search(text):
            text = macro_ref.sub(lambda m: macros[m.group(1)], text)
        if f.parent.name.startswith("values"):
            text = re.sub(r"<id( [^>]*?)\s*/>", r'<item type="id"\1/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
            text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<fraction name="\1">\2</fraction>', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        texts[f] = text
    fractions = set()
    for text in texts.values():
        fractions.update(re.findall(r'<fraction name="([^"]+)">', text))
    for f, text in texts.items():
        for name in fractions:
            text = text.replace("@dimen/" + name + "<", "@fraction/" + name + "<")
        texts[f] = text
        f.write_text(text, encoding="utf-8")
    return texts.values()


def framework_stub(texts):
    """Builds a package named android holding the android: resources framework-res.apk lacks."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    have = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+)", dump))
    wanted = set()
    for text in texts:
        wanted.update(re.findall(r"[@?]android:(\w+)/(\w+)", text))
        wanted.update(("attr", a) for a in re.findall(r'\bandroid:(\w+)="', text))
        wanted.update(("attr", a) for a in re.findall(r'name="android:(\w+)"', text))
    missing = sorted(w for w in wanted if "/".join(w) not in have)
    ids = {}
    for kind in sorted({k for k, _ in missing}):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + kind],
                             capture_output=True, text=True).stdout
        for name, value in re.findall(r"int (\w+) = (-?\d+);", out):
            ids[(kind, name)] = int(value) & 0xFFFFFFFF
    defs = {"attr": '<attr name="%s" format="reference|color|float|dimension|boolean|integer|string|fraction"/>',
            "color": '<color name="%s">#00000000</color>', "dimen": '<dimen name="%s">0dp</dimen>',
            "style": '<style name="%s"/>', "integer": '<integer name="%s">0</integer>',
            "bool": '<bool name="%s">false</bool>', "string": '<string name="%s">""</string>'}
    stub = WORK / "android-stub"
    (stub / "res/values").mkdir(parents=True, exist_ok=True)
    public, values = [], []
    for kind, name in missing:
        if (kind, name) in ids:
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name)]))
            values.append(defs[kind] % name)
    (stub / "res/values/public.xml").write_text("<resources>\n" + "\n".join(public) + "\n</resources>\n")
    (stub / "res/values/values.xml").write_text("<resources>\n" + "\n".join(values) + "\n</resources>\n")
    (stub / "AndroidManifest.xml").write_text('<manifest package="android"/>\n')
    apk = stub / "android-stub.apk"
    subprocess.run(["aapt", "package", "-f", "-x", "-M", stub / "AndroidManifest.xml", "-S", stub / "res",
                    "-F", apk], check=True)
    return apk


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    libraries = unpack_aars("main", TARGET / "classes")
    unpack_aars("test", TARGET / "test-classes")
    texts = rewrite(libraries)
    stub = framework_stub(list(texts) + [f.read_text(encoding="utf-8") for f in (BASE / "src/main/res").rglob("*.xml")])
    generated = TARGET / "generated-sources/r"
    generated.mkdir(parents=True, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", BASE / "src/main/AndroidManifest.xml",
               "-S", BASE / "src/main/res"]
    for res in libraries:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-I", stub, "-J", generated,
                "--extra-packages", ":".join(sorted(set(libraries.values()))), "-F", TARGET / "resources.ap_"]
    subprocess.run(command, check=True)
    config = TARGET / "test-classes/com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                      % (BASE / "src/main/AndroidManifest.xml", TARGET / "resources.ap_", APP_PACKAGE))


main()
