#!/usr/bin/env python3
"""Writes the sample poem database src/main/assets/main.db (made-up placeholder verse).

Schema as PoemDatabase reads it; every text column is stored shifted (+16 on each UTF-16 unit,
PoemDatabase.shiftText). Prints the file's MD5 (R.string.db_hash) and the counts of Lines, Names,
Poets and Titles in the order of the R.array._2 items (DataCounts). Same SQLite version, same bytes.
"""
import hashlib
import os
import random
import sqlite3

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "main.db")
OMEN_FIRST, OMEN_LAST = 2130, 2623  # PoemDatabase.getRandomVersePair: 2130..2622 and the next id

NOUNS = ("دل جان عشق یار ماه باغ گل باد شب روز آب آتش خاک راه دریا کوه چشم لب مهر سرو بلبل "
         "جام ساقی آسمان ستاره باران سحر شمع نور سایه صبح خورشید دست سخن غم دیده رود ابر "
         "چمن پرده خانه نامه").split()
ADJS = "روشن تنها خاموش زیبا سبز تازه کهن شیرین آرام دور بیدار پنهان خرم مست خسته".split()
VERBS = "آمد رفت ماند گذشت نشست رسید شکفت خندید بارید سوخت دمید گریست خواند گفت شد".split()
PREPS = "در از با بر به تا چو که بی".split()
RADIFS = "است بود ماند رسید آمد گذشت".split()
SEARCH_WORDS = ("فانوس", "نارنج", "کهکشان")  # only where put() places them

rng = random.Random(1404)


def shift(text):
    assert all(ord(c) < 0xFFF0 for c in text)
    return "".join(chr(ord(c) + 16) for c in text)


def hemistich(last=None):
    n, a, v, p = rng.choice(NOUNS), rng.choice(ADJS), rng.choice(VERBS), rng.choice(PREPS)
    n2 = rng.choice(NOUNS)
    words = rng.choice(([n, p, n2, a, v], [p, n, n2, a, v], [n, a, p, n2, v], ["چو", n, a, p, n2, v]))
    if last:
        words[-1] = last
    return words


def couplets(count):
    radif = rng.choice(RADIFS)
    lines = []
    for i in range(count):
        lines.append((0, hemistich(radif if i == 0 else None)))
        lines.append((1, hemistich(radif)))
    return lines


def centred(count):
    return [(2, rng.choice(([rng.choice(NOUNS), rng.choice(ADJS)],
                             [rng.choice(PREPS), rng.choice(NOUNS), rng.choice(VERBS)],
                             hemistich()))) for _ in range(count)]


def free(count):
    # Free verse still opens with a couplet: the daily poem and the widget pick only poems whose
    # first line is one. The aligns change, not the words, so the rest of the data stays the same.
    lines = centred(count)
    return [(0, lines[0][1]), (1, lines[1][1])] + lines[2:]


def tarji(bands):
    lines = []
    for _ in range(bands):
        lines += couplets(3) + centred(1)
    return lines


# Tree: (title, kind used in numbered poem names, [special poems], omen weight, [children]).
# A special poem is (name or None for "<kind> شماره N", lines builder); specials take the ids
# below 2130 and every title's omen share (2 or 3 short couplets) takes ids from 2130 to 2623.
def short(n):
    return lambda: couplets(n)


def mid():
    return couplets(rng.randint(4, 10))


POETS = [
    ("آرش نیکنام", [
        ("مثنوی", None, [], 0, [
            ("دفتر اول", "حکایت", [("آغاز دفتر", short(110)), (None, mid), (None, mid)], 1, []),
            ("دفتر دوم", "حکایت", [(None, mid), (None, mid)], 1, []),
        ]),
        ("غزلیات", "غزل", [(None, mid), (None, short(7)), (None, mid)], 3, []),
        ("رباعیات", "رباعی", [(None, short(2))], 2, []),
        ("شعر نو", "شعر", [("ترانه فانوس", lambda: free(7)), (None, lambda: free(5)),
                           (None, lambda: free(9))], 0, []),
    ]),
    ("پریسا مهرآیین", [], [(None, mid), (None, mid), ("نغمه باران", lambda: free(6))], 3),
    ("کاوه رهنورد", [
        ("غزلیات", "غزل", [(None, mid), (None, mid)], 3, []),
        ("قطعات", "قطعه", [(None, short(4))], 1, []),
        ("ترجیع بند", "بند", [(None, lambda: tarji(2)), (None, lambda: tarji(3))], 0, []),
    ]),
    ("نگار دلاویز", [
        ("غزلیات", "غزل", [(None, mid), (None, mid)], 3, []),
        ("دوبیتی ها", "دوبیتی", [(None, short(2))], 2, []),
        ("شعر نو", "شعر", [(None, lambda: free(4)), (None, lambda: free(8))], 0, []),
    ]),
]

