/*
 * Holds fixed integer tables: a long run of index constants, followed by arrays of attribute ids.
 * Nothing in the class ties an index constant to an array, so the caller pairs them, and a
 * position counted in one array means nothing in another. All values are literals; nothing here is
 * computed. The arrays are final only as references, so each is one shared object, and a write to
 * an element is seen by every reader.
 */
package resources;

public final class Styleables {
    /**
     * Static final int constants are inlined into calling code at compile time, so an edited value
     * reaches a caller only when that caller is recompiled.
     */
    public static final int indexA = 2;
    public static final int indexA0 = 0;
    public static final int indexA1 = 1;
    public static final int indexB = 3;
    public static final int indexB0 = 1;
    public static final int indexB1 = 2;
    public static final int indexB2 = 0;
    public static final int indexB3 = 0;
    public static final int indexC = 4;
    public static final int indexC0 = 86;
    /**
     * The 1-suffixed constants climb by exactly one from indexC1 at 3 to indexV1 at 22, one step
     * per letter.
     */
    public static final int indexC1 = 3;
    public static final int indexC2 = 1;
    public static final int indexC3 = 4;
    public static final int indexD = 5;
    /**
     * The 0-suffixed run jumps from indexC0 at 86 to 116 here and climbs to indexN0 at 126. An
     * index must be below the length of the array it reads, and of the arrays below only
     * attrsLowerZ0 is long enough for 126: its 127 entries cover positions 0 to 126.
     */
    public static final int indexD0 = 116;
    public static final int indexD1 = 4;
    public static final int indexD2 = 2;
    public static final int indexE0 = 117;
    public static final int indexE1 = 5;
    public static final int indexE2 = 3;
    public static final int indexE3 = 0;
    public static final int indexF0 = 118;
    public static final int indexF1 = 6;
    public static final int indexF2 = 4;
    public static final int indexF3 = 1;
    public static final int indexG = 0;
    public static final int indexG0 = 119;
    public static final int indexG1 = 7;
    public static final int indexG3 = 2;
    public static final int indexH = 1;
    public static final int indexH0 = 120;
    public static final int indexH1 = 8;
    /**
     * Values repeat across names: indexA, indexI, indexT, indexY, indexU0, indexB1, indexLowerD,
     * indexLowerD0 and indexLowerD2 all equal 2, so equal values do not mean the names are
     * related.
     */
    public static final int indexI = 2;
    public static final int indexI0 = 121;
    public static final int indexI1 = 9;
    public static final int indexI3 = 0;
    public static final int indexJ = 3;
    public static final int indexJ0 = 122;
    public static final int indexJ1 = 10;
    public static final int indexJ3 = 1;
    public static final int indexK = 4;
    public static final int indexK0 = 123;
    public static final int indexK1 = 11;
    public static final int indexK2 = 0;
    public static final int indexK3 = 2;
    public static final int indexL = 5;
    public static final int indexL0 = 124;
    public static final int indexL1 = 12;
    public static final int indexL2 = 1;
    public static final int indexM = 6;
    public static final int indexM0 = 125;
    public static final int indexM1 = 13;
    public static final int indexM2 = 2;
    public static final int indexN = 7;
    public static final int indexN0 = 126;
    public static final int indexN1 = 14;
    public static final int indexN2 = 3;
    public static final int indexO1 = 15;
    public static final int indexO2 = 4;
    public static final int indexP0 = 0;
    public static final int indexP1 = 16;
    public static final int indexP2 = 5;
    public static final int indexQ1 = 17;
    /**
     * After indexP2 at 5, the 2-suffixed run skips to 10 here and then continues by one up to
     * indexV2 at 15.
     */
    public static final int indexQ2 = 10;
    public static final int indexR1 = 18;
    public static final int indexR2 = 11;
    public static final int indexS = 1;
    public static final int indexS0 = 0;
    public static final int indexS1 = 19;
    public static final int indexS2 = 12;
    public static final int indexT = 2;
    public static final int indexT0 = 1;
    public static final int indexT1 = 20;
    public static final int indexT2 = 13;
    public static final int indexU = 3;
    public static final int indexU0 = 2;
    public static final int indexU1 = 21;
    public static final int indexU2 = 14;
    public static final int indexV0 = 3;
    public static final int indexV1 = 22;
    public static final int indexV2 = 15;
    public static final int indexW = 0;
    public static final int indexX = 1;
    public static final int indexX1 = 1;
    public static final int indexX2 = 0;
    public static final int indexY = 2;
    public static final int indexY1 = 5;
    public static final int indexY2 = 2;
    public static final int indexZ = 3;
    public static final int indexZ1 = 7;
    public static final int indexZ2 = 3;
    /**
     * The lowercase 3-suffixed constants run from 4 here up to indexLowerZ3 at 29. That top value
     * fits attrsW2, whose 30 entries cover 0 to 29, but is out of range for attrsLowerA, whose 29
     * entries stop at 28.
     */
    public static final int indexLowerA2 = 8;
    public static final int indexLowerA3 = 4;
    public static final int indexLowerB = 0;
    public static final int indexLowerB0 = 0;
    public static final int indexLowerB3 = 5;
    public static final int indexLowerC = 1;
    public static final int indexLowerC0 = 1;
    public static final int indexLowerC2 = 0;
    public static final int indexLowerC3 = 6;
    public static final int indexLowerD = 2;
    public static final int indexLowerD0 = 2;
    public static final int indexLowerD2 = 2;
    public static final int indexLowerD3 = 7;
    public static final int indexLowerE = 3;
    public static final int indexLowerE0 = 3;
    public static final int indexLowerE1 = 0;
    public static final int indexLowerE3 = 8;
    public static final int indexLowerF = 7;
    public static final int indexLowerF0 = 4;
    public static final int indexLowerF1 = 1;
    public static final int indexLowerF3 = 9;
    public static final int indexLowerG = 9;
    public static final int indexLowerG0 = 5;
    public static final int indexLowerG1 = 2;
    public static final int indexLowerG2 = 0;
    public static final int indexLowerG3 = 10;
    public static final int indexLowerH = 10;
    public static final int indexLowerH0 = 6;
    public static final int indexLowerH1 = 3;
    public static final int indexLowerH2 = 1;
    public static final int indexLowerH3 = 11;
    public static final int indexLowerI = 12;
    public static final int indexLowerI1 = 4;
    public static final int indexLowerI3 = 12;
    public static final int indexLowerJ = 13;
    /**
     * The lowercase 0-suffixed run restarts at 1 here after reaching 6 at indexLowerH0.
     */
    public static final int indexLowerJ0 = 1;
    public static final int indexLowerJ1 = 5;
    public static final int indexLowerJ2 = 0;
    public static final int indexLowerJ3 = 13;
    public static final int indexLowerK = 14;
    public static final int indexLowerK0 = 2;
    public static final int indexLowerK1 = 6;
    public static final int indexLowerK2 = 1;
    public static final int indexLowerK3 = 14;
    public static final int indexLowerL = 15;
    public static final int indexLowerL0 = 3;
    public static final int indexLowerL1 = 7;
    public static final int indexLowerL2 = 2;
    public static final int indexLowerL3 = 15;
    public static final int indexLowerM = 17;
    public static final int indexLowerM0 = 4;
    public static final int indexLowerM1 = 8;
    public static final int indexLowerM2 = 3;
    public static final int indexLowerM3 = 16;
    public static final int indexLowerN = 20;
    public static final int indexLowerN0 = 5;
    public static final int indexLowerN2 = 4;
    public static final int indexLowerN3 = 17;
    public static final int indexLowerO = 22;
    public static final int indexLowerO0 = 6;
    public static final int indexLowerO2 = 5;
    public static final int indexLowerO3 = 18;
    public static final int indexLowerP = 25;
    public static final int indexLowerP0 = 7;
    public static final int indexLowerP1 = 0;
    public static final int indexLowerP2 = 6;
    public static final int indexLowerP3 = 19;
    public static final int indexLowerQ = 26;
    public static final int indexLowerQ0 = 8;
    public static final int indexLowerQ1 = 1;
    public static final int indexLowerQ2 = 7;
    public static final int indexLowerQ3 = 20;
    public static final int indexLowerR = 27;
    public static final int indexLowerR0 = 9;
    public static final int indexLowerR2 = 8;
    public static final int indexLowerR3 = 21;
    public static final int indexLowerS = 28;
    public static final int indexLowerS0 = 10;
    public static final int indexLowerS1 = 0;
    public static final int indexLowerS2 = 9;
    public static final int indexLowerS3 = 22;
    public static final int indexLowerT0 = 11;
    public static final int indexLowerT1 = 1;
    public static final int indexLowerT2 = 10;
    public static final int indexLowerT3 = 23;
    /**
     * The run of lowercase single-letter constants falls back to 0 here after reaching 28 at
     * indexLowerS.
     */
    public static final int indexLowerU = 0;
    public static final int indexLowerU0 = 12;
    public static final int indexLowerU1 = 2;
    public static final int indexLowerU2 = 11;
    public static final int indexLowerU3 = 24;
    public static final int indexLowerV0 = 13;
    public static final int indexLowerV1 = 3;
    public static final int indexLowerV2 = 12;
    public static final int indexLowerV3 = 25;
    public static final int indexLowerW = 0;
    public static final int indexLowerW0 = 14;
    public static final int indexLowerW1 = 4;
    public static final int indexLowerW2 = 13;
    public static final int indexLowerW3 = 26;
    /**
     * This run jumps from 14 at indexLowerW0 to 17 here, so the values 15 and 16 are not used.
     */
    public static final int indexLowerX0 = 17;
    public static final int indexLowerX1 = 5;
    public static final int indexLowerX2 = 14;
    public static final int indexLowerX3 = 27;
    public static final int indexLowerY0 = 18;
    public static final int indexLowerY2 = 15;
    public static final int indexLowerY3 = 28;
    public static final int indexLowerZ = 0;
    public static final int indexLowerZ1 = 0;
    public static final int indexLowerZ2 = 16;
    public static final int indexLowerZ3 = 29;

