"""Fighter data: the ANIM.pak, SCRIPT.pak and PROFILE.pak entries (DATA.md sections 11-17).

build() returns {'ANIM.pak': [...], 'SCRIPT.pak': [...], 'PROFILE.pak': [...]}, the raw entry bodies for
pakfmt.write_pak. Aliased entries are the same bytes object, so write_pak stores the body once.

The content is the plain but complete recipe of DATA.md section 15.2 (one script and one pack layout
shared by every character), plus the tutorial prompt and down-in-the-air of section 15.3, a double
jump, dashes that last long enough for the training dummy's dash punch (states 25-28), and the clash
(state 29): two punches thrown at once from 56-70 px, whose boxes do not reach, start a three-round
duel prompt; the winner knocks the loser down. Character 3's profile has stamina, so it shows the
guard break (the others take chip damage from the first blocked hit).
"""
import struct

from animfmt import image_module, body_box, attack_box, part, frame, jump, encode_pack

# ---------------------------------------------------------------------------------------------
# Script assembler (Fighter.runScript / evaluateConditions): one opcode byte, s16 LE operands.


def op(code, *args):
    return bytes([code]) + b''.join(struct.pack('<h', a) for a in args)


END = op(1)
GRAB, PROMPT_ON, PROMPT_OFF, DRAIN, CHARGE, KEYPATTERN, COMBOEND = (op(c) for c in (16, 32, 33, 34, 35, 38, 46))
# Clash: opponent to its role 12, opponent knocked down (role 5), duel reset, countdown, human / CPU answer.
TO_ROLE_12, KNOCK_DOWN, DUEL_RESET, DUEL_COUNTDOWN, DUEL_ANSWER, DUEL_CPU = (op(c) for c in (12, 17, 40, 41, 56, 57))


def SETID(k, s):
    assert 0 <= k <= 20
    return op(2, k, s)


def GOTO(s):
    return op(3, s)


def VEL(vx, vy):
    """Velocity, positive x = forward; the engine halves x on every grounded tick."""
    return op(4, vx, vy)


def ANIM(n):
    return op(6, n)


def AIMODE(m):
    return op(7, m)


def FLAGS(f):
    return op(9, f)


def METER(t):
    return op(10, t)


def SHOOT(vx, vy, anim, hit_anim):
    """Own-pack projectile at the fighter's feet; hit_anim must end."""
    return op(22, vx, vy, anim, hit_anim)


def KEYCHECK(k):
    return op(37, k)


def THROWHIT(side):
    return op(43, side)


def SET_CHARGE(n):
    return op(52, n)


def SET_LOCK(n):
    """lockTimer = n; the thrower leaving its throw role (10) sets it back to 0 (condition 59)."""
    return op(50, n)


def SET_KEYRESULT(n):
    return op(53, n)


def IF(conds, *body):
    """IF: all conditions (0..73) must hold; otherwise the block is skipped. There is no else."""
    words = [0, 0, 0]
    for c in conds:
        assert 0 <= c <= 73
        words[c >> 5] |= 1 << (c & 31)
    block = b''.join(body)
    return op(0) + struct.pack('<IIIH', words[0], words[1], words[2], len(block)) + block


def go(s):
    """GOTO in a tick section, always followed by END (DATA.md 12.8)."""
    return GOTO(s) + END


# Conditions used (DATA.md 12.4).
ENDED, METER_OUT, CPU, HUMAN, ALWAYS, WON, LOST_KO, KEY_OK, KEY_MISS = 0, 1, 6, 7, 13, 15, 16, 18, 19
GROUNDED, GUARD_ON, NO_GUARD, DASH_FWD, DASH_BACK, H_HELD, UP, UP_AGAIN = 21, 22, 24, 25, 26, 27, 29, 30
A_KEY, B_KEY, BACK, NOT_BACK, FWD, NOT_FWD, DOWN_HELD, D_HELD, NOT_D = 31, 33, 35, 36, 37, 38, 39, 41, 42
E_KEY, F_HELD, G_PRESS, CHARGE_LOW, CHARGE_25, CHARGE_UNDER_50, CHARGE_50 = 43, 45, 50, 51, 52, 54, 55
CHARGE_UNDER_100, CHARGE_FULL, RELEASED, THROW_RANGE = 57, 58, 59, 60
DUEL_READY, CLASH, DUEL_WON, DUEL_LOST = 63, 64, 68, 69

