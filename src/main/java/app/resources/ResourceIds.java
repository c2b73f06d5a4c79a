/*
 * Holds fixed int arrays of attribute ids, plus int constants that name positions inside those
 * arrays; nothing here computes, and all of it is static data set once when the class initializes.
 * Every array lists its ids in strictly ascending order, with eight-digit ids before ten-digit
 * ones, so no id repeats within one array. One id may sit at different positions in different
 * arrays, so an IndexN constant is only meaningful against its own array. When two arrays would
 * share a first id and a length, the name adds the second id after Then, or the suffix Second when
 * the contents match as well. Some arrays have constants for only part of their positions, and
 * final fixes only each field's reference, so array elements can still be assigned.
 */
package app.resources;

/**
 * Attribute id arrays and the positions of single attributes within them.
 * Each array is named after its first attribute id and its length; the
 * IndexN constants that follow an array are positions in that array.
 */
public final class ResourceIds {

    /**
     * Twenty-nine ids with no position constants after it. It begins with the same two ids as
     * attrs2130968641Of6, so positions 0 and 1 agree between the two arrays; from position 2 they
     * differ, with 2130968649 here and 2130968753 there.
     */
    public static final int[] attrs2130968641Of29 = new int[]{2130968641, 2130968648, 2130968649, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794,
            2130968795, 2130968832, 2130968852, 2130968853, 2130968878, 2130968964, 2130968970, 2130968978,
            2130968979, 2130968982, 2130968994, 2130969007, 2130969116, 2130969172, 2130969219, 2130969226,
            2130969227, 2130969344, 2130969347, 2130969436, 2130969446};

    /**
     * One-element array whose only id also opens attrs16842931Of7 and attrs16842931Of4; the Of1
     * suffix is what tells the three apart by name.
     */
    public static final int[] attrs16842931Of1 = new int[]{16842931};

    /**
     * Holds only the id at position 0 of attrs16843071Of13, which is also position 0 here.
     */
    public static final int[] attrs16843071Of1 = new int[]{16843071};

    /**
     * Length 0: a loop over it runs no iterations, and reading any index, 0 included, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] noAttrs = new int[0];

    /**
     * Three of these six ids also occur in attrs2130968641Of29 at other positions: 2130968964 is
     * at 3 here but at 13 there, 2130969347 is at 4 versus 26, and 2130969446 is at 5 versus 28. A
     * position taken from one array therefore cannot be reused on the other.
     */
    public static final int[] attrs2130968641Of6 = new int[]{2130968641, 2130968648, 2130968753, 2130968964, 2130969347, 2130969446};

    public static final int[] attrs2130968897Of2 = new int[]{2130968897, 2130968995};

    /**
     * Eight ids in ascending order: one eight-digit id, then seven ten-digit ids.
     */
    public static final int[] attrs16842994Of8 = new int[]{16842994, 2130968698, 2130968699, 2130969105, 2130969106, 2130969169, 2130969300, 2130969307};

    /**
     * Same six ids in the same order as attrs16843036Of6Second, but each field creates its own
     * array with new. The two are distinct objects, so a write to an element of one leaves the
     * other unchanged.
     */
    public static final int[] attrs16843036Of6 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrs16842960Of2 = new int[]{16842960, 16843161};

    /**
     * Starts with 16843161, which is position 1 of attrs16842960Of2 and the only element of
     * attrs16843161Of1.
     */
    public static final int[] attrs16843161Of4 = new int[]{16843161, 16843849, 16843850, 16843851};

    /**
     * Each of the eight positions has a constant below. For example,
     * attrs16842964Of8[attrs16842964Of8Index3] is 2130968878, the same id found at position 1 of
     * attrs2130968650Of11.
     */
    public static final int[] attrs16842964Of8 = new int[]{16842964, 16843919, 16844096, 2130968878, 2130968899, 2130969096, 2130969097, 2130969336};
    /**
     * Every constant here equals its own suffix, so IndexN is simply N. Inserting an id into the
     * array would shift every later position, and each later constant would have to change with
     * it.
     */
    public static final int attrs16842964Of8Index0 = 0;
    public static final int attrs16842964Of8Index1 = 1;
    public static final int attrs16842964Of8Index2 = 2;
    public static final int attrs16842964Of8Index3 = 3;
    public static final int attrs16842964Of8Index4 = 4;
    public static final int attrs16842964Of8Index5 = 5;
    public static final int attrs16842964Of8Index6 = 6;
    public static final int attrs16842964Of8Index7 = 7;

    public static final int[] attrs2130969330Of4 = new int[]{2130969330, 2130969331, 2130969333, 2130969334};

    /**
     * Both positions of this two-element array are named: Index0 reads 2130969093 and Index1 reads
     * 2130969094.
     */
    public static final int[] attrs2130969093Of2 = new int[]{2130969093, 2130969094};
    public static final int attrs2130969093Of2Index0 = 0;
    public static final int attrs2130969093Of2Index1 = 1;

    public static final int[] attrs16843033Of4 = new int[]{16843033, 2130969321, 2130969434, 2130969435};

