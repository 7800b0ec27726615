/*
 * Groups fixed int values into public static final arrays, one array per group, with no methods;
 * code elsewhere reads a group by naming its field and picks a value by position. Each field is
 * created once when the class is initialized and shared by every reader, so no call order is
 * needed beyond that. Because final fixes only the array reference, any element written through
 * one field is seen by every other reader of that field. Several groups share values or repeat
 * another group's contents outright, but each field is its own array object.
 */
package app.ui.styleable;

/**
 * Holds fixed int arrays and nothing else. Every value falls in one of two bands, 16842752 to
 * 16844165 or 2130903040 to 2130903578, so all of them fit in an int without overflow. Within each
 * array the values are strictly ascending with no repeats. Any array that mixes the bands lists
 * its lower-band values first. CommTitleBarView alone holds a value outside both bands: the app's
 * own title attr, 2130771968 (0x7f010000), since aapt v1 makes attr the package's first type.
 */
public final class StyleableAttrs {

    /**
     * Holds 29 upper-band values, at offsets 51 to 515 above 2130903040. The run 2130903192 to
     * 2130903197 is six consecutive values, and the same run appears in attrSet75. Adding a value
     * means placing it at its sorted position, which moves the index of every value after it.
     */
    public static final int[] attrSet01 = {
            2130903091,
            2130903092,
            2130903093,
            2130903192,
            2130903193,
            2130903194,
            2130903195,
            2130903196,
            2130903197,
            2130903211,
            2130903216,
            2130903217,
            2130903236,
            2130903279,
            2130903284,
            2130903320,
            2130903321,
            2130903323,
            2130903333,
            2130903344,
            2130903383,
            2130903395,
            2130903413,
            2130903417,
            2130903418,
            2130903470,
            2130903473,
            2130903545,
            2130903555
    };

    /**
     * One element, so index 0 is the only valid position. The same value also heads attrSet33 and
     * attrSet47, but this is a separate array, so an == test against either of those fails.
     */
    public static final int[] attrSet02 = {
            16842931
    };

    /**
     * Single lower-band value; attrSet23 starts with this same value and follows it with the next
     * integer, 16843072.
     */
    public static final int[] attrSet03 = {
            16843071
    };

    /**
     * Has length zero, so a for-each loop over it runs no iterations and reading any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] emptyAttrs = {
    };

    /**
     * Five of these six values also appear in attrSet01, in the same relative order; 2130903173 is
     * the one that does not.
     */
    public static final int[] attrSet04 = {
            2130903091,
            2130903092,
            2130903173,
            2130903279,
            2130903473,
            2130903555
    };

    /**
     * Two upper-band values, 93 apart (2130903334 minus 2130903241).
     */
    public static final int[] attrSet05 = {
            2130903241,
            2130903334
    };

    /**
     * Index 0 is the single lower-band value, so the upper-band values occupy indices 1 through 7,
     * starting with 2130903128.
     */
    public static final int[] attrSet06 = {
            16842994,
            2130903128,
            2130903129,
            2130903372,
            2130903373,
            2130903392,
            2130903446,
            2130903447
    };

    /**
     * Same six values in the same order as attrSet67; Arrays.equals on the two returns true while
     * == returns false, and writing to one leaves the other unchanged.
     */
    public static final int[] attrSet07 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * Its last value, 16843161, is also the first value of attrSet09 and the sole value of
     * attrSet68.
     */
    public static final int[] attrSet08 = {
            16842960,
            16843161
    };

    /**
     * All four values are lower band; the last three, 16843849 to 16843851, are consecutive.
     */
    public static final int[] attrSet09 = {
            16843161,
            16843849,
            16843850,
            16843851
    };

    /**
     * Indices 0 to 2 hold lower-band values and indices 3 to 5 hold upper-band values, so
     * 2130903236 sits at index 3.
     */
    public static final int[] attrSet10 = {
            16842964,
            16843919,
            16844096,
            2130903236,
            2130903242,
            2130903365
    };