# States; 99 names a role that no state has (DATA.md 12.6).
(IDLE, WALK_F, WALK_B, JUMP, CROUCH, GUARD, CGUARD, ATK_L, ATK_M, HIT, DOWN, CHARGING, SPECIAL, HEAVY, SK0,
 SK1, SK2, SK3, SUPER, THROW, GRABBED, WIN, JUMP_F, JUMP_B, AIR_ATK, PROMPT, JUMP2, DASH_F, DASH_B, DUEL) = range(30)
NONE = 99

# Flag sums: 1 hittable, 8 throwable, 16 attacking, 32 dodge, 64 turn, 512 escape, 2048 airborne, 4096 clash.
F_STAND, F_GUARD, F_CROUCH, F_TURN, F_STRIKE, F_ATTACK = 617, 577, 73, 65, 49, 17
F_CLASH = 4096
F_AIR, F_AIR_ATTACK = 2049, 2065

# Animation indices of the fighter packs (see fighter_pack).
(A_NONE, A_STAND, A_WALK, A_JUMP, A_CROUCH, A_GUARD, A_PUNCH, A_KICK, A_HIT, A_DOWN, A_CHARGE, A_SPECIAL,
 A_HEAVY, A_SUPER, A_THROW, A_GRABBED, A_WIN, A_SHOT, A_SHOT_HIT, A_AIR) = range(20)

# Shared action block of the standing states: the first match wins.
ACT = (IF([G_PRESS], go(CHARGING)) + IF([ALWAYS], METER(1)) + IF([FWD, F_HELD, THROW_RANGE], go(THROW))
       + IF([F_HELD], go(ATK_L)) + IF([E_KEY], go(ATK_M)) + IF([B_KEY], go(JUMP_F)) + IF([A_KEY], go(JUMP_B))
       + IF([UP, FWD], go(JUMP_F)) + IF([UP, BACK], go(JUMP_B)) + IF([UP], go(JUMP))
       + IF([D_HELD], go(CGUARD)) + IF([DOWN_HELD], go(CROUCH)) + IF([GUARD_ON], go(GUARD)))

ROLES = {1: IDLE, 2: HIT, 3: HIT, 4: HIT, 5: DOWN, 6: HIT, 7: GUARD, 8: GUARD, 9: CGUARD, 10: THROW, 11: NONE,
         12: DUEL, 13: NONE, 14: NONE, 15: NONE, 16: GRABBED, 17: NONE, 18: NONE, 19: ATK_L, 20: ATK_M}

# Jump ticks: land, or attack with 5 or (training dummy action 7, DATA.md 15.3) with 8.
LANDING = IF([GROUNDED], go(IDLE)) + IF([F_HELD], go(AIR_ATK)) + IF([DOWN_HELD], go(AIR_ATK))
BACK_TO_IDLE_WHEN_ENDED = IF([ENDED], go(IDLE))


def key_step(k, next_state, entry=ANIM(A_CHARGE)):
    """One step of the super's 4-key prompt: a right key moves on, a wrong key or the meter ends it."""
    tick = (KEYCHECK(k) + IF([KEY_OK], SET_KEYRESULT(0), go(next_state)) + IF([KEY_MISS], go(IDLE))
            + IF([METER_OUT], go(IDLE)))
    return entry, tick, KEYCHECK(-1)


def dash(vx):
    """A 10-tick dash; the training dummy's dash punch presses 5 eight frames after it starts."""
    tick = IF([F_HELD], go(ATK_L)) + IF([METER_OUT], go(IDLE)) + VEL(vx, 0)
    return ANIM(A_WALK) + FLAGS(F_STAND) + METER(10), tick, b''