    // Attribute id arrays for styled attribute lookups
    public static final int[] attrsLowerA = {2130968641, 2130968648, 2130968649, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794,
            2130968795, 2130968832, 2130968852, 2130968853, 2130968878, 2130968964, 2130968970, 2130968978,
            2130968979, 2130968982, 2130968994, 2130969007, 2130969116, 2130969172, 2130969219, 2130969226,
            2130969227, 2130969344, 2130969347, 2130969436, 2130969446};

    /**
     * Every array here lists its ids in ascending order. Inserting an id moves each later entry up
     * one slot, so any index constant used with that array beyond the insertion point would then
     * read the neighbouring id instead.
     */
    public static final int[] attrsLowerT = {16842931};

    public static final int[] attrsLowerV = {16843071};

    /**
     * Zero-length array: a loop over it runs no times, and reading any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrsLowerX = new int[0];

    /**
     * Shares ids with attrsLowerA but at other positions. For example, 2130969347 sits at 4 here
     * and at 26 there, and 2130968964 sits at 3 here and at 13 there.
     */
    public static final int[] attrsLowerY = {2130968641, 2130968648, 2130968753, 2130968964, 2130969347, 2130969446};

    public static final int[] attrsE = {2130968897, 2130968995};

    public static final int[] attrsF = {16842994, 2130968698, 2130968699, 2130969105, 2130969106, 2130969169, 2130969300, 2130969307};