    public static final int[] attrs16843074Of4 = new int[]{16843074, 2130969430, 2130969431, 2130969432};

    /**
     * Named with Then because attrs16842804Then16842965Of7 also has 16842804 first and seven
     * elements; the second ids, 16843117 and 16842965, are what differ.
     */
    public static final int[] attrs16842804Then16843117Of7 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Shares only its first id with attrs16842804Of41. At position 1 this array holds 2130968634
     * while that one holds 16842904, so the attrs16842804Of41IndexN constants do not apply here.
     * It also contains 2130968944, 2130968953, 2130969388 and 2130969416, the four ids that end
     * attrs16842901Of16.
     */
    public static final int[] attrs16842804Of21 = new int[]{16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968862, 2130968863,
            2130968864, 2130968865, 2130968867, 2130968868, 2130968869, 2130968870, 2130968922, 2130968944,
            2130968953, 2130969029, 2130969099, 2130969388, 2130969416};

    /**
     * The longest array here at 127 ids, and no position constants are declared for it; its first
     * two ids are eight-digit and the other 125 are ten-digit.
     */
    public static final int[] attrs16842839Of127 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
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

    /**
     * Seven constants cover positions 0 to 6, one per element, so every id in this array has a
     * named position.
     */
    public static final int[] attrs2130968642Of7 = new int[]{2130968642, 2130968652, 2130968654, 2130968980, 2130969143, 2130969175, 2130969484};
    public static final int attrs2130968642Of7Index0 = 0;
    public static final int attrs2130968642Of7Index1 = 1;
    public static final int attrs2130968642Of7Index2 = 2;
    public static final int attrs2130968642Of7Index3 = 3;
    public static final int attrs2130968642Of7Index4 = 4;
    public static final int attrs2130968642Of7Index5 = 5;
    public static final int attrs2130968642Of7Index6 = 6;

    /**
     * Shares its first two ids, 2130968650 and 2130968878, with attrs2130968650Of12, so positions
     * 0 and 1 match. Position 2 already differs, with 2130968909 here and 2130968999 there, and
     * only the length in the name separates the two.
     */
    public static final int[] attrs2130968650Of11 = new int[]{2130968650, 2130968878, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968971,
            2130969187, 2130969189, 2130969190};

    /**
     * 2130969022 sits at position 9 both here and in attrs16843191Of10, but that is a match of one
     * slot, not a shared layout: position 4 is 2130969004 here and 2130969000 there.
     */
    public static final int[] attrs2130968650Of12 = new int[]{2130968650, 2130968878, 2130968999, 2130969002, 2130969004, 2130969005, 2130969008, 2130969020,
            2130969021, 2130969022, 2130969028, 2130969150};

    /**
     * Thirteen ids but constants only for positions 0 to 11; the last id, 2130969293 at position
     * 12, has no IndexN constant.
     */
    public static final int[] attrs16843840Of13 = new int[]{16843840, 2130968650, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968668,
            2130968669, 2130968670, 2130968958, 2130969290, 2130969293};
    public static final int attrs16843840Of13Index0 = 0;
    public static final int attrs16843840Of13Index1 = 1;
    public static final int attrs16843840Of13Index2 = 2;
    public static final int attrs16843840Of13Index3 = 3;
    public static final int attrs16843840Of13Index4 = 4;
    public static final int attrs16843840Of13Index5 = 5;
    public static final int attrs16843840Of13Index6 = 6;
    public static final int attrs16843840Of13Index7 = 7;
    public static final int attrs16843840Of13Index8 = 8;
    public static final int attrs16843840Of13Index9 = 9;
    public static final int attrs16843840Of13Index10 = 10;
    public static final int attrs16843840Of13Index11 = 11;

    public static final int[] attrs2130968619Of1 = new int[]{2130968619};

    /**
     * Thirteen ids with a single named position below.
     */
    public static final int[] attrs16843071Of13 = new int[]{16843071, 16843072, 2130968705, 2130968706, 2130968707, 2130968709, 2130968710, 2130968711,
            2130968796, 2130968797, 2130968798, 2130968799, 2130968800};
    /**
     * Selects 2130968706: positions 0 and 1 hold the two eight-digit ids, position 2 holds
     * 2130968705, and position 3 holds the next one.
     */
    public static final int attrs16843071Of13Index3 = 3;

