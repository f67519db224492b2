"""Fits the unpacked library res under target/aar-res to Debian's aapt, which compiles against
framework-res of API 29.  With --prepare DIR it rewrites forms that aapt does not read (the <id>
tag, a forward @id reference, an attribute listed twice in one styleable, a fraction dimen).
Otherwise it reads aapt's errors on stdin and drops what needs a newer framework: the values item
that names it, or the whole file; it exits 1 when nothing could be dropped.  A framework
attribute dropped from a styleable is noted, and --restore JAR puts it back into the generated
R.java (its id from the android-all JAR, the array kept sorted), since library code reads it."""
import os, re, subprocess, sys

NOTES = "target/dropped-styleable-attrs.txt"

if sys.argv[1:2] == ["--restore"]:
    if not os.path.exists(NOTES):
        sys.exit(0)
    javap = subprocess.run(["javap", "-constants", "-cp", sys.argv[2], "android.R$attr"],
                           capture_output=True, text=True, check=True).stdout
    ids = {m.group(1): int(m.group(2)) for m in re.finditer(r" int (\w+) = (-?\d+);", javap)}
    pairs = set(tuple(l.split()) for l in open(NOTES) if l.strip())
    for base, _, files in os.walk("target/generated-sources/r"):
        for name in files:
            path = os.path.join(base, name)
            text = open(path, encoding="utf-8").read()
            for styleable, attr in sorted(pairs):
                field = "%s_android_%s" % (styleable, attr[len("android:"):])
                m = re.search(r"int\[\] %s = \{([^}]*)\};" % styleable, text)
                if not m or (" %s = " % field) in text:
                    continue
                values = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
                new_id = ids[attr[len("android:"):]]
                pos = sum(1 for v in values if v < new_id)
                values.insert(pos, new_id)
                text = text[:m.start(1)] + ", ".join("0x%08x" % v for v in values) + text[m.end(1):]
                text = re.sub(r"(int %s_\w+ = )(\d+);" % styleable,
                              lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ";", text)
                anchor = text.index("int[] %s = " % styleable)
                anchor = text.index(";", anchor) + 1
                text = text[:anchor] + "\n        public static int %s = %d;" % (field, pos) + text[anchor:]
            open(path, "w", encoding="utf-8").write(text)
    sys.exit(0)

if sys.argv[1:2] == ["--prepare"]:
    for base, _, files in os.walk(sys.argv[2]):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(base, name)
            text = open(path, encoding="utf-8").read()
            if "/values" in base:
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'<dimen name="[^"]+">[\d.]+%</dimen>', "", text)
                text = re.sub(r'<attr format="[^"]+" name="(android:[^"]+)"/>', r'<attr name="\1"/>', text)

                def dedupe(m):
                    seen = set()

                    def one(a):
                        if a.group(1) in seen:
                            return ""
                        seen.add(a.group(1))
                        return a.group(0)
                    return re.sub(r'<attr name="([^"]+)"\s*/>', one, m.group(0))
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            open(path, "w", encoding="utf-8").write(text)
    sys.exit(0)

out = sys.stdin.read()
dropped = False
for attr in set(re.findall(r"unable to find attribute (android:\w+)", out)):
    for base, _, files in os.walk("target/aar-res"):
        for name in files:
            path = os.path.join(base, name)
            if "/values" not in base or not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            with open(NOTES, "a") as notes:
                for block in re.finditer(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', text, re.S):
                    if re.search(r'<attr name="%s"\s*/>' % attr, block.group(2)):
                        notes.write("%s %s\n" % (block.group(1), attr))
            new = re.sub(r'<attr name="%s"\s*/>|<item name="%s">[^<]*</item>' % (attr, attr), "", text)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
                dropped = True
for m in re.finditer(r"^(\S+?):(\d+): error: (.*)$", out, re.M):
    path, line = m.group(1), int(m.group(2))
    if "target/aar-res/" not in path or not os.path.exists(path):
        continue
    if "/values" in path:
        lines = open(path, encoding="utf-8").read().split("\n")
        text = lines[line - 1]
        if ("<item" in text and "</item>" in text) or ("<attr" in text and "/>" in text):
            lines[line - 1] = ""
            open(path, "w", encoding="utf-8").write("\n".join(lines))
            dropped = True
    else:
        os.remove(path)
        dropped = True
sys.exit(0 if dropped else 1)