def script():
    """The 30-state script body: u16 N, N x (offset, entry, tick, exit lengths), then the bytes."""
    idle_entry = b''.join(SETID(k, s) for k, s in sorted(ROLES.items()))
    idle_entry += ANIM(A_STAND) + FLAGS(F_STAND) + AIMODE(0) + COMBOEND
    states = [
        # IDLE: roles, then win pose, tutorial prompt, actions, dashes and walking.
        (idle_entry,
         IF([WON], go(WIN)) + IF([H_HELD, HUMAN], go(PROMPT)) + ACT + IF([DASH_FWD], go(DASH_F))
         + IF([DASH_BACK], go(DASH_B)) + IF([FWD], go(WALK_F)) + IF([BACK], go(WALK_B)), b''),
        (ANIM(A_WALK) + FLAGS(F_STAND), IF([NOT_FWD], go(IDLE)) + ACT + VEL(2, 0), b''),      # WALK_F
        (ANIM(A_WALK) + FLAGS(F_STAND), IF([NOT_BACK], go(IDLE)) + ACT + VEL(-2, 0), b''),    # WALK_B
        (ANIM(A_JUMP) + FLAGS(F_AIR) + VEL(0, 20), IF([UP_AGAIN], go(JUMP2)) + LANDING, b''),  # JUMP
        (ANIM(A_CROUCH) + FLAGS(F_CROUCH),                                                   # CROUCH
         IF([F_HELD], go(ATK_M)) + IF([DOWN_HELD], END) + GOTO(IDLE), b''),
        (ANIM(A_GUARD) + FLAGS(F_GUARD), IF([NO_GUARD], go(IDLE)), b''),                     # GUARD
        (ANIM(A_CROUCH) + FLAGS(F_TURN), IF([NOT_D], go(IDLE)), b''),                        # CGUARD
        (ANIM(A_PUNCH) + FLAGS(F_STRIKE | F_CLASH),                                          # ATK_L
         IF([CLASH], DUEL_RESET, TO_ROLE_12, go(DUEL)) + BACK_TO_IDLE_WHEN_ENDED, b''),
        (ANIM(A_KICK) + FLAGS(F_STRIKE), BACK_TO_IDLE_WHEN_ENDED, b''),                      # ATK_M
        (ANIM(A_HIT) + FLAGS(1), BACK_TO_IDLE_WHEN_ENDED, b''),                              # HIT
        (ANIM(A_DOWN) + FLAGS(0) + SET_CHARGE(-1),                                           # DOWN
         IF([LOST_KO], END) + BACK_TO_IDLE_WHEN_ENDED, b''),
        (ANIM(A_CHARGE) + FLAGS(1),                                                          # CHARGING
         CHARGE + IF([CHARGE_25, CHARGE_UNDER_50], go(SPECIAL))
         + IF([CHARGE_50, CHARGE_UNDER_100], go(HEAVY)) + IF([CHARGE_FULL], go(SK0))
         + IF([CHARGE_LOW], SET_CHARGE(-1), go(IDLE)), b''),
        (ANIM(A_SPECIAL) + SET_CHARGE(-1) + FLAGS(F_ATTACK) + SHOOT(4, 0, A_SHOT, A_SHOT_HIT),  # SPECIAL
         BACK_TO_IDLE_WHEN_ENDED, b''),
        (ANIM(A_HEAVY) + SET_CHARGE(-1) + FLAGS(F_ATTACK), BACK_TO_IDLE_WHEN_ENDED, b''),   # HEAVY
        # SK0..SK3: the super's key prompt; SK0 draws the pattern and starts a 60-tick meter.
        key_step(0, SK1, SET_CHARGE(-1) + ANIM(A_CHARGE) + FLAGS(0) + KEYPATTERN + METER(60)
                 + SET_KEYRESULT(0)),
        key_step(1, SK2),
        key_step(2, SK3),
        key_step(3, SUPER),
        (ANIM(A_SUPER) + FLAGS(F_ATTACK), BACK_TO_IDLE_WHEN_ENDED, b''),                    # SUPER
        (ANIM(A_THROW) + FLAGS(0) + GRAB + DRAIN * 5, BACK_TO_IDLE_WHEN_ENDED, b''),          # THROW
        # GRABBED: the second throw hit only if the first did not knock out (a KO lets the thrower go, which
        # clears lockTimer), so a throw KO scores once.
        (ANIM(A_GRABBED) + FLAGS(0) + SET_LOCK(1) + THROWHIT(1) + IF([RELEASED], END) + THROWHIT(0),
         IF([ENDED], go(DOWN)), b''),
        (ANIM(A_WIN) + FLAGS(0), b'', b''),                                                  # WIN
        (ANIM(A_JUMP) + FLAGS(F_AIR) + VEL(3, 20), IF([UP_AGAIN], go(JUMP2)) + LANDING, b''),   # JUMP_F
        (ANIM(A_JUMP) + FLAGS(F_AIR) + VEL(-3, 20), IF([UP_AGAIN], go(JUMP2)) + LANDING, b''),  # JUMP_B
        (ANIM(A_AIR) + FLAGS(F_AIR_ATTACK), IF([GROUNDED], go(IDLE)), b''),                 # AIR_ATK
        (ANIM(A_STAND) + FLAGS(F_TURN) + METER(20) + PROMPT_ON,                              # PROMPT
         IF([METER_OUT], go(IDLE)), PROMPT_OFF),
        (ANIM(A_JUMP) + FLAGS(F_AIR) + VEL(0, 16), LANDING, b''),                           # JUMP2
        dash(4),                                                                             # DASH_F
        dash(-4),                                                                            # DASH_B
        # DUEL: whoever runs first starts each round's prompt; after three rounds the winner knocks
        # the loser down, and the loser (or both, on a tie) goes back to idle.
        (ANIM(A_STAND) + FLAGS(0),
         IF([DUEL_READY], DUEL_COUNTDOWN) + IF([HUMAN], DUEL_ANSWER) + IF([CPU], DUEL_CPU)
         + IF([DUEL_WON], KNOCK_DOWN, go(IDLE)) + IF([DUEL_LOST], go(IDLE)), b''),
    ]
    assert len(states) == DUEL + 1
    table, body = bytearray(struct.pack('<H', len(states))), bytearray()
    for entry, tick, exit_ in states:
        table += struct.pack('<hhhh', len(body), len(entry), len(tick), len(exit_))
        body += entry + tick + exit_
    return bytes(table + body)