    /**
     * Forty-one ids: six eight-digit ids first, then thirty-five ten-digit ids, all ascending.
     */
    public static final int[] attrs16842804Of41 = new int[]{16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968717, 2130968718, 2130968719,
            2130968720, 2130968722, 2130968723, 2130968724, 2130968726, 2130968727, 2130968728, 2130968729,
            2130968730, 2130968731, 2130968732, 2130968737, 2130968738, 2130968739, 2130968741, 2130968746,
            2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968889, 2130968969,
            2130968983, 2130968987, 2130969270, 2130969290, 2130969293, 2130969297, 2130969413, 2130969417};
    /**
     * Constants follow for positions 0 to 40 except 37. So 2130969293 at position 37 has no name,
     * while its neighbours, 2130969290 at 36 and 2130969297 at 38, do.
     */
    public static final int attrs16842804Of41Index0 = 0;
    public static final int attrs16842804Of41Index1 = 1;
    public static final int attrs16842804Of41Index2 = 2;
    public static final int attrs16842804Of41Index3 = 3;
    public static final int attrs16842804Of41Index4 = 4;
    public static final int attrs16842804Of41Index5 = 5;
    public static final int attrs16842804Of41Index6 = 6;
    public static final int attrs16842804Of41Index7 = 7;
    public static final int attrs16842804Of41Index8 = 8;
    public static final int attrs16842804Of41Index9 = 9;
    public static final int attrs16842804Of41Index10 = 10;
    public static final int attrs16842804Of41Index11 = 11;
    public static final int attrs16842804Of41Index12 = 12;
    public static final int attrs16842804Of41Index13 = 13;
    public static final int attrs16842804Of41Index14 = 14;
    public static final int attrs16842804Of41Index15 = 15;
    public static final int attrs16842804Of41Index16 = 16;
    public static final int attrs16842804Of41Index17 = 17;
    public static final int attrs16842804Of41Index18 = 18;
    public static final int attrs16842804Of41Index19 = 19;
    public static final int attrs16842804Of41Index20 = 20;
    public static final int attrs16842804Of41Index21 = 21;
    public static final int attrs16842804Of41Index22 = 22;
    public static final int attrs16842804Of41Index23 = 23;
    public static final int attrs16842804Of41Index24 = 24;
    public static final int attrs16842804Of41Index25 = 25;
    public static final int attrs16842804Of41Index26 = 26;
    public static final int attrs16842804Of41Index27 = 27;
    public static final int attrs16842804Of41Index28 = 28;
    public static final int attrs16842804Of41Index29 = 29;
    public static final int attrs16842804Of41Index30 = 30;
    public static final int attrs16842804Of41Index31 = 31;
    public static final int attrs16842804Of41Index32 = 32;
    public static final int attrs16842804Of41Index33 = 33;
    public static final int attrs16842804Of41Index34 = 34;
    public static final int attrs16842804Of41Index35 = 35;
    public static final int attrs16842804Of41Index36 = 36;
    public static final int attrs16842804Of41Index38 = 38;
    public static final int attrs16842804Of41Index39 = 39;
    public static final int attrs16842804Of41Index40 = 40;

    /**
     * All seven positions are named below. Index4 reads 2130969289, which is also position 1 of
     * attrs2130968715Of3, and 2130969309 sits at position 6 here and at position 2 there.
     */
    public static final int[] attrs2130968716Of7 = new int[]{2130968716, 2130968733, 2130968734, 2130968735, 2130969289, 2130969308, 2130969309};
    public static final int attrs2130968716Of7Index0 = 0;
    public static final int attrs2130968716Of7Index1 = 1;
    public static final int attrs2130968716Of7Index2 = 2;
    public static final int attrs2130968716Of7Index3 = 3;
    public static final int attrs2130968716Of7Index4 = 4;
    public static final int attrs2130968716Of7Index5 = 5;
    public static final int attrs2130968716Of7Index6 = 6;

    /**
     * Seventeen ids with no position constants declared.
     */
    public static final int[] attrs2130968756Of17 = new int[]{2130968756, 2130968757, 2130968801, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904,
            2130968905, 2130968906, 2130969146, 2130969275, 2130969277, 2130969337, 2130969436, 2130969437,
            2130969447};

    public static final int[] attrs2130969037Of2 = new int[]{2130969037, 2130969038};

    /**
     * Starts with the same id as attrs16843173Of2 but continues differently, with 16843551 here
     * and 16844052 there, so only position 0 agrees.
     */
    public static final int[] attrs16843173Of3 = new int[]{16843173, 16843551, 2130968620};

    public static final int[] attrs16843015Of4 = new int[]{16843015, 2130968696, 2130968703, 2130968704};

    public static final int[] attrs2130969025Of2 = new int[]{2130969025, 2130969335};

    /**
     * Shares its first id with attrs16842931Of1 and attrs16842931Of4; only position 0 holds the
     * same id across the three.
     */
    public static final int[] attrs16842931Of7 = new int[]{16842931, 2130969034, 2130969035, 2130969036, 2130969081, 2130969090, 2130969091};

    public static final int[] attrs2130968629Of8 = new int[]{2130968629, 2130968630, 2130968655, 2130968758, 2130968866, 2130968957, 2130969316, 2130969420};

    /**
     * Begins with 2130968878, which is at position 3 of attrs16842964Of8, position 1 of
     * attrs2130968650Of11 and position 6 of attrs16843039Of8, so an id's position depends entirely
     * on the array.
     */
    public static final int[] attrs2130968878Of5 = new int[]{2130968878, 2130968907, 2130968969, 2130969297, 2130969305};

    /**
     * Position 0 here holds the same id as position 0 of attrs2130968660Of1, and both Index0
     * constants are 0, yet they still index two separate arrays.
     */
    public static final int[] attrs2130968660Of2 = new int[]{2130968660, 2130968661};
    public static final int attrs2130968660Of2Index0 = 0;
    public static final int attrs2130968660Of2Index1 = 1;

