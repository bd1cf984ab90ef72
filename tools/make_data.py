#!/usr/bin/env python3
"""Regenerates every data file of KORa under src/main/resources (the jar root).

Run from anywhere: python3 tools/make_data.py
Python 3 standard library only; /usr/bin/convert (ImageMagick) renders the font glyphs (DejaVu).
Art is blank (flat colour or transparent) except the fonts. Ints are big-endian unless noted;
"str" = u8 length + ASCII bytes (StreamReader.readString).
"""
import os
import shutil
import struct
import subprocess
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ARCHIVE = {}  # archive path (leading '/') -> bytes, read with ResourceArchive.open
LOOSE = {}    # jar path -> bytes, read with getResourceAsStream


def arc(path, data):
    ARCHIVE[path] = data


def loose(path, data):
    LOOSE[path] = data.encode('utf-8') if isinstance(data, str) else data


def s(text):
    b = text.encode('ascii')
    return bytes([len(b)]) + b


def u8(*v):
    return bytes(x & 255 for x in v)


def i32(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def i16(*v):
    return b''.join(struct.pack('>h', x) for x in v)


# ---------------------------------------------------------------- PNG (Image.createImage)
def png(w, h, rows):
    """rows: h byte strings of w RGBA pixels."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(w, h, rgb=None):
    """Blank image: one flat opaque colour, or transparent when rgb is None."""
    px = bytes(4) if rgb is None else u8(rgb >> 16, rgb >> 8, rgb, 255)
    return png(w, h, [px * w] * h)


# ---------------------------------------------------------------- fonts
def render(chars, font, size):
    """Renders each char with ImageMagick (no antialiasing); returns ink pixel sets per char and the ink rows."""
    pitch, h = size * 2, size * 3
    args = ['convert', '-size', '%dx%d' % (pitch * len(chars), h), 'xc:black', '+antialias',
            '-font', font, '-pointsize', str(size), '-fill', 'white', '-gravity', 'NorthWest']
    for i, c in enumerate(chars):
        args += ['-annotate', '+%d+0' % (i * pitch + size // 2), {'%': '%%', '\\': '\\\\'}.get(c, c)]
    data = subprocess.run(args + ['-depth', '8', 'gray:-'], check=True, stdout=subprocess.PIPE).stdout
    width = pitch * len(chars)
    inks = []
    for i in range(len(chars)):
        inks.append({(x - i * pitch, y) for y in range(h) for x in range(i * pitch, (i + 1) * pitch)
                     if data[y * width + x] > 127})
    ys = [y for ink in inks for (_, y) in ink]
    return inks, min(ys), max(ys)


def tab(chars):
    # CharTable (/fonts/*.tab): u8 hasValues(0), u8 count, count x u16 LITTLE-endian char code,
    # sorted ascending; glyph id = index, unknown chars map to id 0 (space).
    return u8(0, len(chars)) + b''.join(struct.pack('<H', ord(c)) for c in chars)


def bitmap_font(path, chars, font, size, spacing, rgb, kerning=0):
    # BitmapFont.load: metrics /fonts/X = u8 G, G x s8 glyph width, u8 lineHeight; atlas /fonts/X.png
    # packs glyphs left to right in id order, wrapping when x + w > png width (<= 255, rows*line <= 127).
    inks, top, bottom = render(chars, font, size)
    line = bottom - top + 2
    pad = max(0, -spacing) + kerning          # advance = width - kerning + spacing
    cells = []
    for ink in inks:
        if not ink:
            cells.append((size // 3 + 1 + pad, set()))
        else:
            x0 = min(x for x, _ in ink)
            cells.append((max(x for x, _ in ink) - x0 + 2 + pad, {(x - x0, y - top) for x, y in ink}))
    W, x, row, places = 255, 0, 0, []
    for w, _ in cells:
        if x + w > W:
            x, row = 0, row + 1
        places.append((x, row * line))
        x += w
    H = (row + 1) * line
    assert len(chars) <= 128 and row * line <= 127 and max(w for w, _ in cells) < 128, path
    px = [bytearray(4 * W) for _ in range(H)]
    col = u8(rgb >> 16, rgb >> 8, rgb, 255)
    for (w, ink), (ox, oy) in zip(cells, places):
        for gx, gy in ink:
            px[oy + gy][4 * (ox + gx):4 * (ox + gx) + 4] = col
    arc(path, u8(len(chars), *[w for w, _ in cells], line))
    arc(path + '.png', png(W, H, [bytes(r) for r in px]))


def digit_font(path, chars, font, size, cw, ch):
    # DigitFont / KeyParser: PNG only, one row of fixed cells cw x ch; order "0123456789:.+-" (ln: "1234").
    inks, top, bottom = render(chars, font, size)
    px = [bytearray(4 * cw * len(chars)) for _ in range(ch)]
    dy = (ch - (bottom - top + 1)) // 2
    for i, ink in enumerate(inks):
        if not ink:
            continue
        x0, x1 = min(x for x, _ in ink), max(x for x, _ in ink)
        dx = (cw - (x1 - x0 + 1)) // 2
        for x, y in ink:
            gx, gy = x - x0 + dx, y - top + dy
            if 0 <= gx < cw and 0 <= gy < ch:
                px[gy][4 * (i * cw + gx):4 * (i * cw + gx) + 4] = b'\xff\xff\xff\xff'
    arc(path + '.png', png(cw * len(chars), ch, [bytes(r) for r in px]))


def make_fonts():
    ascii_ = ''.join(chr(c) for c in range(32, 127))
    big = ' !-.0123456789:?ABCDEFGHIJKLMNOPQRSTUVWXYZ'
    sans, bold, obl, bobl = 'DejaVu-Sans', 'DejaVu-Sans-Bold', 'DejaVu-Sans-Oblique', 'DejaVu-Sans-Bold-Oblique'
    white, black, green = 0xFFFFFF, 0x000000, 0x00C000
    # UiResources.initialize: tables and fonts; fonts sharing a table share its glyph order and count.
    for t, c in (('font', ascii_), ('in', ascii_), ('s', ascii_), ('it', ascii_), ('lg', big), ('lr', big)):
        arc('/fonts/%s.tab' % t, tab(c))
    for name, font, size, spacing, rgb in (
            ('font', sans, 9, 0, white), ('font2', bold, 10, -2, white), ('font3', bold, 10, -2, white),
            ('sm', sans, 8, 1, black), ('sml', sans, 8, 1, white), ('sm2', sans, 8, -2, black),
            ('sml2', sans, 8, -2, white), ('smg', sans, 8, -2, green), ('la', sans, 8, -1, black),
            ('black', sans, 9, -2, black)):
        bitmap_font('/fonts/' + name, ascii_, font, size, spacing, rgb)
    bitmap_font('/fonts/in', ascii_, bold, 11, 0, white, kerning=2)
    bitmap_font('/fonts/s', ascii_, bold, 12, 0, white)
    bitmap_font('/fonts/it', ascii_, obl, 9, 0, black)
    bitmap_font('/fonts/sn', ascii_, bobl, 9, 0, white)
    for name, size, spacing in (('lg', 16, -12), ('lgs', 12, -6), ('lr', 16, -12), ('lrs', 12, -6)):
        bitmap_font('/fonts/' + name, big, bold, size, spacing, white)
    digits = '0123456789:.+-'
    digit_font('/fonts/n0', digits, bold, 8, 7, 7)      # numberFont (7, 7, 7)
    digit_font('/fonts/n2', digits, bold, 10, 6, 11)    # symbolSprite (6, 11, 8)
    digit_font('/fonts/n3', digits, bold, 14, 14, 13)   # discarded DigitFont (14, 13, 9)
    digit_font('/fonts/ln', '1234', bold, 11, 12, 11)   # KeyParser (12, 11, 8)


# ---------------------------------------------------------------- texts (loose, UTF-8, LF)
UI = {  # /ui/ui.txt (StringTable): "<id>:<text>" per line, ids 0..243; 244.. are set at run time
    0: 'Menu', 1: 'Resume', 2: 'Options', 3: 'Quit', 4: 'Graphics', 6: 'Reflections', 7: 'Car detail',
    8: 'Scenery', 9: 'View distance', 10: 'Sky detail', 11: 'Depth test', 13: 'HUD detail', 14: 'Camera',
    15: 'High', 16: 'Low', 17: 'Off', 18: 'Far', 19: 'Medium', 20: 'Near', 21: 'Orbit view',
    22: 'Chase view', 23: 'Transparency', 24: 'Controls', 25: 'Key layout', 26: 'Arrows, auto gas',
    27: 'Arrow keys', 28: 'Keypad B', 29: 'Keypad A', 30: 'Accelerate: ', 31: 'Brake: ', 32: 'Steer left: ',
    33: 'Steer right: ', 34: 'Change view: ', 35: 'None', 36: 'Up', 37: 'Down', 38: 'Left', 39: 'Right',
    40: 'Orientation', 41: 'Rotated', 42: 'Normal', 45: 'Off', 48: 'Retry', 51: 'Vibration', 52: 'Help',
    54: 'Game', 55: 'Loading...', 56: 'Race', 57: 'Laps', 58: 'Length', 59: ' m', 60: 'Opponents',
    61: 'Knockout', 62: 'Press a key', 63: 'Continue', 68: 'Record', 70: 'Campaign', 71: 'Total time',
    72: 'Best lap', 73: 'Score', 76: 'Clear', 77: 'Rain', 78: 'Snow', 79: 'Desert', 80: 'Sunset',
    91: 'Length', 92: 'Sprint', 93: 'Hot lap', 94: 'Target', 95: 'Your time', 96: 'Best lap', 97: 'OUT',
    99: 'Reset campaign', 100: 'Player name', 103: 'Yes', 104: 'No', 105: 'Are you sure?', 106: 'Bluetooth race',
    107: 'Host game', 108: 'Join game', 109: 'Waiting for player', 110: 'Searching', 111: 'Game found',
    112: 'No game found', 113: 'Race setup', 115: 'Connection lost', 116: 'Player joined',
    117: 'Connected', 119: 'Track', 120: 'Laps', 121: 'Weather', 125: 'Car', 127: 'Power', 128: 'Speed',
    129: 'Handling', 130: 'Weight', 131: 'Main menu', 132: 'Quick race', 133: 'Opponents', 134: 'Easy',
    135: 'Normal', 136: 'Hard', 137: 'Expert', 138: 'AI level', 139: 'Unlocked!', 141: 'Sound?',
    142: 'Third choice', 143: 'Sound on', 144: 'Sound off', 145: 'Your phone', 146: 'Maker',
    147: 'Model', 148: 'Vibration?', 149: 'Vibration on', 150: 'Vibration off', 151: 'Phone settings?',
    152: 'Find my phone', 153: 'Skip', 154: 'Phone model',
    155: 'Buy full game', 157: 'Online', 158: 'Send results', 159: 'Back', 160: 'Track',
    161: 'Total time tour', 162: 'Best lap tour', 163: 'Score tour', 164: 'Your place', 165: 'Weather',
    166: 'Rankings', 167: 'Refresh', 168: 'Ends in ', 169: 'Tour ended', 170: 'dhm', 171: 'Target',
    172: 'Your result', 174: '-', 175: 'Online tours', 177: 'No results yet', 179: 'Tour 1',
    180: 'Tour 2', 181: 'Tour 3', 182: 'Tour 4', 183: 'Connecting', 184: 'Sending', 185: 'Receiving',
    186: 'Upload save', 187: 'Download save', 188: 'Boss race!', 192: 'Boss', 194: 'Prize', 195: ' s',
    196: 'Duel', 198: 'is out!', 199: 'Difficulty', 200: 'Easy', 201: 'Hard', 202: 'Race',
    203: 'Sprint', 204: 'Hot lap', 205: 'Knockout', 206: 'Duel', 207: 'Score run', 208: 'Time attack',
    209: 'Weather effects', 210: 'Leaderboard', 211: 'Press a key', 212: 'Custom', 214: 'Cockpit view',
    216: 'Register', 217: 'Log in', 218: 'Change password', 219: 'Log out', 220: 'Name',
    221: 'Password', 222: 'Repeat password', 223: 'Your results', 224: 'Normal',
    227: 'Test connection', 228: 'Enter code', 229: 'Code', 231: 'en', 233: 'Play',
    234: 'Smooth textures', 235: 'Quality', 236: 'Details',
}

BOB = {  # /ui/bob.txt (BobDialog): line n = panel n, first 4 chars dropped; % player, & server value,
    #        * + # ^ keys of accelerate/brake/left/right, ~ online user name
    0: 'Hi %! I am Bob. Welcome to KORa.', 4: 'First set up the game in the options.',
    9: 'The online service did not answer. Try again later.', 10: 'Back at the title screen.',
    12: 'Get the full game to play the deluxe races.', 14: 'That code was not accepted.',
    15: 'Connection error. Check your network.', 16: 'The server refused the request.',
    17: 'Thank you! The full game is unlocked.', 18: 'Payment still pending. Your number is &.',
    19: 'Loading the saved online tours.', 20: 'This online tour has ended. Getting a new one.',
    21: 'The tours are up to date.', 22: 'Here are the online tours. Left and right page, OK races.',
    23: 'Your results were sent.', 24: 'There are no tour results to send yet.',
    25: 'Refresh the tours first.', 26: 'The campaign was reset.', 27: 'Your campaign was saved on the server.',
    28: 'No campaign is saved on the server yet.', 29: 'Your campaign was loaded from the server.',
    32: 'Phone settings downloaded and applied.', 33: 'Time for your first race!',
    34: 'Press * to accelerate and + to brake.', 35: 'Gas is * and brake is +, steer with the arrows.',
    36: 'Steer left with # and right with ^.', 37: 'The view key changes the camera.',
    38: 'Win races to open new tracks and cars. Good luck!', 39: 'Beat the Vintage Cup boss to win this car.',
    40: 'These tours need a newer version of the game.', 41: 'The map shows your tracks. Each star is a race.',
    42: 'Cars you win can be picked before each race.', 43: 'Beat the Sport Cup boss to win this car.',
    44: 'Beat the boss to win the Bonus car.', 45: 'Last step: the best settings for your phone.',
    46: 'You can change the keys in the options.', 47: 'Beat the Rally Cup boss to win this car.',
    48: 'Cars you win can be picked before each race.', 49: 'This is the end of the demo.',
    50: 'The full game has many more races.', 51: 'Get the full version!', 52: 'More games on the portal.',
    53: 'Extra content.', 54: 'You are logged out.', 55: 'That name is taken or unknown.',
    56: 'You are logged in.', 57: 'The server did not answer. Try again.', 58: 'Wrong password.',
    59: 'Logged in and results sent.', 60: 'Password changed.', 61: 'The server did not answer. Try again.',
    62: 'Account created. Welcome, ~!', 63: 'On the map pick a race and press fire.',
    64: 'Connection test passed.', 65: 'Race your friends over Bluetooth.',
    66: 'Buying is not possible on this phone.', 67: 'Press OK to send the SMS.',
    68: 'SMS sent. Wait for the reply, then press OK.', 69: 'Press OK to check your payment.',
    70: 'Payment not found yet.', 71: 'Try again in a few minutes.', 72: 'The SMS could not be sent.',
    73: 'Beat the SUV Cup boss to win this car.', 74: 'Beat the CX Cup boss to win this car.',
}

HELP = """KORa is a 3D racing game.
Drive with the keys set in Options, Controls. By default 2 and 8 or up and down are gas and brake, 4 and 6 or left and right steer.
The view key changes the camera.
Game opens the campaign map. Each star is a race; win races to open new tracks, boss races win new cars.
Race modes: Race, Sprint, Hot lap, Knockout, Duel, Score run and Time attack.
Quick race lets you race any open track.
Play opens the deluxe campaign.
"""

ONLINE = """Online tours are races set by the server.
Register or log in, race the tour track, then send your results to see the leaderboard.
"""


def make_texts():
    loose('/ui/ui.txt', ''.join('%d:%s\n' % (i, UI.get(i, 'Unused')) for i in range(244)))
    loose('/ui/bob.txt', ''.join('%03d %s\n' % (i, BOB.get(i, 'Unused panel')) for i in range(75)))
    loose('/ui/help.txt', HELP)
    loose('/ui/online.txt', ONLINE)
    # progress messages named by the campaign maps (LevelMapScreen, TextPages)
    loose('/ui/p1.txt', 'Well done! New races are open on the map.\n')
    loose('/ui/p2.txt', 'Great driving! The last boss races are open.\n')
    loose('/ui/d1.txt', 'Deluxe: the Grand Prix is near. Keep winning!\n')


# ---------------------------------------------------------------- images (all blank placeholders)
def make_images():
    I = '/images/'
    for name, w, h, rgb in (
            ('i.png', 100, 20, 0x808080),     # ButtonBar: 5 square soft-key icons (frame w = h)
            ('c.png', 8, 8, 0xF2F2F2),        # ScrollBar corner disc (quarters at the box corners)
            ('r.png', 8, 8, 0x4C4C4C),        # ScrollBar arrow (clipped to 3 px)
            ('be.png', 10, 10, 0x808080),     # unchecked box / radio (ChoiceMenu, ToggleItem2)
            ('bf.png', 10, 10, 0xFFFFFF),     # checked
            ('j.png', 128, 64, 0x202020),     # SplashScreen
            ('nl.jpg', 128, 64, 0x202020),    # MenuScreen second splash (PNG bytes)
            ('dv.png', 128, 64, 0x202020),    # InfoScreen logo
            ('lg.png', 64, 32, None),         # GameScreen logo
            ('bc.png', 64, 32, 0x6A9FD8),     # default backdrop (GameSettings), power of two
            ('w.png', 128, 32, 0x30A030), ('ws.png', 96, 24, 0x30A030),   # RaceScreen2 win banner
            ('lo.png', 128, 32, 0xA03030), ('los.png', 96, 24, 0xA03030),  # lose banner
            ('ww.png', 32, 16, None), ('f.png', 16, 16, None),  # GameHud warning / side image
            ('v.png', 360, 20, None),         # GameHud speed bar: 9 frames side by side
            ('s.png', 16, 8, None), ('l.png', 7, 24, None),     # GameHud knob, arrow (clipped 7 wide)
            ('pause.png', 16, 16, 0x808080), ('bp.png', 48, 24, 0x808080),  # touch buttons
            ('left.png', 24, 48, 0x808080), ('right.png', 24, 48, 0x808080), ('touched.png', 32, 32, None),
            ('snow0.png', 2, 2, 0xFFFFFF), ('snow1.png', 3, 3, 0xFFFFFF), ('snow2.png', 4, 4, 0xFFFFFF),
            ('ob.png', 120, 20, 0xCCCCCC), ('arr.png', 8, 12, 0xCCCCCC),   # TourManager
            ('fu.png', 6, 6, 0xFFFFFF), ('e.png', 6, 6, 0x666666),
            ('map.jpg', 480, 480, 0x406030),  # LevelMapScreen map, node x,y stored halved
            ('map2.jpg', 320, 320, 0x304060),  # LevelScreen (deluxe) map, x,y stored as is
            ('st.png', 232, 29, 0xE0C020),    # node star: 8 frames of 29 x 29
            ('qm.png', 208, 33, 0xC03030), ('qm2.png', 208, 33, 0xC03030),  # boss mark: 8 frames of 26 x 33
            ('a.png', 26, 13, 0xFFFFFF),      # car-choice arrows: 2 frames of 13 x 13
            ('bob_full.png', 112, 40, None),  # SceneView Bob strip (frames up to x 111), mirrored
            ('garage.png', 128, 128, 0x303030), ('box.png', 64, 64, 0x505050),
            ('full.png', 64, 64, 0x505050), ('add.png', 64, 64, 0x505050), ('ea.png', 64, 64, 0x505050),
            ('pho.png', 32, 48, 0x505050), ('bt.png', 16, 16, 0x3050A0)):
        arc(I + name, flat(w, h, rgb))
    # tile atlases (RaceScreen2.decodeTileImage): 8 x 8 cells of width/8 px, cell = tile type;
    # cell 0 ground colour, the road tiles 1..3 grey.
    for name, ground in (('tc.png', 0x4E8A3A), ('tsn.png', 0xE8ECF0), ('td.png', 0xD8B070),
                         ('tf.png', 0x2E5A2A), ('ts.png', 0x4E8A3A), ('ts2.png', 0x4E8A3A)):
        g = u8(ground >> 16, ground >> 8, ground, 255)
        road = bytes([128, 128, 128, 255])
        row = g * 8 + road * 24 + g * 32
        arc(I + name, png(64, 64, [row] * 8 + [g * 64] * 56))
    # M3G textures (TextureCache, QuadSprite): power of two
    T = '/tex/'
    for name, rgb in (('ea.jpg', 0x202030), ('ms.jpg', 0x202030), ('md.jpg', 0x101010), ('md2.jpg', 0x101010),
                      ('r.png', 0x808080), ('shadow.png', None), ('texpack.png', 0x707070),
                      ('ts.png', 0xB0B8C0), ('td.png', 0xB09060), ('tf.png', 0x605040),
                      ('t.png', 0x3A7A2A), ('ts2.png', 0xE8ECF0), ('td2.png', 0x8A7A3A), ('tf2.png', 0x2E4A2A)):
        arc(T + name, flat(16, 16, rgb))
    for name, rgb in CAR_COLOURS:
        arc(T + name, flat(8, 8, rgb))


# ---------------------------------------------------------------- models (CarModel.loadModel)
def model(verts, faces):
    # 3 str, then P, label, PO, label, T, label, TO as text; u8 nV, nV x (x y z u v) bytes,
    # pos = byte*P + PO and uv = byte*T + TO with the unsigned byte; u8 strip count, lengths,
    # u8 hi u8 lo index count, u8 indices. Each quad face is written in both windings (no culling issue).
    head = s('kora') + s('mesh') + s('v1') + s('0.01') + s('po') + s('-1.28') + s('t') + s('0.01') + s('to') + s('-1.28')
    strips = []
    for a, b, c, d in faces:
        strips += [(a, b, d, c), (a, d, b, c)]
    idx = [i for st in strips for i in st]
    return (head + u8(len(verts)) + b''.join(u8(*v) for v in verts) + u8(len(strips)) + u8(*[4] * len(strips))
            + u8(len(idx) >> 8, len(idx)) + u8(*idx))


def box(lo, hi):
    v = [(x, y, z, 128 + 100 * (x == hi), 128 + 100 * (y == hi)) for z in (lo, hi) for y in (lo, hi) for x in (lo, hi)]
    return model(v, [(0, 1, 3, 2), (4, 5, 7, 6), (0, 1, 5, 4), (2, 3, 7, 6), (0, 2, 6, 4), (1, 3, 7, 5)])


def make_models():
    car = box(78, 178)                        # +-0.5 units
    arc('/models/car', car)
    arc('/models/car_r', car)                 # reflection UVs, read when reflections are on
    arc('/models/box', box(108, 148))         # objects and decorations, +-0.2 (x7.01 scale)
    arc('/models/bb', box(108, 148))          # billboard objects: SpriteCache keys models by file, and a
                                              # billboard (RotatedSprite) must not share one with a mesh
    quad = model([(28, 28, 128, 128, 128), (228, 28, 128, 228, 128), (228, 228, 128, 228, 228),
                  (28, 228, 128, 128, 228)], [(0, 1, 2, 3)])
    arc('/models/p/st', quad)                 # track tiles: one cell = +-1 (scaled by 7.01)
    arc('/models/p/cr', quad)


# ---------------------------------------------------------------- cars (CarCatalog, Vehicle + VehicleStats.load)
CAR_COLOURS = [('rally.png', 0xC03030), ('fashion.png', 0xE070B0), ('vintage.png', 0x8A6A3A),
               ('sport.png', 0xE0C020), ('bonus.png', 0x30A0E0), ('suv.png', 0x406040),
               ('cx.png', 0x8040C0), ('cool.png', 0x20C0A0), ('ghost.png', 0xE0E0E0), ('phantom.png', 0x202020)]


def car(name, tex, stats, mass=1.5, torque=150, clutch=80, idle=20, grip=-30):
    # str model, str low-detail model, str texture, str display name; 4 x u8 stats (power, speed,
    # handling, weight, 2..5 pips); u8 automatic; 19 x s16 stored as v*100+1000 (VehicleStats.load):
    # mass t (x1000), torque, rpm limit, turbo (pi/v), clutch, idle, grip, steer rate (pi/v),
    # steer limit (pi/v), suspension, damping, downforce, top-speed boost, final drive, rear track,
    # 3 unused, drag. Values near the VehicleSpec defaults.
    vals = [mass, torque, 0.5, 5, clutch, idle, grip, 4, 2, 60, 30, 2.0, -6, -3, 1.3, 0, 0, 0, 0]
    return (s('car') + s('car') + s(tex) + s(name) + u8(*stats) + u8(0)
            + i16(*[int(round(v * 100)) + 1000 for v in vals]))


def make_cars():
    C = '/cars/'
    arc(C + 'rally.car', car('Rally', 'rally.png', (3, 4, 4, 3)))
    arc(C + 'fashion.car', car('Fashion', 'fashion.png', (2, 3, 3, 2), 1.4, 140, 75))
    arc(C + 'vintage.car', car('Vintage', 'vintage.png', (2, 2, 3, 4), 1.6, 135, 72))
    arc(C + 'sport.car', car('Sport', 'sport.png', (4, 4, 3, 3), 1.4, 160, 85))
    arc(C + 'bonus.car', car('Bonus', 'bonus.png', (4, 5, 4, 3), 1.4, 165, 88))
    arc(C + 'suv.car', car('SUV', 'suv.png', (4, 3, 2, 5), 1.9, 155, 78, 22, -32))
    arc(C + 'cx.car', car('CX', 'cx.png', (5, 4, 4, 4), 1.5, 170, 90))
    arc(C + 'cool.car', car('Cool', 'cool.png', (5, 5, 5, 4), 1.5, 175, 92))
    # hidden cars: stage car byte 50 -> /cars/1.car, 51 -> /cars/2.car (RaceScreen2.loadCars)
    arc(C + '1.car', car('Ghost', 'ghost.png', (5, 5, 4, 4), 1.5, 170, 90))
    arc(C + '2.car', car('Phantom', 'phantom.png', (4, 5, 5, 3), 1.5, 168, 88))


# ---------------------------------------------------------------- track data
def tile(mdl, points, segs, sides):
    # Prop.load (/tiles/*.tl): str model (/models/p/), str texture (texpack.png is swapped for
    # ts/td/tf.png), u8 0, s8 np, np x (s8 x%, s8 y%) in the prop frame (side 0 at x=0, 1 at y=100,
    # 2 at x=100, 3 at y=0), s8 ni, ni x s8 point index (pairs = wall segments), s8 ne, ne x s8 edge
    # (<100: full wall; a wall (a,b) stops cars on the side of its normal (b.y-a.y, a.x-b.x), which faces
    # the road), 4 x s8 side open, s8 split 0, u8 0, terrain u8 0 (flat).
    idx = [i for sg in segs for i in sg]
    return (s(mdl) + s('texpack.png') + u8(0, len(points)) + b''.join(u8(x, y) for x, y in points)
            + u8(len(idx), *idx) + u8(len(segs), *[0] * len(segs)) + u8(*sides) + u8(0, 0, 0))


# tile types (1-based lines of /lists/tile_list): 1 straight, 2 start straight, 3 corner
STRAIGHT = tile('st', [(10, 0), (10, 100), (90, 0), (90, 100)], [(0, 1), (3, 2)], (0, 1, 0, 1))
CORNER = tile('cr', [(10, 0), (7, 7), (0, 10), (90, 0), (64, 64), (0, 90)],
              [(0, 1), (1, 2), (5, 4), (4, 3)], (1, 0, 0, 1))


def level(w, h, cells, start, checkpoints):
    # TileMap.load (/levels/<name>): u8 w, u8 h; per row y, per column x: u8 flags, then for each
    # set bit 0..6 two bytes: bit 0 (tile type, rotation 0..3), bits 1-3 (md_list decoration, quarter
    # turns), bits 4-6 (hd_list effect, orientation); u8 startX, startY, finishX, finishY (= start);
    # u8 n, n x (x, y) checkpoints. World side s is open when prop side (s + rotation) % 4 is open.
    out = u8(w, h)
    for y in range(h):
        for x in range(w):
            c = cells.get((x, y))
            if c is None:
                out += u8(0)
            else:
                t, r = c[:2]
                extra = c[2] if len(c) > 2 else {}
                flags = 1
                for bit in extra:
                    flags |= 1 << bit
                out += u8(flags, t, r) + b''.join(u8(*extra[b]) for b in sorted(extra))
    return out + u8(*start, *start, len(checkpoints)) + b''.join(u8(x, y) for x, y in checkpoints)


def make_track():
    arc('/tiles/st.tl', STRAIGHT)
    arc('/tiles/ss.tl', STRAIGHT)
    arc('/tiles/cr.tl', CORNER)
    arc('/tiles/house.md', s('box') + s('t.png'))          # CarModel2: str model, str texture
    # SpriteBatch (.hd): u8 n, n x (u8 object, 3 x u8 offset (v/100-1)*unitWidth, 3 x u8 tint, 3 x u8 speed)
    arc('/tiles/trees.hd', u8(2, 0, 160, 160, 100, 100, 100, 100, 100, 100, 100,
                              2, 40, 160, 100, 100, 100, 100, 100, 100, 100))
    # ModelHolder (/objects/*): str model, str texture (t.png is swapped per weather), u8 billboard
    objects = [('tree.ob', 1), ('bush.ob', 1), ('rock.ob', 0), ('sign.ob', 0), ('stone.ob', 0), ('cactus.ob', 1)]
    for name, bb in objects:
        arc('/objects/' + name, s('bb' if bb else 'box') + s('t.png') + u8(bb))
    loose('/lists/tile_list', 'st.tl\r\nss.tl\r\ncr.tl\r\n')  # TileManager drops the char before LF
    loose('/lists/md_list', 'house.md\n')                    # TileRegistry, 1-based
    loose('/lists/hd_list', 'trees.hd\n')                    # TileCatalog, 1-based
    loose('/lists/ol', ''.join(n + '\n' for n, _ in objects))  # ObjectList, 0-based ids 0..5
    ring = {(0, 0): (3, 0), (1, 0): (2, 1), (2, 0): (3, 1), (2, 1): (1, 0), (2, 2): (3, 2),
            (1, 2): (1, 1), (0, 2): (3, 3), (0, 1): (1, 0)}
    oval = {(0, 0): (3, 0, {1: (1, 0)}), (1, 0): (2, 1), (2, 0): (1, 1), (3, 0): (3, 1), (3, 1): (1, 0),
            (3, 2): (3, 2, {4: (1, 0)}), (2, 2): (1, 1), (1, 2): (1, 1), (0, 2): (3, 3), (0, 1): (1, 0)}
    arc('/levels/Ring', level(3, 3, ring, (1, 0), [(2, 2), (0, 2)]))
    arc('/levels/Oval', level(4, 3, oval, (1, 0), [(3, 2), (0, 2)]))
    loose('/levels/list.txt', 'Ring\nOval\n')                # GameScreen quick-race list
    # GameSettings.loadBackground (/back/*.bck): str image (.../xxx -> /images/..png), i32 0,
    # i32 sky colour, i32 ground colour, i32 0, u8 weather 0..4, i32 scaleX*1000, i32 scaleY*1000
    for i, (name, sky, ground) in enumerate((('clear', 0x6A9FD8, 0x7E8C63), ('rain', 0x5A6470, 0x556655),
                                             ('snow', 0xC8D4E0, 0xE0E8F0), ('desert', 0xE0C080, 0xC8A060),
                                             ('sunset', 0xE08050, 0x6A5040))):
        arc('/back/%s.bck' % name, s('sk%d.png' % i) + i32(0, sky, ground, 0) + u8(i) + i32(1000, 1000))
        arc('/images/sk%d.png' % i, flat(64, 32, sky))        # its backdrop (a texture, power of two)


# ---------------------------------------------------------------- campaign (LevelMapScreen.loadData)
def params(mode, p):
    # <map>.001 blocks, one per stage at its data offset (u8 unless noted):
    # 0 GameDialog: laps, env, reversed, car, ai, opponents | 1 RaceScreen2 and 3 LevelSequence:
    # env, reversed, car, ai, opponents (a knockout runs one lap per opponent) | 2 ResultScreen,
    # 5 Screen and 6 LevelLoader2: env, reversed, laps, car, i32 target (ms; for 5 a score, the sum of
    # the speed shown at each checkpoint) | 4 LevelLoader: laps, env, reversed, car, ai.
    # car >= 50 = hidden /cars/<car-49>.car; ai 1..4; opponents <= 3.
    if mode in (2, 5, 6):
        return u8(*p[:4]) + i32(p[4])
    return u8(*p)


def campaign(nodes, messages, stages):
    # <map>.000: u8 node count; per node s16 x, s16 y, str name, str level, s8 env flags (bit = env
    # allowed in quick race), s8 max laps, s8 boss; u8 7 + 7 x i32 (ignored; 8 car slots);
    # u8 M, M x (i32 progress, str /ui/ file); u8 S (not 7), S x (u8 mode, u8 node,
    # i32 required progress, i32 reward (boss: -n unlocks a car), i32 offset into .001)
    m = u8(len(nodes)) + b''.join(i16(x, y) + s(n) + s(lv) + u8(f, laps, boss) for x, y, n, lv, f, laps, boss in nodes)
    m += u8(7) + i32(*[0] * 7) + u8(len(messages)) + b''.join(i32(p) + s(f) for p, f in messages)
    data, rows = b'', b''
    assert len(stages) != 7
    for mode, node, need, reward, p in stages:
        rows += u8(mode, node) + i32(need, reward, len(data))
        data += params(mode, p)
    return m + u8(len(stages)) + rows, data


def make_campaign():
    R, O = 'Ring', 'Oval'
    # left/right keys step to the nearest node by x (LevelMapScreen.onCommand), so every x differs; the
    # node box opens to the left of its node, which the map centres on screen when 55 <= x <= 207
    nodes = [(60, 60, R, R, 0b00011, 5, 0), (165, 70, O, O, 0b00101, 5, 0),
             (75, 120, 'Rally Cup', R, 1, 3, 1), (115, 130, 'Vintage Cup', O, 1, 3, 1),
             (200, 100, 'Sport Cup', R, 1, 3, 1), (90, 170, 'Bonus Cup', O, 1, 3, 1),
             (130, 180, 'Fashion Cup', R, 1, 3, 1), (185, 160, 'CX Cup', O, 1, 3, 1),
             (145, 185, 'SUV Cup', R, 1, 3, 1)]
    stages = [  # mode, node, required progress, reward, block
        (0, 0, 0, 1, (2, 0, 0, 1, 1, 3)), (1, 0, 0, 1, (1, 0, 1, 1, 3)),
        (2, 1, 1, 1, (2, 0, 3, 1, 35000)), (3, 1, 2, 1, (0, 1, 1, 2, 3)),
        (4, 0, 2, 1, (2, 1, 0, 1, 2)), (5, 1, 3, 1, (2, 0, 2, 1, 600)),
        (6, 0, 4, 1, (0, 1, 2, 1, 70000)),
        (0, 2, 1, -1, (3, 0, 0, 0, 2, 3)), (0, 3, 2, -2, (3, 0, 0, 2, 2, 3)),
        (1, 4, 3, -3, (0, 0, 3, 3, 3)), (6, 5, 4, -4, (0, 0, 2, 50, 70000)),
        (0, 6, 5, -5, (3, 0, 1, 1, 3, 3)), (2, 7, 6, -6, (0, 1, 3, 51, 32000)),
        (0, 8, 7, -7, (3, 0, 0, 5, 4, 3))]
    m, d = campaign(nodes, [(2, 'p1.txt'), (7, 'p2.txt')], stages)
    arc('/campaign/campaign.000', m)
    arc('/campaign/campaign.001', d)
    nodes = [(120, 120, R, R, 0b01001, 5, 0), (200, 150, O, O, 0b10010, 5, 0),
             (160, 200, 'Grand Prix', O, 1, 3, 1)]  # x,y as is: centred when 110 <= x <= 254
    stages = [(0, 0, 0, 3, (2, 3, 0, 3, 2, 3)), (2, 0, 0, 3, (0, 0, 3, 0, 30000)),
              (5, 1, 3, 3, (1, 0, 2, 4, 600)), (6, 1, 3, 3, (4, 1, 2, 6, 70000)),
              (3, 0, 6, 4, (3, 1, 2, 3, 3)), (0, 2, 10, -7, (3, 0, 0, 6, 4, 3))]
    m, d = campaign(nodes, [(6, 'd1.txt')], stages)
    arc('/campaign/deluxe.000', m)
    arc('/campaign/deluxe.001', d)


# ---------------------------------------------------------------- sounds (loose, SoundPlayer)
def make_sounds():
    # theme.mid: MThd format 0, one track; a few notes then End of Track
    ev = b'\x00\xc0\x00'
    for note in (60, 64, 67, 72):
        ev += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 64])
    ev += b'\x00\xff\x2f\x00'
    loose('/sounds/theme.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)
    # AMR-NB: magic + 10 NO_DATA frames (header 0x7C); MicroEmulator has no AMR player anyway
    for name in ('acc', 'acc2', 'dec', 'fade', 'slide', 'l0', 'l1', 'acc3'):
        loose('/sounds/%s_8k.amr' % name, b'#!AMR\n' + b'\x7c' * 10)


# ---------------------------------------------------------------- archive (ResourceArchive)
BLOCK = 1 << 20


def write_all():
    # index "data": s16 count, i32 blockSize, count x (str name without '/', i32 offset); entry k is
    # the whole chunk file data.k (offset k*blockSize), so each reader sees exactly one file.
    for d in ('ui', 'lists', 'levels', 'sounds'):
        shutil.rmtree(os.path.join(OUT, d), ignore_errors=True)
    if os.path.isdir(OUT):
        for f in os.listdir(OUT):
            if f == 'data' or f.startswith('data.'):
                os.remove(os.path.join(OUT, f))
    os.makedirs(OUT, exist_ok=True)
    names = sorted(ARCHIVE)
    index = struct.pack('>hi', len(names), BLOCK)
    for k, n in enumerate(names):
        index += s(n[1:]) + i32(k * BLOCK)
        with open(os.path.join(OUT, 'data.%d' % k), 'wb') as f:
            f.write(ARCHIVE[n])
    with open(os.path.join(OUT, 'data'), 'wb') as f:
        f.write(index)
    for p, b in LOOSE.items():
        full = os.path.join(OUT, p[1:])
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(b)
    print('%d archived entries, %d loose files' % (len(names), len(LOOSE)))


if __name__ == '__main__':
    make_fonts()
    make_texts()
    make_images()
    make_models()
    make_cars()
    make_track()
    make_campaign()
    make_sounds()
    write_all()