# ---------------------------------------------------------------------------------------------
# Animation packs (AnimPack.java / Frame.java). Boxes are placed from the feet (x, y = 99).

# SPRITE row of each ANIM entry's image modules (DATA.md 13.4).
ROWS = [33, 31, 30, 32, 29, 34, 28]


def fighter_pack(row):
    """A fighter pack: 12 modules, 12 sprites, 20 animations (DATA.md 15.2)."""
    modules = [
        image_module(row, 0, 0, 16, 40),   # m0 standing picture
        image_module(row, 0, 16, 16, 24),  # m1 crouching picture
        image_module(row, 0, 0, 8, 8),     # m2 projectile picture
        body_box(16, 40),                  # m3 standing body
        body_box(16, 24),                  # m4 crouching body
        attack_box(1, 40, 8),              # m5 punch, level 1
        attack_box(2, 36, 8),              # m6 low kick, level 2
        attack_box(4, 40, 16),             # m7 heavy, level 4
        attack_box(4, 48, 32),             # m8 super, level 4
        attack_box(2, 8, 8),               # m9 projectile, level 2
        body_box(8, 8),                    # m10 projectile body (meets other projectiles)
        attack_box(2, 32, 16),             # m11 air attack, level 2
    ]
    stand = [part(0, -8, -40), part(3, -8, -40)]
    crouch = [part(1, -8, -24), part(4, -8, -24)]
    sprites = [
        [part(0, -8, -40)],                          # s0 placeholder, never shown (DATA.md 13.3)
        stand,                                       # s1 stand
        [part(0, -8, -41), part(3, -8, -40)],        # s2 walk
        crouch,                                      # s3 crouch
        stand + [part(5, 8, -32)],                   # s4 punch, high
        crouch + [part(6, 8, -8)],                   # s5 low kick
        stand + [part(7, 8, -36)],                   # s6 heavy
        stand + [part(8, 4, -40)],                   # s7 super
        [part(0, -8, -40)],                          # s8 no body box (down, throw, grabbed, win)
        stand + [part(11, 4, -20)],                  # s9 air attack
        [part(2, 0, -36), part(9, 0, -36), part(10, 0, -36)],  # s10 projectile
        [],                                          # s11 projectile hit
    ]
    anims = [
        [frame(0, 0)],                               # 0 placeholder
        [frame(1, 0)],                               # 1 stand
        [frame(1, 4), frame(2, 4), jump(0)],         # 2 walk
        [frame(1, 0)],                               # 3 jump
        [frame(3, 0)],                               # 4 crouch
        [frame(1, 0)],                               # 5 guard
        [frame(1, 2), frame(4, 4), frame(1, 4)],     # 6 punch
        [frame(3, 2), frame(5, 4), frame(3, 4)],     # 7 low kick
        [frame(1, 10)],                              # 8 hit
        [frame(8, 16), frame(8, 16)],                # 9 down
        [frame(1, 0)],                               # 10 charge / key prompt
        [frame(1, 4), frame(1, 8)],                  # 11 special (shoots)
        [frame(1, 4), frame(6, 6), frame(1, 6)],     # 12 heavy
        [frame(1, 2), frame(7, 8), frame(1, 6)],     # 13 super
        [frame(8, 12)],                              # 14 throw
        [frame(8, 12)],                              # 15 grabbed
        [frame(8, 0)],                               # 16 win
        [frame(10, 0)],                              # 17 projectile flying
        [frame(11, 4)],                              # 18 projectile hit, ends
        [frame(9, 0)],                               # 19 air attack
    ]
    return encode_pack(modules, sprites, anims)