    /**
     * Four consecutive values, at offsets 420 to 423 above 2130903040.
     */
    public static final int[] attrSet11 = {
            2130903460,
            2130903461,
            2130903462,
            2130903463
    };

    public static final int[] attrSet12 = {
            2130903363,
            2130903364
    };

    /**
     * One lower-band value at index 0, then three upper-band values; the last two, 2130903543 and
     * 2130903544, are adjacent.
     */
    public static final int[] attrSet13 = {
            16843033,
            2130903457,
            2130903543,
            2130903544
    };

    public static final int[] attrSet14 = {
            16843074,
            2130903540,
            2130903541,
            2130903542
    };

    /**
     * All seven values are lower band; 16843117 through 16843120 form a consecutive run at indices
     * 1 to 4.
     */
    public static final int[] attrSet15 = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };

    /**
     * 21 values: one lower-band value, then twenty upper-band values that include the runs
     * 2130903086 to 2130903090, 2130903221 to 2130903224 and 2130903226 to 2130903229. Its values
     * 2130903264, 2130903273, 2130903505 and 2130903532 also form the last four entries of
     * attrSet72.
     */
    public static final int[] attrSet16 = {
            16842804,
            2130903086,
            2130903087,
            2130903088,
            2130903089,
            2130903090,
            2130903221,
            2130903222,
            2130903223,
            2130903224,
            2130903226,
            2130903227,
            2130903228,
            2130903229,
            2130903261,
            2130903264,
            2130903273,
            2130903352,
            2130903366,
            2130903505,
            2130903532
    };

    /**
     * The largest group, with 127 values: two lower-band values, then 125 upper-band values. These
     * include both ends of the upper band, 2130903040 at index 2 and 2130903578 at index 126. The
     * first thirteen upper-band values run consecutively from 2130903040 to 2130903052; 2130903053
     * is skipped here and appears in attrSet53.
     */
    public static final int[] attrSet17 = {
            16842839,
            16842926,
            2130903040,
            2130903041,
            2130903042,
            2130903043,
            2130903044,
            2130903045,
            2130903046,
            2130903047,
            2130903048,
            2130903049,
            2130903050,
            2130903051,
            2130903052,
            2130903054,
            2130903055,
            2130903056,
            2130903057,
            2130903058,
            2130903059,
            2130903060,
            2130903061,
            2130903062,
            2130903063,
            2130903064,
            2130903065,
            2130903066,
            2130903067,
            2130903068,
            2130903069,
            2130903070,
            2130903071,
            2130903072,
            2130903075,
            2130903076,
            2130903077,
            2130903078,
            2130903079,
            2130903085,
            2130903104,
            2130903121,
            2130903122,
            2130903123,
            2130903124,
            2130903125,
            2130903130,
            2130903131,
            2130903141,
            2130903146,
            2130903179,
            2130903180,
            2130903181,
            2130903182,
            2130903183,
            2130903184,
            2130903185,
            2130903186,
            2130903187,
            2130903189,
            2130903204,
            2130903213,
            2130903214,
            2130903215,
            2130903218,
            2130903220,
            2130903231,
            2130903232,
            2130903233,
            2130903234,
            2130903235,
            2130903320,
            2130903332,
            2130903368,
            2130903369,
            2130903370,
            2130903371,
            2130903374,
            2130903375,
            2130903376,
            2130903377,
            2130903378,
            2130903379,
            2130903380,
            2130903381,
            2130903382,
            2130903404,
            2130903405,
            2130903406,
            2130903412,
            2130903414,
            2130903422,
            2130903423,
            2130903424,
            2130903425,
            2130903434,
            2130903435,
            2130903436,
            2130903437,
            2130903454,
            2130903455,
            2130903477,
            2130903516,
            2130903517,
            2130903518,
            2130903519,
            2130903521,
            2130903522,
            2130903523,
            2130903524,
            2130903528,
            2130903529,
            2130903557,
            2130903558,
            2130903559,
            2130903560,
            2130903567,
            2130903569,
            2130903570,
            2130903571,
            2130903572,
            2130903573,
            2130903574,
            2130903575,
            2130903576,
            2130903577,
            2130903578
    };

    /**
     * Six upper-band values; 2130903250 to 2130903253 are consecutive at indices 1 to 4.
     */
    public static final int[] attrSet18 = {
            2130903094,
            2130903250,
            2130903251,
            2130903252,
            2130903253,
            2130903285
    };

    /**
     * Ten upper-band values. 2130903236, 2130903338, 2130903343, 2130903349 and 2130903391 also
     * appear in attrSet55, which adds lower-band values before them.
     */
    public static final int[] attrSet19 = {
            2130903236,
            2130903338,
            2130903340,
            2130903342,
            2130903343,
            2130903347,
            2130903348,
            2130903349,
            2130903351,
            2130903391
    };

    public static final int[] attrSet20 = {
            2130903098,
            2130903099,
            2130903101,
            2130903102
    };

    public static final int[] attrSet21 = {
            2130903080
    };

    public static final int[] attrSet22 = {
            2130903421,
            2130903441
    };

    /**
     * Two consecutive lower-band values at indices 0 and 1, then two upper-band runs: 2130903134
     * to 2130903139 and 2130903198 to 2130903202.
     */
    public static final int[] attrSet23 = {
            16843071,
            16843072,
            2130903134,
            2130903135,
            2130903136,
            2130903137,
            2130903138,
            2130903139,
            2130903198,
            2130903199,
            2130903200,
            2130903201,
            2130903202
    };

    /**
     * Five lower-band values at indices 0 to 4, then 29 upper-band values, for a length of 34; the
     * first upper-band value, 2130903143, is at index 5.
     */
    public static final int[] attrSet24 = {
            16842804,
            16842923,
            16843039,
            16843087,
            16843237,
            2130903143,
            2130903144,
            2130903145,
            2130903147,
            2130903148,
            2130903149,
            2130903151,
            2130903152,
            2130903153,
            2130903154,
            2130903155,
            2130903156,
            2130903161,
            2130903162,
            2130903163,
            2130903166,
            2130903167,
            2130903168,
            2130903169,
            2130903170,
            2130903171,
            2130903172,
            2130903283,
            2130903324,
            2130903328,
            2130903428,
            2130903444,
            2130903530,
            2130903534
    };

    /**
     * Six upper-band values: 2130903157 to 2130903159 are consecutive, as are the last two,
     * 2130903448 and 2130903449.
     */
    public static final int[] attrSet25 = {
            2130903142,
            2130903157,
            2130903158,
            2130903159,
            2130903448,
            2130903449
    };

    /**
     * Ten upper-band values; indices 0 to 3 hold the consecutive run 2130903116 to 2130903119.
     */
    public static final int[] attrSet26 = {
            2130903116,
            2130903117,
            2130903118,
            2130903119,
            2130903335,
            2130903438,
            2130903439,
            2130903440,
            2130903527,
            2130903533
    };

    /**
     * Sixteen upper-band values, including the run 2130903243 to 2130903249 at indices 3 to 9;
     * 2130903545 also forms the sole value of attrSet30.
     */
    public static final int[] attrSet27 = {
            2130903176,
            2130903177,
            2130903203,
            2130903243,
            2130903244,
            2130903245,
            2130903246,
            2130903247,
            2130903248,
            2130903249,
            2130903429,
            2130903431,
            2130903465,
            2130903545,
            2130903546,
            2130903556
    };

    public static final int[] attrSet28 = {
            2130903358,
            2130903359
    };

    /**
     * Two lower-band values, then one upper-band value at index 2; its first value, 16843173, also
     * heads attrSet45.
     */
    public static final int[] attrSet29 = {
            16843173,
            16843551,
            2130903081
    };

    /**
     * One element; this same value appears in attrSet01, attrSet27 and attrSet75, each a separate
     * array.
     */
    public static final int[] attrSet30 = {
            2130903545
    };

    /**
     * Index 0 is lower band and indices 1 to 3 are upper band; 2130903132 and 2130903133 are
     * adjacent.
     */
    public static final int[] attrSet31 = {
            16843015,
            2130903126,
            2130903132,
            2130903133
    };

    public static final int[] attrSet32 = {
            2130903350,
            2130903464
    };

    /**
     * Starts with the same lower-band value as attrSet02, then six upper-band values running
     * 2130903355 to 2130903357 and 2130903360 to 2130903362; 2130903358 and 2130903359 fall
     * between them and form attrSet28.
     */
    public static final int[] attrSet33 = {
            16842931,
            2130903355,
            2130903356,
            2130903357,
            2130903360,
            2130903361,
            2130903362
    };

    public static final int[] attrSet34 = {
            2130903107,
            2130903108
    };

    public static final int[] attrSet35 = {
            2130903083,
            2130903084,
            2130903096,
            2130903178,
            2130903225,
            2130903276,
            2130903453,
            2130903536
    };

    /**
     * Thirteen upper-band values; its first two, 2130903094 and 2130903095, also open the
     * upper-band part of attrSet49 and attrSet77.
     */
    public static final int[] attrSet36 = {
            2130903094,
            2130903095,
            2130903103,
            2130903236,
            2130903254,
            2130903255,
            2130903283,
            2130903322,
            2130903389,
            2130903416,
            2130903428,
            2130903444,
            2130903566
    };

    public static final int[] attrSet37 = {
            2130903097
    };

    public static final int[] attrSet38 = {
            2130903345,
            2130903367
    };

    public static final int[] attrSet39 = {
            2130903265,
            2130903266,
            2130903267,
            2130903268,
            2130903269,
            2130903270,
            2130903271
    };

    /**
     * Five lower-band values at indices 0 to 4, then five upper-band values starting at index 5
     * with 2130903263.
     */
    public static final int[] attrSet40 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903263,
            2130903272,
            2130903273,
            2130903274,
            2130903565
    };

    public static final int[] attrSet41 = {
            16843017,
            16843264,
            2130903275
    };

    /**
     * Three lower-band values; attrSet43 holds the first and last of these, so 16842961 is at
     * index 2 here but at index 1 there.
     */
    public static final int[] attrSet42 = {
            16842755,
            16842960,
            16842961
    };

    public static final int[] attrSet43 = {
            16842755,
            16842961
    };

    /**
     * Twelve values, all lower band, ending with the consecutive run 16844048 to 16844051 at
     * indices 8 to 11.
     */
    public static final int[] attrSet44 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static final int[] attrSet45 = {
            16843173,
            16844052
    };

    public static final int[] attrSet46 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130903217,
            2130903219,
            2130903390,
            2130903443
    };

    /**
     * Four lower-band values, beginning with the same value as attrSet02 and attrSet33.
     */
    public static final int[] attrSet47 = {
            16842931,
            16842996,
            16842997,
            16843137
    };

    public static final int[] attrSet48 = {
            16843436,
            16843437
    };

    /**
     * Four consecutive lower-band values, 16843191 to 16843194, then twelve upper-band values, for
     * a length of 16. The last two entries, 2130903466 and 2130903467, are the full contents of
     * attrSet50.
     */
    public static final int[] attrSet49 = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130903094,
            2130903095,
            2130903206,
            2130903323,
            2130903325,
            2130903326,
            2130903327,
            2130903329,
            2130903330,
            2130903428,
            2130903466,
            2130903467
    };

    public static final int[] attrSet50 = {
            2130903466,
            2130903467
    };

    /**
     * Thirty-two upper-band values. Among them is 2130903501, the value that is skipped in the
     * consecutive run of attrSet71, and the run 2130903506 to 2130903515 at indices 19 to 28.
     */
    public static final int[] attrSet51 = {
            2130903107,
            2130903108,
            2130903150,
            2130903160,
            2130903164,
            2130903179,
            2130903180,
            2130903186,
            2130903187,
            2130903188,
            2130903235,
            2130903262,
            2130903385,
            2130903386,
            2130903396,
            2130903430,
            2130903450,
            2130903501,
            2130903506,
            2130903507,
            2130903508,
            2130903509,
            2130903510,
            2130903511,
            2130903512,
            2130903513,
            2130903514,
            2130903515,
            2130903520,
            2130903525,
            2130903526,
            2130903531
    };

    /**
     * Six lower-band values; 16843230 to 16843232 are consecutive at indices 3 to 5.
     */
    public static final int[] attrSet52 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    /**
     * Thirteen lower-band values sit at indices 0 to 12, so the first upper-band value,
     * 2130903053, is at index 13. The ten upper-band values fill indices 13 to 22, for a length of
     * 23.
     */
    public static final int[] attrSet53 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130903053,
            2130903073,
            2130903074,
            2130903082,
            2130903191,
            2130903329,
            2130903330,
            2130903398,
            2130903442,
            2130903561
    };

    /**
     * Seven lower-band values, with 16843052 to 16843057 consecutive at indices 1 to 6, then two
     * upper-band values at indices 7 and 8.
     */
    public static final int[] attrSet54 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130903415,
            2130903468
    };

    /**
     * Three lower-band values, then nine upper-band values from index 3 onward.
     */
    public static final int[] attrSet55 = {
            16842964,
            16842973,
            16843039,
            2130903236,
            2130903278,
            2130903338,
            2130903339,
            2130903341,
            2130903343,
            2130903346,
            2130903349,
            2130903391
    };

    public static final int[] attrSet56 = {
            16843126,
            16843465,
            2130903399
    };

    public static final int[] attrSet57 = {
            2130903459
    };

    public static final int[] attrSet58 = {
            2130903400,
            2130903403
    };

    /**
     * Three lower-band values, then nine upper-band values; the run 2130903256 to 2130903260
     * occupies indices 3 to 7.
     */
    public static final int[] attrSet59 = {
            16842948,
            16842987,
            16842993,
            2130903256,
            2130903257,
            2130903258,
            2130903259,
            2130903260,
            2130903354,
            2130903427,
            2130903452,
            2130903458
    };

    public static final int[] attrSet60 = {
            2130903336
    };

    public static final int[] attrSet61 = {
            2130903100
    };

    /**
     * Four lower-band values, then thirteen upper-band values, for a length of 17.
     */
    public static final int[] attrSet62 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130903166,
            2130903190,
            2130903212,
            2130903277,
            2130903331,
            2130903353,
            2130903419,
            2130903420,
            2130903432,
            2130903433,
            2130903469,
            2130903474,
            2130903568
    };

    /**
     * 2130903165 at index 0, followed by 31 consecutive values from 2130903289 to 2130903319. The
     * value at index i for i from 1 to 31 is therefore 2130903288 + i; for example, index 5 holds
     * 2130903293.
     */
    public static final int[] attrSet63 = {
            2130903165,
            2130903289,
            2130903290,
            2130903291,
            2130903292,
            2130903293,
            2130903294,
            2130903295,
            2130903296,
            2130903297,
            2130903298,
            2130903299,
            2130903300,
            2130903301,
            2130903302,
            2130903303,
            2130903304,
            2130903305,
            2130903306,
            2130903307,
            2130903308,
            2130903309,
            2130903310,
            2130903311,
            2130903312,
            2130903313,
            2130903314,
            2130903315,
            2130903316,
            2130903317,
            2130903318,
            2130903319
    };

    public static final int[] attrSet64 = {
            2130903450,
            2130903451
    };

    public static final int[] attrSet65 = {
            16843039,
            2130903236,
            2130903387
    };

    public static final int[] attrSet66 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130903413
    };

    /**
     * Same six values as attrSet07, in the same order, held in a distinct array.
     */
    public static final int[] attrSet67 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * One element, 16843161, which also ends attrSet08 and begins attrSet09.
     */
    public static final int[] attrSet68 = {
            16843161
    };

    /**
     * Three lower-band values, then eleven upper-band values, for a length of 14; 2130903537 to
     * 2130903539 and 2130903562 to 2130903564 are consecutive runs.
     */
    public static final int[] attrSet69 = {
            16843044,
            16843045,
            16843074,
            2130903445,
            2130903456,
            2130903475,
            2130903476,
            2130903478,
            2130903537,
            2130903538,
            2130903539,
            2130903562,
            2130903563,
            2130903564
    };

    public static final int[] attrSet70 = {
            16842754,
            16842994,
            16843087
    };

    /**
     * 25 upper-band values. Indices 0 to 21 run consecutively from 2130903479 to 2130903500, so
     * index i holds 2130903479 + i there. 2130903501 is skipped, and indices 22 to 24 hold
     * 2130903502 to 2130903504.
     */
    public static final int[] attrSet71 = {
            2130903479,
            2130903480,
            2130903481,
            2130903482,
            2130903483,
            2130903484,
            2130903485,
            2130903486,
            2130903487,
            2130903488,
            2130903489,
            2130903490,
            2130903491,
            2130903492,
            2130903493,
            2130903494,
            2130903495,
            2130903496,
            2130903497,
            2130903498,
            2130903499,
            2130903500,
            2130903502,
            2130903503,
            2130903504
    };

    /**
     * Twelve lower-band values at indices 0 to 11, including the top of the lower band, 16844165,
     * at index 11. The four upper-band values follow at indices 12 to 15.
     */
    public static final int[] attrSet72 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130903264,
            2130903273,
            2130903505,
            2130903532
    };

    /**
     * Two lower-band values, then 26 upper-band values, for a length of 28; the first upper-band
     * run, 2130903109 to 2130903115, occupies indices 2 to 8.
     */
    public static final int[] attrSet73 = {
            16842906,
            16843088,
            2130903109,
            2130903110,
            2130903111,
            2130903112,
            2130903113,
            2130903114,
            2130903115,
            2130903119,
            2130903120,
            2130903207,
            2130903208,
            2130903209,
            2130903210,
            2130903239,
            2130903240,
            2130903280,
            2130903281,
            2130903282,
            2130903286,
            2130903287,
            2130903288,
            2130903407,
            2130903408,
            2130903409,
            2130903410,
            2130903411
    };

    public static final int[] attrSet74 = {
            16842804,
            2130903237,
            2130903238
    };

    /**
     * Two lower-band values, then 28 upper-band values ending with the run 2130903547 to
     * 2130903554. Many of its values, such as 2130903192 to 2130903197, 2130903413 and 2130903470,
     * also appear in attrSet01.
     */
    public static final int[] attrSet75 = {
            16842927,
            16843072,
            2130903127,
            2130903174,
            2130903175,
            2130903192,
            2130903193,
            2130903194,
            2130903195,
            2130903196,
            2130903197,
            2130903383,
            2130903384,
            2130903388,
            2130903391,
            2130903393,
            2130903394,
            2130903413,
            2130903470,
            2130903471,
            2130903472,
            2130903545,
            2130903547,
            2130903548,
            2130903549,
            2130903550,
            2130903551,
            2130903552,
            2130903553,
            2130903554
    };

    /**
     * Its index 0 holds 16842752, the bottom of the lower band; two more lower-band values would
     * be impossible to place before it while keeping ascending order.
     */
    public static final int[] attrSet76 = {
            16842752,
            16842970,
            2130903401,
            2130903402,
            2130903535
    };

    /**
     * One lower-band value, then the adjacent pair 2130903094 and 2130903095.
     */
    public static final int[] attrSet77 = {
            16842964,
            2130903094,
            2130903095
    };

    public static final int[] attrSet78 = {
            16842948
    };

    /**
     * Three lower-band values, with 16842994 and 16842995 adjacent; 16842960 at index 0 also
     * appears in attrSet08, attrSet42, attrSet52 and attrSet53.
     */
    public static final int[] attrSet79 = {
            16842960,
            16842994,
            16842995
    };

    /**
     * CommTitleBarView's own attribute: index 0 is its title (R.attr.title, fixed by public.xml).
     */
    public static final int[] CommTitleBarView = {
            2130771968
    };

}