    /**
     * Seventeen ids starting with 16842766, the same first id as attrs16842766Of6, Of19 and Of62;
     * the length suffix alone distinguishes these four names.
     */
    public static final int[] attrs16842766Of17 = new int[]{16842766, 2130968650, 2130968651, 2130968671, 2130968878, 2130968889, 2130968914, 2130968915,
            2130968969, 2130968981, 2130969145, 2130969225, 2130969270, 2130969290, 2130969293, 2130969297,
            2130969479};

    public static final int[] attrs2130968660Of1 = new int[]{2130968660};
    public static final int attrs2130968660Of1Index0 = 0;

    public static final int[] attrs2130969016Of2 = new int[]{2130969016, 2130969100};
    public static final int attrs2130969016Of2Index0 = 0;
    public static final int attrs2130969016Of2Index1 = 1;

    /**
     * Seven consecutive ids, so position p holds 2130968945 plus p; for example, position 6 is
     * 2130968951.
     */
    public static final int[] attrs2130968945Of7 = new int[]{2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951};

    /**
     * Ten ids, five eight-digit and five ten-digit, with no position constants after it.
     */
    public static final int[] attrs16844082Of10 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968943, 2130968952, 2130968953, 2130968954,
            2130969474};

    /**
     * All three positions are named; Index2 reads the only ten-digit id, 2130968955.
     */
    public static final int[] attrs16843017Of3 = new int[]{16843017, 16843264, 2130968955};
    public static final int attrs16843017Of3Index0 = 0;
    public static final int attrs16843017Of3Index1 = 1;
    public static final int attrs16843017Of3Index2 = 2;

    /**
     * Twelve ids, all eight-digit, with no position constants.
     */
    public static final int[] attrs16843165Of12 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};

    public static final int[] attrs16843173Of2 = new int[]{16843173, 16844052};

    public static final int[] attrs2130969187Of3 = new int[]{2130969187, 2130969189, 2130969190};

    /**
     * 2130968853 at position 5 here also appears at position 11 of attrs2130968641Of29.
     */
    public static final int[] attrs16842927Of9 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968853, 2130968855, 2130969149, 2130969296};

    public static final int[] attrs16842931Of4 = new int[]{16842931, 16842996, 16842997, 16843137};

    public static final int[] attrs16843436Of2 = new int[]{16843436, 16843437};

    /**
     * Four consecutive ids, so position p holds 2130968643 plus p.
     */
    public static final int[] attrs2130968643Of4 = new int[]{2130968643, 2130968644, 2130968645, 2130968646};

    /**
     * Five consecutive ids, with position p holding 2130969120 plus p; no position constants
     * follow.
     */
    public static final int[] attrs2130969120Of5 = new int[]{2130969120, 2130969121, 2130969122, 2130969123, 2130969124};

    /**
     * A single id, whose one position is named by the constant below.
     */
    public static final int[] attrs16843296Of1 = new int[]{16843296};
    public static final int attrs16843296Of1Index0 = 0;

    /**
     * The second id in the name separates this array from attrs16842964Then16842973Of21, which has
     * the same first id and length; the two differ from position 1 on.
     */
    public static final int[] attrs16842964Then16843191Of21 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968650, 2130968651, 2130968811,
            2130968878, 2130968982, 2130968984, 2130968985, 2130968986, 2130968988, 2130968989, 2130969270,
            2130969290, 2130969293, 2130969338, 2130969339};
    /**
     * Constants cover positions 0 to 16, 19 and 20. Positions 17 and 18, holding 2130969290 and
     * 2130969293, have none. Index16 reads 2130969270 and Index19 reads 2130969338.
     */
    public static final int attrs16842964Then16843191Of21Index0 = 0;
    public static final int attrs16842964Then16843191Of21Index1 = 1;
    public static final int attrs16842964Then16843191Of21Index2 = 2;
    public static final int attrs16842964Then16843191Of21Index3 = 3;
    public static final int attrs16842964Then16843191Of21Index4 = 4;
    public static final int attrs16842964Then16843191Of21Index5 = 5;
    public static final int attrs16842964Then16843191Of21Index6 = 6;
    public static final int attrs16842964Then16843191Of21Index7 = 7;
    public static final int attrs16842964Then16843191Of21Index8 = 8;
    public static final int attrs16842964Then16843191Of21Index9 = 9;
    public static final int attrs16842964Then16843191Of21Index10 = 10;
    public static final int attrs16842964Then16843191Of21Index11 = 11;
    public static final int attrs16842964Then16843191Of21Index12 = 12;
    public static final int attrs16842964Then16843191Of21Index13 = 13;
    public static final int attrs16842964Then16843191Of21Index14 = 14;
    public static final int attrs16842964Then16843191Of21Index15 = 15;
    public static final int attrs16842964Then16843191Of21Index16 = 16;
    public static final int attrs16842964Then16843191Of21Index19 = 19;
    public static final int attrs16842964Then16843191Of21Index20 = 20;

    public static final int[] attrs2130968715Of3 = new int[]{2130968715, 2130969289, 2130969309};

    /**
     * Nine ids; position 0, which holds 16843277, is the one position without a constant below.
     */
    public static final int[] attrs16843277Of9 = new int[]{16843277, 2130968835, 2130968836, 2130968837, 2130968838, 2130969246, 2130969504, 2130969505,
            2130969506};
    /**
     * Index1 through Index8 run consecutively. For example, Index5 reads 2130969246 and Index8
     * reads 2130969506.
     */
    public static final int attrs16843277Of9Index1 = 1;
    public static final int attrs16843277Of9Index2 = 2;
    public static final int attrs16843277Of9Index3 = 3;
    public static final int attrs16843277Of9Index4 = 4;
    public static final int attrs16843277Of9Index5 = 5;
    public static final int attrs16843277Of9Index6 = 6;
    public static final int attrs16843277Of9Index7 = 7;
    public static final int attrs16843277Of9Index8 = 8;

    /**
     * Its first four ids also fill positions 1 to 4 of attrs16842964Then16843191Of21, so each of
     * them has an index one higher there: 16843191 is Index0 here and Index1 there.
     */
    public static final int[] attrs16843191Of10 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969000, 2130969009, 2130969010, 2130969017,
            2130969018, 2130969022};
    public static final int attrs16843191Of10Index0 = 0;
    public static final int attrs16843191Of10Index1 = 1;
    public static final int attrs16843191Of10Index2 = 2;
    public static final int attrs16843191Of10Index3 = 3;
    public static final int attrs16843191Of10Index4 = 4;
    public static final int attrs16843191Of10Index5 = 5;
    public static final int attrs16843191Of10Index6 = 6;
    public static final int attrs16843191Of10Index7 = 7;
    public static final int attrs16843191Of10Index8 = 8;
    public static final int attrs16843191Of10Index9 = 9;

    /**
     * Constants exist for positions 0 to 4, 8 and 9. Positions 5, 6 and 7, holding 2130969290,
     * 2130969293 and 2130969332, are unnamed. Index8 and Index9 read 2130969338 and 2130969339,
     * the two ids that also end attrs2130969290Of4.
     */
    public static final int[] attrs16843237Of10 = new int[]{16843237, 2130968708, 2130968717, 2130968719, 2130969270, 2130969290, 2130969293, 2130969332,
            2130969338, 2130969339};
    public static final int attrs16843237Of10Index0 = 0;
    public static final int attrs16843237Of10Index1 = 1;
    public static final int attrs16843237Of10Index2 = 2;
    public static final int attrs16843237Of10Index3 = 3;
    public static final int attrs16843237Of10Index4 = 4;
    public static final int attrs16843237Of10Index8 = 8;
    public static final int attrs16843237Of10Index9 = 9;

    /**
     * Equal in content to attrs2130968703Of2Second, with matching constants, but each field holds
     * its own array object. Comparing the two references gives false, while Arrays.equals reports
     * true. 2130968703 also sits at position 2 of attrs16843015Of4.
     */
    public static final int[] attrs2130968703Of2 = new int[]{2130968703, 2130969480};
    public static final int attrs2130968703Of2Index0 = 0;
    public static final int attrs2130968703Of2Index1 = 1;

    /**
     * The constants below have the same values as the pair above, so either pair locates
     * 2130968703 at 0 and 2130969480 at 1.
     */
    public static final int[] attrs2130968703Of2Second = new int[]{2130968703, 2130969480};
    public static final int attrs2130968703Of2SecondIndex0 = 0;
    public static final int attrs2130968703Of2SecondIndex1 = 1;

    /**
     * Same two ids as the first two of attrs2130969290Of4, so Index0 and Index1 here also locate
     * those ids in that array; the reverse holds only for positions 0 and 1.
     */
    public static final int[] attrs2130969290Of2 = new int[]{2130969290, 2130969293};
    public static final int attrs2130969290Of2Index0 = 0;
    public static final int attrs2130969290Of2Index1 = 1;

    /**
     * The same two ids occupy positions 1 and 2 of attrs16842804Then16844159Of3, shifted by one
     * because that array puts 16842804 in front.
     */
    public static final int[] attrs16844159Of2 = new int[]{16844159, 2130969099};
    public static final int attrs16844159Of2Index0 = 0;
    public static final int attrs16844159Of2Index1 = 1;

    /**
     * Then in the name keeps this array apart from attrs16842804Then2130968887Of3, which also
     * starts with 16842804 and has three ids.
     */
    public static final int[] attrs16842804Then16844159Of3 = new int[]{16842804, 16844159, 2130969099};
    public static final int attrs16842804Then16844159Of3Index0 = 0;
    public static final int attrs16842804Then16844159Of3Index1 = 1;
    public static final int attrs16842804Then16844159Of3Index2 = 2;

    /**
     * Six eight-digit ids. 16842960 at position 1 is also position 0 of attrs16842960Of2 and of
     * attrs16842960Of3.
     */
    public static final int[] attrs16842766Of6 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Twenty-three ids: thirteen eight-digit ids, then ten ten-digit ids, with no position
     * constants.
     */
    public static final int[] attrs16842754Of23 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968621, 2130968789,
            2130968988, 2130968989, 2130969176, 2130969295, 2130969453};

    /**
     * Nine ids, with a consecutive run from 16843052 to 16843057 at positions 1 to 6.
     */
    public static final int[] attrs16842926Of9 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969224, 2130969342};

    /**
     * No position constants. Positions 0, 1 and 2 hold eight-digit ids and the remaining eighteen
     * positions hold ten-digit ones.
     */
    public static final int[] attrs16842964Then16842973Of21 = new int[]{16842964, 16842973, 16843039, 2130968878, 2130968963, 2130968999, 2130969001, 2130969003,
            2130969004, 2130969005, 2130969006, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013,
            2130969014, 2130969015, 2130969019, 2130969022, 2130969150};

    public static final int[] attrs16843126Of3 = new int[]{16843126, 16843465, 2130969183};

    public static final int[] attrs2130969329Of1 = new int[]{2130969329};

    public static final int[] attrs2130969483Of1 = new int[]{2130969483};

    public static final int[] attrs2130969186Of2 = new int[]{2130969186, 2130969192};

    /**
     * Twelve ids, three eight-digit and nine ten-digit, with a consecutive run from 2130968916 to
     * 2130968920 at positions 3 to 7.
     */
    public static final int[] attrs16842948Of12 = new int[]{16842948, 16842987, 16842993, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920,
            2130969033, 2130969267, 2130969315, 2130969322};

    public static final int[] attrs2130968996Of1 = new int[]{2130968996};

    /**
     * A single id whose position the constant below names as 0.
     */
    public static final int[] attrs2130968667Of1 = new int[]{2130968667};
    public static final int attrs2130968667Of1Index0 = 0;

    /**
     * Seventeen ids, the first four eight-digit; 16843296 at position 2 is the sole element of
     * attrs16843296Of1.
     */
    public static final int[] attrs16842970Of17 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968746, 2130968781, 2130968840, 2130968959,
            2130968990, 2130969030, 2130969242, 2130969243, 2130969283, 2130969284, 2130969343, 2130969351,
            2130969487};

    /**
     * Ten ids from 2130968806 to 2130968816 with 2130968811 absent. So position p holds 2130968806
     * plus p only up to position 4; from position 5 on it holds 2130968807 plus p. For example,
     * Index5 reads 2130968812.
     */
    public static final int[] attrs2130968806Of10 = new int[]{2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968812, 2130968813, 2130968814,
            2130968815, 2130968816};
    public static final int attrs2130968806Of10Index0 = 0;
    public static final int attrs2130968806Of10Index1 = 1;
    public static final int attrs2130968806Of10Index2 = 2;
    public static final int attrs2130968806Of10Index3 = 3;
    public static final int attrs2130968806Of10Index4 = 4;
    public static final int attrs2130968806Of10Index5 = 5;
    public static final int attrs2130968806Of10Index6 = 6;
    public static final int attrs2130968806Of10Index7 = 7;
    public static final int attrs2130968806Of10Index8 = 8;
    public static final int attrs2130968806Of10Index9 = 9;

    /**
     * Its first two ids repeat attrs2130969290Of2, and its last two are the ids at positions 8 and
     * 9 of attrs16843237Of10.
     */
    public static final int[] attrs2130969290Of4 = new int[]{2130969290, 2130969293, 2130969338, 2130969339};

    /**
     * Nineteen ids, five eight-digit then fourteen ten-digit, with no position constants.
     */
    public static final int[] attrs16842766Of19 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130968961, 2130968962, 2130969026, 2130969027,
            2130969421, 2130969422, 2130969423, 2130969427, 2130969428, 2130969429, 2130969460, 2130969461,
            2130969462, 2130969463};

    public static final int[] attrs2130969312Of3 = new int[]{2130969312, 2130969313, 2130969314};

    /**
     * All eight positions are named below. Index0 reads the only eight-digit id, 16843039, and
     * Index6 reads 2130968878.
     */
    public static final int[] attrs16843039Of8 = new int[]{16843039, 2130968610, 2130968624, 2130968647, 2130968650, 2130968651, 2130968878, 2130969141};
    public static final int attrs16843039Of8Index0 = 0;
    public static final int attrs16843039Of8Index1 = 1;
    public static final int attrs16843039Of8Index2 = 2;
    public static final int attrs16843039Of8Index3 = 3;
    public static final int attrs16843039Of8Index4 = 4;
    public static final int attrs16843039Of8Index5 = 5;
    public static final int attrs16843039Of8Index6 = 6;
    public static final int attrs16843039Of8Index7 = 7;

    public static final int[] attrs16842930Of5 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969219};

    /**
     * Same contents as attrs16843036Of6, so no Then id could tell the two names apart; the suffix
     * Second marks this field instead.
     */
    public static final int[] attrs16843036Of6Second = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] attrs16843161Of1 = new int[]{16843161};

    /**
     * Fourteen ids: three eight-digit, then eleven ten-digit, with no position constants.
     */
    public static final int[] attrs16843044Of14 = new int[]{16843044, 16843045, 16843074, 2130969299, 2130969319, 2130969354, 2130969355, 2130969357,
            2130969424, 2130969425, 2130969426, 2130969459, 2130969464, 2130969465};

    /**
     * 2130969480 is also position 1 of both attrs2130968703Of2 arrays.
     */
    public static final int[] attrs2130969480Of1 = new int[]{2130969480};

    public static final int[] attrs16842754Of3 = new int[]{16842754, 16842994, 16843087};

    /**
     * Twenty-five ids. Positions 0 to 21 run consecutively, so position p holds 2130969358 plus p,
     * and Index21 reads 2130969379. After that 2130969380 is skipped, so Index22 reads 2130969381
     * rather than 2130969380.
     */
    public static final int[] attrs2130969358Of25 = new int[]{2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
            2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
            2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969381, 2130969382,
            2130969383};
    /**
     * All 25 positions are named, each constant equal to its suffix.
     */
    public static final int attrs2130969358Of25Index0 = 0;
    public static final int attrs2130969358Of25Index1 = 1;
    public static final int attrs2130969358Of25Index2 = 2;
    public static final int attrs2130969358Of25Index3 = 3;
    public static final int attrs2130969358Of25Index4 = 4;
    public static final int attrs2130969358Of25Index5 = 5;
    public static final int attrs2130969358Of25Index6 = 6;
    public static final int attrs2130969358Of25Index7 = 7;
    public static final int attrs2130969358Of25Index8 = 8;
    public static final int attrs2130969358Of25Index9 = 9;
    public static final int attrs2130969358Of25Index10 = 10;
    public static final int attrs2130969358Of25Index11 = 11;
    public static final int attrs2130969358Of25Index12 = 12;
    public static final int attrs2130969358Of25Index13 = 13;
    public static final int attrs2130969358Of25Index14 = 14;
    public static final int attrs2130969358Of25Index15 = 15;
    public static final int attrs2130969358Of25Index16 = 16;
    public static final int attrs2130969358Of25Index17 = 17;
    public static final int attrs2130969358Of25Index18 = 18;
    public static final int attrs2130969358Of25Index19 = 19;
    public static final int attrs2130969358Of25Index20 = 20;
    public static final int attrs2130969358Of25Index21 = 21;
    public static final int attrs2130969358Of25Index22 = 22;
    public static final int attrs2130969358Of25Index23 = 23;
    public static final int attrs2130969358Of25Index24 = 24;

    /**
     * Sixteen ids, twelve eight-digit and four ten-digit; 16842905 is absent between positions 3
     * and 4.
     */
    public static final int[] attrs16842901Of16 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968944, 2130968953, 2130969388, 2130969416};
    /**
     * Constants cover positions 0 to 10, 12 and 14. Positions 11, 13 and 15, holding 16844165,
     * 2130968953 and 2130969416, are unnamed. Index12 reads 2130968944 and Index14 reads
     * 2130969388.
     */
    public static final int attrs16842901Of16Index0 = 0;
    public static final int attrs16842901Of16Index1 = 1;
    public static final int attrs16842901Of16Index2 = 2;
    public static final int attrs16842901Of16Index3 = 3;
    public static final int attrs16842901Of16Index4 = 4;
    public static final int attrs16842901Of16Index5 = 5;
    public static final int attrs16842901Of16Index6 = 6;
    public static final int attrs16842901Of16Index7 = 7;
    public static final int attrs16842901Of16Index8 = 8;
    public static final int attrs16842901Of16Index9 = 9;
    public static final int attrs16842901Of16Index10 = 10;
    public static final int attrs16842901Of16Index12 = 12;
    public static final int attrs16842901Of16Index14 = 14;

    public static final int[] attrs2130969414Of1 = new int[]{2130969414};
    public static final int attrs2130969414Of1Index0 = 0;

    /**
     * Sixty-two ids: three eight-digit ids, then fifty-nine ten-digit ids, all ascending.
     */
    public static final int[] attrs16842766Of62 = new int[]{16842766, 16842906, 16843088, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682,
            2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968817, 2130968818,
            2130968819, 2130968820, 2130968821, 2130968822, 2130968881, 2130968882, 2130968883, 2130968884,
            2130968885, 2130968886, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895,
            2130968896, 2130968965, 2130968966, 2130968967, 2130968968, 2130968974, 2130968975, 2130968976,
            2130968977, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969210, 2130969211,
            2130969212, 2130969221, 2130969222, 2130969223, 2130969290, 2130969293, 2130969324, 2130969325,
            2130969326, 2130969327, 2130969328, 2130969348, 2130969349, 2130969350};
    /**
     * Constants cover positions 0 to 51 and 54 to 61. Positions 52 and 53 hold 2130969290 and
     * 2130969293 and are unnamed, the same two ids that have no constant in attrs16843237Of10 and
     * attrs16842964Then16843191Of21.
     */
    public static final int attrs16842766Of62Index0 = 0;
    public static final int attrs16842766Of62Index1 = 1;
    public static final int attrs16842766Of62Index2 = 2;
    public static final int attrs16842766Of62Index3 = 3;
    public static final int attrs16842766Of62Index4 = 4;
    public static final int attrs16842766Of62Index5 = 5;
    public static final int attrs16842766Of62Index6 = 6;
    public static final int attrs16842766Of62Index7 = 7;
    public static final int attrs16842766Of62Index8 = 8;
    public static final int attrs16842766Of62Index9 = 9;
    public static final int attrs16842766Of62Index10 = 10;
    public static final int attrs16842766Of62Index11 = 11;
    public static final int attrs16842766Of62Index12 = 12;
    public static final int attrs16842766Of62Index13 = 13;
    public static final int attrs16842766Of62Index14 = 14;
    public static final int attrs16842766Of62Index15 = 15;
    public static final int attrs16842766Of62Index16 = 16;
    public static final int attrs16842766Of62Index17 = 17;
    public static final int attrs16842766Of62Index18 = 18;
    public static final int attrs16842766Of62Index19 = 19;
    public static final int attrs16842766Of62Index20 = 20;
    public static final int attrs16842766Of62Index21 = 21;
    public static final int attrs16842766Of62Index22 = 22;
    public static final int attrs16842766Of62Index23 = 23;
    public static final int attrs16842766Of62Index24 = 24;
    public static final int attrs16842766Of62Index25 = 25;
    public static final int attrs16842766Of62Index26 = 26;
    public static final int attrs16842766Of62Index27 = 27;
    public static final int attrs16842766Of62Index28 = 28;
    public static final int attrs16842766Of62Index29 = 29;
    public static final int attrs16842766Of62Index30 = 30;
    public static final int attrs16842766Of62Index31 = 31;
    public static final int attrs16842766Of62Index32 = 32;
    public static final int attrs16842766Of62Index33 = 33;
    public static final int attrs16842766Of62Index34 = 34;
    public static final int attrs16842766Of62Index35 = 35;
    public static final int attrs16842766Of62Index36 = 36;
    public static final int attrs16842766Of62Index37 = 37;
    public static final int attrs16842766Of62Index38 = 38;
    public static final int attrs16842766Of62Index39 = 39;
    public static final int attrs16842766Of62Index40 = 40;
    public static final int attrs16842766Of62Index41 = 41;
    public static final int attrs16842766Of62Index42 = 42;
    public static final int attrs16842766Of62Index43 = 43;
    public static final int attrs16842766Of62Index44 = 44;
    public static final int attrs16842766Of62Index45 = 45;
    public static final int attrs16842766Of62Index46 = 46;
    public static final int attrs16842766Of62Index47 = 47;
    public static final int attrs16842766Of62Index48 = 48;
    public static final int attrs16842766Of62Index49 = 49;
    public static final int attrs16842766Of62Index50 = 50;
    public static final int attrs16842766Of62Index51 = 51;
    public static final int attrs16842766Of62Index54 = 54;
    public static final int attrs16842766Of62Index55 = 55;
    public static final int attrs16842766Of62Index56 = 56;
    public static final int attrs16842766Of62Index57 = 57;
    public static final int attrs16842766Of62Index58 = 58;
    public static final int attrs16842766Of62Index59 = 59;
    public static final int attrs16842766Of62Index60 = 60;
    public static final int attrs16842766Of62Index61 = 61;

    /**
     * All three positions are named; Index1 and Index2 read the consecutive ids 2130968887 and
     * 2130968888.
     */
    public static final int[] attrs16842804Then2130968887Of3 = new int[]{16842804, 2130968887, 2130968888};
    public static final int attrs16842804Then2130968887Of3Index0 = 0;
    public static final int attrs16842804Then2130968887Of3Index1 = 1;
    public static final int attrs16842804Then2130968887Of3Index2 = 2;

    /**
     * Thirty ids without position constants. It repeats the run 2130968790 to 2130968795 found at
     * positions 3 to 8 of attrs2130968641Of29, but here at positions 5 to 10.
     */
    public static final int[] attrs16842927Of30 = new int[]{16842927, 16843072, 2130968697, 2130968754, 2130968755, 2130968790, 2130968791, 2130968792,
            2130968793, 2130968794, 2130968795, 2130969116, 2130969117, 2130969142, 2130969150, 2130969170,
            2130969171, 2130969219, 2130969344, 2130969345, 2130969346, 2130969436, 2130969438, 2130969439,
            2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445};

    /**
     * Then16842965 distinguishes this array from attrs16842804Then16843117Of7, which shares the
     * first id and the length. Only 2130968650, at position 6, is ten-digit.
     */
    public static final int[] attrs16842804Then16842965Of7 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968650};

    public static final int[] attrs16842752Of5 = new int[]{16842752, 16842970, 2130969188, 2130969191, 2130969418};

    /**
     * Its ids 2130968650 and 2130968651, at positions 1 and 2, also sit at positions 6 and 7 of
     * attrs16842964Then16843191Of21.
     */
    public static final int[] attrs16842964Of3 = new int[]{16842964, 2130968650, 2130968651};

    public static final int[] attrs16842948Of1 = new int[]{16842948};

    /**
     * Three eight-digit ids. Position 0 holds the same id as position 0 of attrs16842960Of2 and
     * position 1 of attrs16842766Of6.
     */
    public static final int[] attrs16842960Of3 = new int[]{16842960, 16842994, 16842995};
}