def target_pack(row, stun):
    """A bonus target: animations 0 and 2 fly with a body box; 3 and 4 are hits that end.

    Animation 1 is the hit of entry 5 (ends); entry 6 uses it as a stunned target that can be hit
    again (hitOrStun), so there it keeps the body box.
    """
    modules = [body_box(16, 16), image_module(row, 0, 0, 16, 16)]
    sprites = [[part(1, -8, -16), part(0, -8, -16)], [part(1, -8, -16)]]
    hit = [frame(1, 6)]
    anims = [[frame(0, 0)], [frame(0, 0)] if stun else hit, [frame(0, 0)], hit, hit]
    return encode_pack(modules, sprites, anims)


# PROFILE body (DATA.md 14): throw damage 5 / release 10, damage 8 10 14 18, knockback, CPU weights.
PROFILE = bytes([0, 0, 5, 10, 8, 10, 14, 18]) + struct.pack('8b', -4, -6, -4, -8, -6, -10, -6, -12) \
    + bytes([10, 5, 10, 20, 60, 5, 10, 10, 60, 10, 30, 20, 0])
# Character 3: the same with stamina (byte 0), so its guard can break.
PROFILE_STAMINA = bytes([1]) + PROFILE[1:]


def build():
    """Raw entries: ANIM 7 packs (5 fighters, 2 targets); SCRIPT 5 aliases of one body; PROFILE 7 entries, two bodies."""
    assert len(PROFILE) == len(PROFILE_STAMINA) == 29
    anim = [fighter_pack(r) for r in ROWS[:5]] + [target_pack(ROWS[5], False), target_pack(ROWS[6], True)]
    profiles = [PROFILE] * 3 + [PROFILE_STAMINA] + [PROFILE] * 3
    return {'ANIM.pak': anim, 'SCRIPT.pak': [script()] * 5, 'PROFILE.pak': profiles}
