package unnamed;

/**
 * A play of the offence (resource 94) or defence/kick (95) book, built by RaceEngine.loadTrackData.
 */
final class Flags {
    /** Internal name ('O...' onside kick, "PUNT R..." punt return) */
    MutableString name;
    /** Offence: target yards of the play; defence: its menu row 0..3 */
    int level;
    /** Diagram kind: 0 offence, 1 defence, 2 kick/special */
    int keyType;
    /** Play class bits: 1 run, 2 short pass, 4 long pass, 8 try kick; defence also 32/64 blitz; -1 none */
    int flagBits;
    /** 1 kick formation (no receivers), 2 punt, 4 place kick */
    int flags;
    /** Text id of the play's display name */
    int iconID;
    /** The 11 players' places, slot 0 = QB (offence) */
    Slot[] itemDefs = new Slot[11];
    /** Entry number in its resource */
    int id;

    Flags(byte[] nameBytes, int hiNibble, int loNibble, Slot[] slots, byte tailA, int tailB, int tailC, int id) {
        int len = 0;
        while (len < nameBytes.length && nameBytes[len] != 0) {
            len++;
        }
        name = new MutableString(new String(nameBytes, 0, len));
        level = hiNibble;
        keyType = loNibble;
        System.arraycopy(slots, 0, itemDefs, 0, 11);
        flagBits = tailA;
        flags = tailB;
        iconID = tailC;
        this.id = id;
    }
}
