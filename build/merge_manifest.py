#!/usr/bin/env python3
"""Merges the app's AndroidManifest.xml with the manifests of its AARs, as Android's build would:
permissions and application components of every library are added once, same-named components
have their meta-data joined, and ${applicationId} becomes the app's package.
Usage: merge_manifest.py APP_MANIFEST OUT LIB_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", "http://schemas.android.com/tools")


def load(path, package=None):
    text = open(path, encoding="utf-8").read()
    if package:
        text = text.replace("${applicationId}", package)
    return ET.fromstring(text)


def key(e):
    return (e.tag, e.get(A + "name"))


def strip_tools(e):
    for x in e.iter():
        for k in [k for k in x.attrib if k.startswith("{http://schemas.android.com/tools}")]:
            del x.attrib[k]


app = load(sys.argv[1])
package = app.get("package")
application = app.find("application")
tops = {key(e) for e in app if e.tag != "application"}
comps = {key(e): e for e in application}
for lib_path in sys.argv[3:]:
    lib = load(lib_path, package)
    for e in lib:
        if e.tag in ("uses-permission", "permission") and key(e) not in tops:
            tops.add(key(e))
            app.insert(0, e)
    lib_app = lib.find("application")
    if lib_app is None:
        continue
    for e in lib_app:
        if key(e) not in comps:
            comps[key(e)] = e
            application.append(e)
        else:
            have = {key(c) for c in comps[key(e)]}
            comps[key(e)].extend(c for c in e if key(c) not in have)
strip_tools(app)
ET.ElementTree(app).write(sys.argv[2], encoding="utf-8", xml_declaration=True)