# titles: (id, desc, parent, poet); leaves: [title id, kind, specials, weight] in tree order
titles, leaves, poets = [], [], []


def add_title(desc, parent, poet, kind, specials, weight, children):
    tid = len(titles) + 1
    titles.append((tid, desc, parent, poet))
    if specials or weight:
        leaves.append((tid, kind, specials, weight))
    for child in children:
        add_title(*((child[0], tid, poet) + tuple(child[1:])))
    return tid


for pid, poet in enumerate(POETS, start=2):
    name, children = poet[0], poet[1]
    if children:
        root = add_title(name, 0, pid, None, [], 0, children)
    else:  # poems straight under the root title
        root = add_title(name, 0, pid, "شعر", poet[2], poet[3], [])
    poets.append((pid, name, root))

specials = [(tid, kind, nm, build) for tid, kind, sp, _ in leaves for nm, build in sp]
omen_total, weights = OMEN_LAST - OMEN_FIRST + 1, sum(lv[3] for lv in leaves)
shares = [omen_total * lv[3] // weights for lv in leaves]
shares[0] += omen_total - sum(shares)

# names: (id, title id, name or None, lines)
names, next_id = [], OMEN_FIRST - len(specials)
for tid, kind, nm, build in specials:
    names.append((next_id, tid, kind, nm, build()))
    next_id += 1
for (tid, kind, _, _), share in zip(leaves, shares):
    for _ in range(share):
        names.append((next_id, tid, kind, None, couplets(rng.randint(2, 3))))
        next_id += 1
assert next_id == OMEN_LAST + 1

# distinctive search words: one in each of a spread of poems (every 41st from an offset)
for k, (_, _, _, _, lines) in enumerate(names):
    for j, word in enumerate(SEARCH_WORDS):
        if k % 41 == 5 + 13 * j:
            words = lines[rng.randrange(len(lines))][1]
            words[rng.randrange(len(words) - 1)] = word

counter = {}
if os.path.exists(OUT):
    os.remove(OUT)
db = sqlite3.connect(OUT)
db.executescript("""
PRAGMA page_size = 4096;
PRAGMA user_version = 0;
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE Poets  (ID INTEGER PRIMARY KEY, Name TEXT, Title_id INTEGER);
CREATE TABLE Titles (ID INTEGER PRIMARY KEY, Desc TEXT, Parent_id INTEGER NOT NULL DEFAULT 0, Poet_id INTEGER);
CREATE TABLE Names  (ID INTEGER PRIMARY KEY, Desc TEXT, Title_id INTEGER);
CREATE TABLE Lines  (Name_id INTEGER, TOrder INTEGER, Align INTEGER, Text TEXT);
""")
db.execute("INSERT INTO android_metadata VALUES ('en_US')")
db.executemany("INSERT INTO Poets VALUES (?,?,?)", [(p, shift(n), t) for p, n, t in poets])
db.executemany("INSERT INTO Titles VALUES (?,?,?,?)", [(i, shift(d), pa, po) for i, d, pa, po in titles])
for nid, tid, kind, nm, lines in sorted(names):
    if nm is None:
        counter[tid] = counter.get(tid, 0) + 1
        nm = "%s شماره %d" % (kind, counter[tid])
    db.execute("INSERT INTO Names VALUES (?,?,?)", (nid, shift(nm), tid))
    db.executemany("INSERT INTO Lines VALUES (?,?,?,?)",
                   [(nid, i, a, shift(" ".join(w))) for i, (a, w) in enumerate(lines, start=1)])
db.executescript("""
CREATE INDEX Lines_Name_id_TOrder ON Lines (Name_id, TOrder);
CREATE INDEX Names_Title_id ON Names (Title_id);
CREATE INDEX Titles_Parent_id ON Titles (Parent_id);
CREATE INDEX Titles_Poet_id ON Titles (Poet_id);
""")
db.commit()
db.execute("VACUUM")
counts = db.execute("SELECT (SELECT COUNT(Name_id) FROM Lines), (SELECT COUNT(ID) FROM Names), "
                    "(SELECT COUNT(ID) FROM Poets), (SELECT COUNT(ID) FROM Titles)").fetchone()
db.close()

with open(OUT, "rb") as f:
    print(hashlib.md5(f.read()).hexdigest())
print(" ".join(str(c) for c in counts))  # Lines Names Poets Titles = R.array._2 items in order