    /**
     * Holds the same six ids as attrsG2, but the two are separate objects: == is false,
     * Arrays.equals is true, and writing to one leaves the other unchanged.
     */
    public static final int[] attrsO = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrsP = {16842960, 16843161};

    /**
     * 16843161 is at position 0 here and in attrsH2, but at position 1 in attrsP.
     */
    public static final int[] attrsQ = {16843161, 16843849, 16843850, 16843851};

    public static final int[] attrsR = {16843033, 2130969321, 2130969434, 2130969435};

    public static final int[] attrsV = {16843074, 2130969430, 2130969431, 2130969432};

    public static final int[] attrsLowerA0 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Has 21 entries, covering positions 0 to 20. Its last four ids also end attrsJ2, shifted:
     * 2130968944 is at 15 here and at 12 there.
     */
    public static final int[] attrsLowerI0 = {16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968862, 2130968863,
            2130968864, 2130968865, 2130968867, 2130968868, 2130968869, 2130968870, 2130968922, 2130968944,
            2130968953, 2130969029, 2130969099, 2130969388, 2130969416};

    /**
     * The largest table: 127 entries, covering positions 0 to 126. Its ids from 2130968576 to
     * 2130968588 follow one another without gaps, so there a position equals the id minus
     * 2130968576, counted from position 2; after that run the gaps begin and that relation no
     * longer holds.
     */
    public static final int[] attrsLowerZ0 = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968615, 2130968616, 2130968617, 2130968618, 2130968633,
            2130968672, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968701, 2130968702,
            2130968714, 2130968721, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764,
            2130968765, 2130968772, 2130968773, 2130968780, 2130968803, 2130968847, 2130968848, 2130968849,
            2130968854, 2130968856, 2130968872, 2130968873, 2130968875, 2130968876, 2130968877, 2130968978,
            2130968993, 2130969101, 2130969102, 2130969103, 2130969104, 2130969107, 2130969108, 2130969109,
            2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969194, 2130969195,
            2130969196, 2130969218, 2130969220, 2130969245, 2130969247, 2130969248, 2130969249, 2130969285,
            2130969286, 2130969287, 2130969288, 2130969317, 2130969318, 2130969356, 2130969399, 2130969401,
            2130969402, 2130969403, 2130969405, 2130969406, 2130969407, 2130969408, 2130969411, 2130969412,
            2130969448, 2130969449, 2130969450, 2130969451, 2130969485, 2130969494, 2130969495, 2130969496,
            2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503};

    public static final int[] attrsO0 = {2130968619};

    public static final int[] attrsQ0 = {16843173, 16843551, 2130968620};

    public static final int[] attrsR0 = {16843015, 2130968696, 2130968703, 2130968704};

    public static final int[] attrsW0 = {2130968629, 2130968630, 2130968655, 2130968758, 2130968866, 2130968957, 2130969316, 2130969420};

    public static final int[] attrsX0 = {2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951};

    public static final int[] attrsY0 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968943, 2130968952, 2130968953, 2130968954,
            2130969474};

    /**
     * Shares 16842755 and 16842961 with attrsLowerA1, but 16842961 is at position 2 here and at
     * position 1 there, because of the extra 16842960.
     */
    public static final int[] attrsZ0 = {16842755, 16842960, 16842961};

    public static final int[] attrsLowerA1 = {16842755, 16842961};

    /**
     * Has twelve entries, covering positions 0 to 11.
     */
    public static final int[] attrsLowerB1 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};

    public static final int[] attrsLowerC1 = {16843173, 16844052};

    public static final int[] attrsLowerD1 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968853, 2130968855, 2130969149, 2130969296};

    public static final int[] attrsLowerN1 = {16842931, 16842996, 16842997, 16843137};

    public static final int[] attrsLowerO1 = {16843436, 16843437};

    public static final int[] attrsLowerR1 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Has 23 entries. Five of its ids also open attrsLowerR1 but sit later here: 16843230 is at 5
     * here and at 3 there. 16843232 appears only in attrsLowerR1, since this array goes from
     * 16843231 straight to 16843233.
     */
    public static final int[] attrsLowerY1 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968621, 2130968789,
            2130968988, 2130968989, 2130969176, 2130969295, 2130969453};

    public static final int[] attrsW1 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969224, 2130969342};

    public static final int[] attrsLowerB2 = {16843126, 16843465, 2130969183};

    public static final int[] attrsLowerE2 = {2130969329};

    public static final int[] attrsLowerF2 = {2130969186, 2130969192};

    public static final int[] attrsLowerI2 = {16842970, 16843039, 16843296, 16843364, 2130968746, 2130968781, 2130968840, 2130968959,
            2130968990, 2130969030, 2130969242, 2130969243, 2130969283, 2130969284, 2130969343, 2130969351,
            2130969487};

    public static final int[] attrsA2 = {16842930, 16843126, 16843131, 16843362, 2130969219};

    public static final int[] attrsG2 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrsH2 = {16843161};

    public static final int[] attrsI2 = {16843044, 16843045, 16843074, 2130969299, 2130969319, 2130969354, 2130969355, 2130969357,
            2130969424, 2130969425, 2130969426, 2130969459, 2130969464, 2130969465};

    /**
     * Has 16 entries, covering positions 0 to 15; the ids ending in 944, 953, 9388 and 9416 fill
     * positions 12 to 15.
     */
    public static final int[] attrsJ2 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968944, 2130968953, 2130969388, 2130969416};

    /**
     * Has 30 entries, covering positions 0 to 29.
     */
    public static final int[] attrsW2 = {16842927, 16843072, 2130968697, 2130968754, 2130968755, 2130968790, 2130968791, 2130968792,
            2130968793, 2130968794, 2130968795, 2130969116, 2130969117, 2130969142, 2130969150, 2130969170,
            2130969171, 2130969219, 2130969344, 2130969345, 2130969346, 2130969436, 2130969438, 2130969439,
            2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445};

    public static final int[] attrsA3 = {16842752, 16842970, 2130969188, 2130969191, 2130969418};

    public static final int[] attrsD3 = {16842964, 2130968650, 2130968651};

    public static final int[] attrsH3 = {16842960, 16842994, 16842995};
}
