/*
 * Holds several hundred int identifiers, each in a public static field that other code reads by
 * name; the class itself never reads, writes or computes with them. Fields are grouped by leading
 * letter, uppercase A to Z first and lowercase a to z after, and within a group by suffix: bare,
 * then 0 to 9, then a to s. Numeric order differs from this layout: values rise by suffix column
 * first, and within a column every lowercase field is below every uppercase one, so resz
 * 2131820598 is followed by resA 2131820599 and resZ0 2131820680 by resa1 2131820681. Every value
 * lies between resa 2131820571 and resYs 2131822384. No field is final, so these are plain static
 * variables set when the class initializes, not compile-time constants.
 */
package unnamed;

/**
 * Being final, the class cannot be extended. With no constructor written, the compiler supplies a
 * public no-argument one, so the class can still be instantiated, but an instance holds no state
 * of its own because every field is static. Reading a field through an instance reaches the same
 * shared static storage. The static initializer stores each literal in declaration order, and it
 * runs the first time any field is read or written.
 */
public final class ResourceIds {
  /**
   * Without final, this field is not a constant variable, so javac does not copy 2131820599 into
   * callers: every read fetches the current value at run time, and the first such read triggers
   * class initialization. For the same reason it cannot be a switch case label or an annotation
   * element, since both need constant expressions. Any assignment changes what all later readers
   * see, and with no volatile or locking, other threads are not guaranteed to see such a change.
   * resA sits one above resz, the top of the bare lowercase run.
   */
  public static int resA = 2131820599;

  /**
   * Within one letter group the values rise with the suffix but by uneven strides, because each
   * suffix belongs to a different column block. resA to resA0 is 2131820655 minus 2131820599, or
   * 56, and resA0 to resA1 is 2131820708 minus 2131820655, or 53. No field can be reached from
   * another by a fixed offset, so each has to be named.
   */
  public static int resA0 = 2131820655;

  public static int resA1 = 2131820708;

  public static int resA2 = 2131820761;

  public static int resA3 = 2131820813;

  public static int resA4 = 2131820865;

  public static int resA5 = 2131820924;

  public static int resA6 = 2131820996;

  public static int resA7 = 2131821052;

  public static int resA8 = 2131821128;

  public static int resA9 = 2131821181;

  public static int resAa = 2131821233;

  public static int resAb = 2131821338;

  public static int resAc = 2131821397;

  public static int resAd = 2131821456;

  /**
   * resAe is 140 above resAd, 2131821596 against 2131821456, the largest step in the A group. The
   * e column starts at resae 2131821484, and its lowercase part already skips 87, from resne
   * 2131821497 to resoe 2131821584, before the uppercase part begins at resAe.
   */
  public static int resAe = 2131821596;

  public static int resAf = 2131821649;

  public static int resAg = 2131821703;

  public static int resAh = 2131821755;

  public static int resAi = 2131821807;

  public static int resAj = 2131821859;

  public static int resAk = 2131821913;

  public static int resAl = 2131821969;

  public static int resAm = 2131822023;

  public static int resAn = 2131822080;

  public static int resAo = 2131822131;

  public static int resAp = 2131822190;

  public static int resAq = 2131822249;

  public static int resAr = 2131822302;

  /**
   * resAs, 2131822356, closes the A group, 1757 above resA. It comes directly after reszs
   * 2131822355, the same lowercase-to-uppercase handover that links resz to resA in the bare
   * column.
   */
  public static int resAs = 2131822356;

  /**
   * Each B field pairs with the A field of the same suffix and is usually exactly one above it, as
   * resB 2131820600 against resA 2131820599 shows: within one column, successive uppercase letters
   * mostly take successive values.
   */
  public static int resB = 2131820600;

  public static int resB0 = 2131820656;

  public static int resB1 = 2131820709;

  public static int resB2 = 2131820762;

  public static int resB3 = 2131820814;

  public static int resB4 = 2131820866;

  public static int resB5 = 2131820925;

  public static int resB6 = 2131820997;

  public static int resB7 = 2131821053;

  /**
   * resB8 is two above resA8, 2131821130 against 2131821128, one of the places where the
   * one-per-letter pattern breaks. resBe, three above resAe at 2131821599 against 2131821596, is
   * another, so adding one to an A value does not reliably give the B value.
   */
  public static int resB8 = 2131821130;

  public static int resB9 = 2131821182;

  public static int resBa = 2131821234;

  public static int resBb = 2131821339;

  public static int resBc = 2131821398;

  public static int resBd = 2131821457;

  public static int resBe = 2131821599;

  public static int resBf = 2131821650;

  public static int resBg = 2131821704;

  public static int resBh = 2131821756;

  public static int resBi = 2131821808;

  public static int resBj = 2131821860;

  public static int resBk = 2131821914;

  public static int resBl = 2131821970;

  public static int resBm = 2131822024;

  public static int resBn = 2131822081;

  public static int resBo = 2131822132;

  public static int resBp = 2131822191;

  public static int resBq = 2131822250;

  public static int resBr = 2131822303;

  public static int resBs = 2131822357;

  /**
   * resC is 2131820601. The bare uppercase fields rise by exactly one per letter from resA
   * 2131820599 through resX 2131820622, twenty-four values with no gap.
   */
  public static int resC = 2131820601;

  public static int resC0 = 2131820657;

  public static int resC1 = 2131820710;

  public static int resC2 = 2131820763;

  public static int resC3 = 2131820815;

  public static int resC4 = 2131820867;

  public static int resC5 = 2131820926;

  public static int resC6 = 2131820998;

  public static int resC7 = 2131821054;

  public static int resC8 = 2131821131;

  public static int resC9 = 2131821183;

  /**
   * resCa, 2131821287, is 53 above resBa 2131821234 although both sit in the a column. From resCa
   * on, the uppercase a values climb by one per letter again, up to resZa 2131821310, which is 23
   * letters and 23 units further.
   */
  public static int resCa = 2131821287;

  public static int resCb = 2131821340;

  public static int resCc = 2131821399;

  public static int resCd = 2131821458;

  public static int resCe = 2131821600;

  public static int resCf = 2131821651;

  public static int resCg = 2131821705;

  public static int resCh = 2131821757;

  public static int resCi = 2131821809;

  public static int resCj = 2131821861;

  public static int resCk = 2131821915;

  public static int resCl = 2131821971;

  public static int resCm = 2131822025;

  public static int resCn = 2131822082;

  public static int resCo = 2131822133;

  public static int resCp = 2131822192;

  public static int resCq = 2131822251;

  public static int resCr = 2131822304;

  public static int resCs = 2131822358;

  /**
   * Every D value, from resD 2131820602 to resDs 2131822359, is exactly one above the C value with
   * the same suffix, so the D group keeps the 1757 span seen in A and C.
   */
  public static int resD = 2131820602;

  public static int resD0 = 2131820658;

  public static int resD1 = 2131820711;

  public static int resD2 = 2131820764;

  public static int resD3 = 2131820816;

  public static int resD4 = 2131820868;

  public static int resD5 = 2131820927;

  public static int resD6 = 2131820999;

  public static int resD7 = 2131821055;

  public static int resD8 = 2131821132;

  public static int resD9 = 2131821184;

  public static int resDa = 2131821288;

  public static int resDb = 2131821341;

  public static int resDc = 2131821400;

  public static int resDd = 2131821459;

  public static int resDe = 2131821601;

  public static int resDf = 2131821652;

  public static int resDg = 2131821706;

  public static int resDh = 2131821758;

  public static int resDi = 2131821810;

  public static int resDj = 2131821862;

  public static int resDk = 2131821916;

  public static int resDl = 2131821972;

  public static int resDm = 2131822026;

  public static int resDn = 2131822083;

  public static int resDo = 2131822134;

  public static int resDp = 2131822193;

  public static int resDq = 2131822252;

  public static int resDr = 2131822305;

  public static int resDs = 2131822359;

  /**
   * resE is 2131820603. The E group departs from D by more than one in only two columns, 4 and q.
   */
  public static int resE = 2131820603;

  public static int resE0 = 2131820659;

  public static int resE1 = 2131820712;

  public static int resE2 = 2131820765;

  public static int resE3 = 2131820817;

  /**
   * resE4, 2131820876, is eight above resD4 2131820868. Later letters in the 4 column keep that
   * offset and step by one again, as resF4 2131820877 and resG4 2131820878 show.
   */
  public static int resE4 = 2131820876;

  public static int resE5 = 2131820928;

  public static int resE6 = 2131821000;

  public static int resE7 = 2131821056;

  public static int resE8 = 2131821133;

  public static int resE9 = 2131821185;

  public static int resEa = 2131821289;

  public static int resEb = 2131821342;

  public static int resEc = 2131821401;

  public static int resEd = 2131821460;

  public static int resEe = 2131821602;

  public static int resEf = 2131821653;

  public static int resEg = 2131821707;

  public static int resEh = 2131821759;

  public static int resEi = 2131821811;

  public static int resEj = 2131821863;

  public static int resEk = 2131821917;

  public static int resEl = 2131821973;

  public static int resEm = 2131822027;

  public static int resEn = 2131822084;

  public static int resEo = 2131822135;

  public static int resEp = 2131822194;

  /**
   * resEq is two above resDq, 2131822254 against 2131822252, yet resEr is back to one above resDr,
   * 2131822306 against 2131822305.
   */
  public static int resEq = 2131822254;

  public static int resEr = 2131822306;

  public static int resEs = 2131822360;

  /**
   * resF, 2131820604, starts a group that is one above E in every column except l and m.
   */
  public static int resF = 2131820604;

  public static int resF0 = 2131820660;

  public static int resF1 = 2131820713;

  public static int resF2 = 2131820766;

  public static int resF3 = 2131820818;

  public static int resF4 = 2131820877;

  public static int resF5 = 2131820929;

  public static int resF6 = 2131821001;

  public static int resF7 = 2131821057;

  public static int resF8 = 2131821134;

  public static int resF9 = 2131821186;

  public static int resFa = 2131821290;

  public static int resFb = 2131821343;

  public static int resFc = 2131821402;

  public static int resFd = 2131821461;

  public static int resFe = 2131821603;

  public static int resFf = 2131821654;

  public static int resFg = 2131821708;

  public static int resFh = 2131821760;

  public static int resFi = 2131821812;

  public static int resFj = 2131821864;

  public static int resFk = 2131821918;

  /**
   * resFl and the next field, resFm, are each two above their E counterparts: 2131821975 against
   * 2131821973, and 2131822029 against 2131822027.
   */
  public static int resFl = 2131821975;

  public static int resFm = 2131822029;

  public static int resFn = 2131822085;

  public static int resFo = 2131822136;

  public static int resFp = 2131822195;

  public static int resFq = 2131822255;

  public static int resFr = 2131822307;

  public static int resFs = 2131822361;

  /**
   * Every G value, from resG 2131820605 to resGs 2131822362, is exactly one above the F value with
   * the same suffix.
   */
  public static int resG = 2131820605;

  public static int resG0 = 2131820661;

  public static int resG1 = 2131820714;

  public static int resG2 = 2131820767;

  public static int resG3 = 2131820819;

  public static int resG4 = 2131820878;

  public static int resG5 = 2131820930;

  public static int resG6 = 2131821002;

  public static int resG7 = 2131821058;

  public static int resG8 = 2131821135;

  public static int resG9 = 2131821187;

  public static int resGa = 2131821291;

  public static int resGb = 2131821344;

  public static int resGc = 2131821403;

  public static int resGd = 2131821462;

  public static int resGe = 2131821604;

  public static int resGf = 2131821655;

  public static int resGg = 2131821709;

  public static int resGh = 2131821761;

  public static int resGi = 2131821813;

  public static int resGj = 2131821865;

  public static int resGk = 2131821919;

  public static int resGl = 2131821976;

  public static int resGm = 2131822030;

  public static int resGn = 2131822086;

  public static int resGo = 2131822137;

  public static int resGp = 2131822196;

  public static int resGq = 2131822256;

  public static int resGr = 2131822308;

  public static int resGs = 2131822362;

  /**
   * resH is 2131820606. The H group is one above G in every column except l.
   */
  public static int resH = 2131820606;

  public static int resH0 = 2131820662;

  public static int resH1 = 2131820715;

  public static int resH2 = 2131820768;

  public static int resH3 = 2131820820;

  public static int resH4 = 2131820879;

  public static int resH5 = 2131820931;

  public static int resH6 = 2131821003;

  public static int resH7 = 2131821059;

  public static int resH8 = 2131821136;

  public static int resH9 = 2131821188;

  public static int resHa = 2131821292;

  public static int resHb = 2131821345;

  public static int resHc = 2131821404;

  public static int resHd = 2131821463;

  public static int resHe = 2131821605;

  public static int resHf = 2131821656;

  public static int resHg = 2131821710;

  public static int resHh = 2131821762;

  public static int resHi = 2131821814;

  public static int resHj = 2131821866;

  public static int resHk = 2131821920;

  /**
   * resHl is two above resGl, 2131821978 against 2131821976, the only step in the H group larger
   * than one.
   */
  public static int resHl = 2131821978;

  public static int resHm = 2131822031;

  public static int resHn = 2131822087;

  public static int resHo = 2131822138;

  public static int resHp = 2131822197;

  public static int resHq = 2131822257;

  public static int resHr = 2131822309;

  public static int resHs = 2131822363;

  public static int resI = 2131820607;

  public static int resI0 = 2131820663;

  public static int resI1 = 2131820716;

  public static int resI2 = 2131820769;

  public static int resI3 = 2131820821;

  public static int resI4 = 2131820880;

  public static int resI5 = 2131820932;

  public static int resI6 = 2131821004;

  public static int resI7 = 2131821060;

  public static int resI8 = 2131821137;

  public static int resI9 = 2131821189;

  public static int resIa = 2131821293;

  public static int resIb = 2131821346;

  public static int resIc = 2131821405;

  public static int resId = 2131821464;

  public static int resIe = 2131821606;

  public static int resIf = 2131821657;

  public static int resIg = 2131821711;

  public static int resIh = 2131821763;

  public static int resIi = 2131821815;

  public static int resIj = 2131821867;

  public static int resIk = 2131821921;

  public static int resIl = 2131821979;

  public static int resIm = 2131822032;

  public static int resIn = 2131822088;

  public static int resIo = 2131822139;

  public static int resIp = 2131822198;

  public static int resIq = 2131822258;

  public static int resIr = 2131822310;

  public static int resIs = 2131822364;

  public static int resJ = 2131820608;

  public static int resJ0 = 2131820664;

  public static int resJ1 = 2131820717;

  public static int resJ2 = 2131820770;

  public static int resJ3 = 2131820822;

  public static int resJ4 = 2131820881;

  public static int resJ5 = 2131820933;

  public static int resJ6 = 2131821005;

  public static int resJ7 = 2131821061;

  public static int resJ8 = 2131821138;

  public static int resJ9 = 2131821190;

  public static int resJa = 2131821294;

  public static int resJb = 2131821347;

  public static int resJc = 2131821406;

  public static int resJd = 2131821465;

  public static int resJe = 2131821607;

  public static int resJf = 2131821658;

  public static int resJg = 2131821712;

  public static int resJh = 2131821764;

  public static int resJi = 2131821816;

  public static int resJj = 2131821868;

  public static int resJk = 2131821922;

  public static int resJl = 2131821980;

  public static int resJm = 2131822033;

  public static int resJn = 2131822089;

  public static int resJo = 2131822140;

  public static int resJp = 2131822199;

  public static int resJq = 2131822259;

  public static int resJr = 2131822311;

  public static int resJs = 2131822365;

  /**
   * resK, 2131820609, starts a group that is one above J in every column except p.
   */
  public static int resK = 2131820609;

  public static int resK0 = 2131820665;

  public static int resK1 = 2131820718;

  public static int resK2 = 2131820771;

  public static int resK3 = 2131820823;

  public static int resK4 = 2131820882;

  public static int resK5 = 2131820934;

  public static int resK6 = 2131821006;

  public static int resK7 = 2131821062;

  public static int resK8 = 2131821139;

  public static int resK9 = 2131821191;

  public static int resKa = 2131821295;

  public static int resKb = 2131821348;

  public static int resKc = 2131821407;

  public static int resKd = 2131821466;

  public static int resKe = 2131821608;

  public static int resKf = 2131821659;

  public static int resKg = 2131821713;

  public static int resKh = 2131821765;

  public static int resKi = 2131821817;

  public static int resKj = 2131821869;

  public static int resKk = 2131821923;

  public static int resKl = 2131821981;

  public static int resKm = 2131822034;

  public static int resKn = 2131822090;

  public static int resKo = 2131822141;

  /**
   * resKp is six above resJp, 2131822205 against 2131822199, the only larger step in the K group;
   * resKq returns to one above resJq.
   */
  public static int resKp = 2131822205;

  public static int resKq = 2131822260;

  public static int resKr = 2131822312;

  public static int resKs = 2131822366;

  /**
   * resL is 2131820610. In the L group only the 6 column departs from a step of one over K.
   */
  public static int resL = 2131820610;

  public static int resL0 = 2131820666;

  public static int resL1 = 2131820719;

  public static int resL2 = 2131820772;

  public static int resL3 = 2131820824;

  public static int resL4 = 2131820883;

  public static int resL5 = 2131820935;

  /**
   * resL6 is two above resK6, 2131821008 against 2131821006.
   */
  public static int resL6 = 2131821008;

  public static int resL7 = 2131821063;

  public static int resL8 = 2131821140;

  public static int resL9 = 2131821192;

  public static int resLa = 2131821296;

  public static int resLb = 2131821349;

  public static int resLc = 2131821408;

  public static int resLd = 2131821467;

  public static int resLe = 2131821609;

  public static int resLf = 2131821660;

  public static int resLg = 2131821714;

  public static int resLh = 2131821766;

  public static int resLi = 2131821818;

  public static int resLj = 2131821870;

  public static int resLk = 2131821924;

  public static int resLl = 2131821982;

  public static int resLm = 2131822035;

  public static int resLn = 2131822091;

  public static int resLo = 2131822142;

  public static int resLp = 2131822206;

  public static int resLq = 2131822261;

  public static int resLr = 2131822313;

  public static int resLs = 2131822367;

  /**
   * The M group, resM 2131820611 to resMs 2131822368, is one above L in every column.
   */
  public static int resM = 2131820611;

  public static int resM0 = 2131820667;

  public static int resM1 = 2131820720;

  public static int resM2 = 2131820773;

  public static int resM3 = 2131820825;

  public static int resM4 = 2131820884;

  public static int resM5 = 2131820936;

  public static int resM6 = 2131821009;

  public static int resM7 = 2131821064;

  public static int resM8 = 2131821141;

  public static int resM9 = 2131821193;

  public static int resMa = 2131821297;

  public static int resMb = 2131821350;

  public static int resMc = 2131821409;

  public static int resMd = 2131821468;

  public static int resMe = 2131821610;

  public static int resMf = 2131821661;

  public static int resMg = 2131821715;

  public static int resMh = 2131821767;

  public static int resMi = 2131821819;

  public static int resMj = 2131821871;

  public static int resMk = 2131821925;

  public static int resMl = 2131821983;

  public static int resMm = 2131822036;

  public static int resMn = 2131822092;

  public static int resMo = 2131822143;

  public static int resMp = 2131822207;

  public static int resMq = 2131822262;

  public static int resMr = 2131822314;

  public static int resMs = 2131822368;

  /**
   * resN is 2131820612. The N group is one above M everywhere except the k column.
   */
  public static int resN = 2131820612;

  public static int resN0 = 2131820668;

  public static int resN1 = 2131820721;

  public static int resN2 = 2131820774;

  public static int resN3 = 2131820826;

  public static int resN4 = 2131820885;

  public static int resN5 = 2131820937;

  public static int resN6 = 2131821010;

  public static int resN7 = 2131821065;

  public static int resN8 = 2131821142;

  public static int resN9 = 2131821194;

  public static int resNa = 2131821298;

  public static int resNb = 2131821351;

  public static int resNc = 2131821410;

  public static int resNd = 2131821469;

  public static int resNe = 2131821611;

  public static int resNf = 2131821662;

  public static int resNg = 2131821716;

  public static int resNh = 2131821768;

  public static int resNi = 2131821820;

  public static int resNj = 2131821872;

  /**
   * resNk is four above resMk, 2131821929 against 2131821925, while its neighbours resNj and resNl
   * are each one above their M values.
   */
  public static int resNk = 2131821929;

  public static int resNl = 2131821984;

  public static int resNm = 2131822037;

  public static int resNn = 2131822093;

  public static int resNo = 2131822144;

  public static int resNp = 2131822208;

  public static int resNq = 2131822263;

  public static int resNr = 2131822315;

  public static int resNs = 2131822369;

  /**
   * resO is 2131820613. In the O group only the 1 column departs from a step of one over N.
   */
  public static int resO = 2131820613;

  public static int resO0 = 2131820669;

  /**
   * resO1 is two above resN1, 2131820723 against 2131820721.
   */
  public static int resO1 = 2131820723;

  public static int resO2 = 2131820775;

  public static int resO3 = 2131820827;

  public static int resO4 = 2131820886;

  public static int resO5 = 2131820938;

  public static int resO6 = 2131821011;

  public static int resO7 = 2131821066;

  public static int resO8 = 2131821143;

  public static int resO9 = 2131821195;

  public static int resOa = 2131821299;

  public static int resOb = 2131821352;

  public static int resOc = 2131821411;

  public static int resOd = 2131821470;

  public static int resOe = 2131821612;

  public static int resOf = 2131821663;

  public static int resOg = 2131821717;

  public static int resOh = 2131821769;

  public static int resOi = 2131821821;

  public static int resOj = 2131821873;

  public static int resOk = 2131821930;

  public static int resOl = 2131821985;

  public static int resOm = 2131822038;

  public static int resOn = 2131822094;

  public static int resOo = 2131822145;

  public static int resOp = 2131822209;

  public static int resOq = 2131822264;

  public static int resOr = 2131822316;

  public static int resOs = 2131822370;

  /**
   * The P group, resP 2131820614 to resPs 2131822371, is one above O in every column.
   */
  public static int resP = 2131820614;

  public static int resP0 = 2131820670;

  public static int resP1 = 2131820724;

  public static int resP2 = 2131820776;

  public static int resP3 = 2131820828;

  public static int resP4 = 2131820887;

  public static int resP5 = 2131820939;

  public static int resP6 = 2131821012;

  public static int resP7 = 2131821067;

  public static int resP8 = 2131821144;

  public static int resP9 = 2131821196;

  public static int resPa = 2131821300;

  public static int resPb = 2131821353;

  public static int resPc = 2131821412;

  public static int resPd = 2131821471;

  public static int resPe = 2131821613;

  public static int resPf = 2131821664;

  public static int resPg = 2131821718;

  public static int resPh = 2131821770;

  public static int resPi = 2131821822;

  public static int resPj = 2131821874;

  public static int resPk = 2131821931;

  public static int resPl = 2131821986;

  public static int resPm = 2131822039;

  public static int resPn = 2131822095;

  public static int resPo = 2131822146;

  public static int resPp = 2131822210;

  public static int resPq = 2131822265;

  public static int resPr = 2131822317;

  public static int resPs = 2131822371;

  /**
   * The Q group, resQ 2131820615 to resQs 2131822372, is one above P in every column.
   */
  public static int resQ = 2131820615;

  public static int resQ0 = 2131820671;

  public static int resQ1 = 2131820725;

  public static int resQ2 = 2131820777;

  public static int resQ3 = 2131820829;

  public static int resQ4 = 2131820888;

  public static int resQ5 = 2131820940;

  public static int resQ6 = 2131821013;

  public static int resQ7 = 2131821068;

  public static int resQ8 = 2131821145;

  public static int resQ9 = 2131821197;

  public static int resQa = 2131821301;

  public static int resQb = 2131821354;

  public static int resQc = 2131821413;

  public static int resQd = 2131821472;

  public static int resQe = 2131821614;

  public static int resQf = 2131821665;

  public static int resQg = 2131821719;

  public static int resQh = 2131821771;

  public static int resQi = 2131821823;

  public static int resQj = 2131821875;

  public static int resQk = 2131821932;

  public static int resQl = 2131821987;

  public static int resQm = 2131822040;

  public static int resQn = 2131822096;

  public static int resQo = 2131822147;

  public static int resQp = 2131822211;

  public static int resQq = 2131822266;

  public static int resQr = 2131822318;

  public static int resQs = 2131822372;

  /**
   * resR is 2131820616. The R group is one above Q except in the p column.
   */
  public static int resR = 2131820616;

  public static int resR0 = 2131820672;

  public static int resR1 = 2131820726;

  public static int resR2 = 2131820778;

  public static int resR3 = 2131820830;

  public static int resR4 = 2131820889;

  public static int resR5 = 2131820941;

  public static int resR6 = 2131821014;

  public static int resR7 = 2131821069;

  public static int resR8 = 2131821146;

  public static int resR9 = 2131821198;

  public static int resRa = 2131821302;

  public static int resRb = 2131821355;

  public static int resRc = 2131821414;

  public static int resRd = 2131821473;

  public static int resRe = 2131821615;

  public static int resRf = 2131821666;

  public static int resRg = 2131821720;

  public static int resRh = 2131821772;

  public static int resRi = 2131821824;

  public static int resRj = 2131821876;

  public static int resRk = 2131821933;

  public static int resRl = 2131821988;

  public static int resRm = 2131822041;

  public static int resRn = 2131822097;

  public static int resRo = 2131822148;

  /**
   * resRp is three above resQp, 2131822214 against 2131822211.
   */
  public static int resRp = 2131822214;

  public static int resRq = 2131822267;

  public static int resRr = 2131822319;

  public static int resRs = 2131822373;

  /**
   * resS is 2131820617. The S group is one above R except in the d column.
   */
  public static int resS = 2131820617;

  public static int resS0 = 2131820673;

  public static int resS1 = 2131820727;

  public static int resS2 = 2131820779;

  public static int resS3 = 2131820831;

  public static int resS4 = 2131820890;

  public static int resS5 = 2131820942;

  public static int resS6 = 2131821015;

  public static int resS7 = 2131821070;

  public static int resS8 = 2131821147;

  public static int resS9 = 2131821199;

  public static int resSa = 2131821303;

  public static int resSb = 2131821356;

  public static int resSc = 2131821415;

  /**
   * resSd is three above resRd, 2131821476 against 2131821473.
   */
  public static int resSd = 2131821476;

  public static int resSe = 2131821616;

  public static int resSf = 2131821667;

  public static int resSg = 2131821721;

  public static int resSh = 2131821773;

  public static int resSi = 2131821825;

  public static int resSj = 2131821877;

  public static int resSk = 2131821934;

  public static int resSl = 2131821989;

  public static int resSm = 2131822042;

  public static int resSn = 2131822098;

  public static int resSo = 2131822149;

  public static int resSp = 2131822215;

  public static int resSq = 2131822268;

  public static int resSr = 2131822320;

  public static int resSs = 2131822374;

  /**
   * The T group, resT 2131820618 to resTs 2131822375, is one above S in every column.
   */
  public static int resT = 2131820618;

  public static int resT0 = 2131820674;

  public static int resT1 = 2131820728;

  public static int resT2 = 2131820780;

  public static int resT3 = 2131820832;

  public static int resT4 = 2131820891;

  public static int resT5 = 2131820943;

  public static int resT6 = 2131821016;

  public static int resT7 = 2131821071;

  public static int resT8 = 2131821148;

  public static int resT9 = 2131821200;

  public static int resTa = 2131821304;

  public static int resTb = 2131821357;

  public static int resTc = 2131821416;

  public static int resTd = 2131821477;

  public static int resTe = 2131821617;

  public static int resTf = 2131821668;

  public static int resTg = 2131821722;

  public static int resTh = 2131821774;

  public static int resTi = 2131821826;

  public static int resTj = 2131821878;

  public static int resTk = 2131821935;

  public static int resTl = 2131821990;

  public static int resTm = 2131822043;

  public static int resTn = 2131822099;

  public static int resTo = 2131822150;

  public static int resTp = 2131822216;

  public static int resTq = 2131822269;

  public static int resTr = 2131822321;

  public static int resTs = 2131822375;

  /**
   * The U group, resU 2131820619 to resUs 2131822376, is one above T in every column. These values
   * lie far outside the Integer cache range of -128 to 127, so two boxed Integer objects holding
   * the same ID need not be the same object; compare them with equals or after unboxing, not with
   * ==.
   */
  public static int resU = 2131820619;

  public static int resU0 = 2131820675;

  public static int resU1 = 2131820729;

  public static int resU2 = 2131820781;

  public static int resU3 = 2131820833;

  public static int resU4 = 2131820892;

  public static int resU5 = 2131820944;

  public static int resU6 = 2131821017;

  public static int resU7 = 2131821072;

  public static int resU8 = 2131821149;

  public static int resU9 = 2131821201;

  public static int resUa = 2131821305;

  public static int resUb = 2131821358;

  public static int resUc = 2131821417;

  public static int resUd = 2131821478;

  public static int resUe = 2131821618;

  public static int resUf = 2131821669;

  public static int resUg = 2131821723;

  public static int resUh = 2131821775;

  public static int resUi = 2131821827;

  public static int resUj = 2131821879;

  public static int resUk = 2131821936;

  public static int resUl = 2131821991;

  public static int resUm = 2131822044;

  public static int resUn = 2131822100;

  public static int resUo = 2131822151;

  public static int resUp = 2131822217;

  public static int resUq = 2131822270;

  public static int resUr = 2131822322;

  public static int resUs = 2131822376;

  /**
   * resV is 2131820620. The V group departs from U in two columns, c and s.
   */
  public static int resV = 2131820620;

  public static int resV0 = 2131820676;

  public static int resV1 = 2131820730;

  public static int resV2 = 2131820782;

  public static int resV3 = 2131820834;

  public static int resV4 = 2131820893;

  public static int resV5 = 2131820945;

  public static int resV6 = 2131821018;

  public static int resV7 = 2131821073;

  public static int resV8 = 2131821150;

  public static int resV9 = 2131821202;

  public static int resVa = 2131821306;

  public static int resVb = 2131821359;

  /**
   * resVc is eight above resUc, 2131821425 against 2131821417.
   */
  public static int resVc = 2131821425;

  public static int resVd = 2131821479;

  public static int resVe = 2131821619;

  public static int resVf = 2131821670;

  public static int resVg = 2131821724;

  public static int resVh = 2131821776;

  public static int resVi = 2131821828;

  public static int resVj = 2131821880;

  public static int resVk = 2131821937;

  public static int resVl = 2131821992;

  public static int resVm = 2131822045;

  public static int resVn = 2131822101;

  public static int resVo = 2131822152;

  public static int resVp = 2131822218;

  public static int resVq = 2131822271;

  public static int resVr = 2131822323;

  /**
   * resVs is five above resUs, 2131822381 against 2131822376, and the W, X and Y s fields follow
   * it one apart.
   */
  public static int resVs = 2131822381;

  /**
   * resW is 2131820621. The W group is one above V except in the 6 column.
   */
  public static int resW = 2131820621;

  public static int resW0 = 2131820677;

  public static int resW1 = 2131820731;

  public static int resW2 = 2131820783;

  public static int resW3 = 2131820835;

  public static int resW4 = 2131820894;

  public static int resW5 = 2131820946;

  /**
   * resW6 is four above resV6, 2131821022 against 2131821018.
   */
  public static int resW6 = 2131821022;

  public static int resW7 = 2131821074;

  public static int resW8 = 2131821151;

  public static int resW9 = 2131821203;

  public static int resWa = 2131821307;

  public static int resWb = 2131821360;

  public static int resWc = 2131821426;

  public static int resWd = 2131821480;

  public static int resWe = 2131821620;

  public static int resWf = 2131821671;

  public static int resWg = 2131821725;

  public static int resWh = 2131821777;

  public static int resWi = 2131821829;

  public static int resWj = 2131821881;

  public static int resWk = 2131821938;

  public static int resWl = 2131821993;

  public static int resWm = 2131822046;

  public static int resWn = 2131822102;

  public static int resWo = 2131822153;

  public static int resWp = 2131822219;

  public static int resWq = 2131822272;

  public static int resWr = 2131822324;

  public static int resWs = 2131822382;

  /**
   * resX, 2131820622, ends the run of bare uppercase values that rise by one from resA. Every X
   * value is one above the W value with the same suffix.
   */
  public static int resX = 2131820622;

  public static int resX0 = 2131820678;

  public static int resX1 = 2131820732;

  public static int resX2 = 2131820784;

  public static int resX3 = 2131820836;

  public static int resX4 = 2131820895;

  public static int resX5 = 2131820947;

  public static int resX6 = 2131821023;

  public static int resX7 = 2131821075;

  public static int resX8 = 2131821152;

  public static int resX9 = 2131821204;

  public static int resXa = 2131821308;

  public static int resXb = 2131821361;

  public static int resXc = 2131821427;

  public static int resXd = 2131821481;

  public static int resXe = 2131821621;

  public static int resXf = 2131821672;

  public static int resXg = 2131821726;

  public static int resXh = 2131821778;

  public static int resXi = 2131821830;

  public static int resXj = 2131821882;

  public static int resXk = 2131821939;

  public static int resXl = 2131821994;

  public static int resXm = 2131822047;

  public static int resXn = 2131822103;

  public static int resXo = 2131822154;

  public static int resXp = 2131822220;

  public static int resXq = 2131822273;

  public static int resXr = 2131822325;

  public static int resXs = 2131822383;

  /**
   * resY is four above resX, 2131820626 against 2131820622. All other Y values are one above their
   * X counterparts, up to resYs 2131822384, the largest value in the class.
   */
  public static int resY = 2131820626;

  public static int resY0 = 2131820679;

  public static int resY1 = 2131820733;

  public static int resY2 = 2131820785;

  public static int resY3 = 2131820837;

  public static int resY4 = 2131820896;

  public static int resY5 = 2131820948;

  public static int resY6 = 2131821024;

  public static int resY7 = 2131821076;

  public static int resY8 = 2131821153;

  public static int resY9 = 2131821205;

  public static int resYa = 2131821309;

  public static int resYb = 2131821362;

  public static int resYc = 2131821428;

  public static int resYd = 2131821482;

  public static int resYe = 2131821622;

  public static int resYf = 2131821673;

  public static int resYg = 2131821727;

  public static int resYh = 2131821779;

  public static int resYi = 2131821831;

  public static int resYj = 2131821883;

  public static int resYk = 2131821940;

  public static int resYl = 2131821995;

  public static int resYm = 2131822048;

  public static int resYn = 2131822104;

  public static int resYo = 2131822155;

  public static int resYp = 2131822221;

  public static int resYq = 2131822274;

  public static int resYr = 2131822326;

  public static int resYs = 2131822384;

  /**
   * resZ, 2131820627, is the largest bare value; the next value in numeric order, resa0
   * 2131820629, opens the 0 column.
   */
  public static int resZ = 2131820627;

  public static int resZ0 = 2131820680;

  public static int resZ1 = 2131820734;

  public static int resZ2 = 2131820786;

  public static int resZ3 = 2131820838;

  public static int resZ4 = 2131820897;

  public static int resZ5 = 2131820949;

  public static int resZ6 = 2131821025;

  public static int resZ7 = 2131821077;

  public static int resZ8 = 2131821154;

  public static int resZ9 = 2131821206;

  public static int resZa = 2131821310;

  public static int resZb = 2131821363;

  public static int resZc = 2131821429;

  public static int resZd = 2131821483;

  public static int resZe = 2131821623;

  public static int resZf = 2131821674;

  public static int resZg = 2131821728;

  public static int resZh = 2131821780;

  public static int resZi = 2131821832;

  public static int resZj = 2131821884;

  public static int resZk = 2131821941;

  public static int resZl = 2131821996;

  public static int resZm = 2131822049;

  public static int resZn = 2131822105;

  public static int resZo = 2131822156;

  public static int resZp = 2131822222;

  public static int resZq = 2131822275;

  /**
   * resZr, 2131822327, is the last field of the Z group and the top of the r column; resas
   * 2131822328 comes next in numeric order and opens the s column.
   */
  public static int resZr = 2131822327;

  /**
   * resa, 2131820571, is the smallest value declared here, so every ID lies in 2131820571 to
   * 2131822384, a span of 1813. Subtracting any two therefore stays well within int, but adding
   * two overflows: 2131820571 plus itself is 4263641142, above Integer.MAX_VALUE 2147483647, and
   * wraps to -31326154.
   */
  public static int resa = 2131820571;

  public static int resa0 = 2131820629;

  public static int resa1 = 2131820681;

  public static int resa2 = 2131820735;

  public static int resa3 = 2131820787;

  public static int resa4 = 2131820839;

  public static int resa5 = 2131820898;

  public static int resa6 = 2131820950;

  public static int resa7 = 2131821026;

  public static int resa8 = 2131821078;

  public static int resa9 = 2131821155;

  public static int resaa = 2131821207;

  public static int resab = 2131821311;

  public static int resac = 2131821364;

  public static int resad = 2131821430;

  public static int resae = 2131821484;

  public static int resaf = 2131821624;

  public static int resag = 2131821675;

  public static int resah = 2131821729;

  public static int resai = 2131821781;

  public static int resaj = 2131821833;

  public static int resak = 2131821885;

  public static int resal = 2131821942;

  public static int resam = 2131821997;

  public static int resan = 2131822050;

  public static int resao = 2131822106;

  public static int resap = 2131822157;

  public static int resaq = 2131822223;

  public static int resar = 2131822276;

  public static int resas = 2131822328;

  /**
   * Each b value is one above the a value with the same suffix, from resb 2131820572 to resbs
   * 2131822329.
   */
  public static int resb = 2131820572;

  public static int resb0 = 2131820630;

  public static int resb1 = 2131820682;

  public static int resb2 = 2131820736;

  public static int resb3 = 2131820788;

  public static int resb4 = 2131820840;

  public static int resb5 = 2131820899;

  public static int resb6 = 2131820951;

  public static int resb7 = 2131821027;

  public static int resb8 = 2131821079;

  public static int resb9 = 2131821156;

  public static int resba = 2131821208;

  public static int resbb = 2131821312;

  public static int resbc = 2131821365;

  public static int resbd = 2131821431;

  public static int resbe = 2131821485;

  public static int resbf = 2131821625;

  public static int resbg = 2131821676;

  public static int resbh = 2131821730;

  public static int resbi = 2131821782;

  public static int resbj = 2131821834;

  public static int resbk = 2131821886;

  public static int resbl = 2131821943;

  public static int resbm = 2131821998;

  public static int resbn = 2131822051;

  public static int resbo = 2131822107;

  public static int resbp = 2131822158;

  public static int resbq = 2131822224;

  public static int resbr = 2131822277;

  public static int resbs = 2131822329;

  /**
   * Each c value is one above the b value with the same suffix, from resc 2131820573 to rescs
   * 2131822330.
   */
  public static int resc = 2131820573;

  public static int resc0 = 2131820631;

  public static int resc1 = 2131820683;

  public static int resc2 = 2131820737;

  public static int resc3 = 2131820789;

  public static int resc4 = 2131820841;

  public static int resc5 = 2131820900;

  public static int resc6 = 2131820952;

  public static int resc7 = 2131821028;

  public static int resc8 = 2131821080;

  public static int resc9 = 2131821157;

  public static int resca = 2131821209;

  public static int rescb = 2131821313;

  public static int rescc = 2131821366;

  public static int rescd = 2131821432;

  public static int resce = 2131821486;

  public static int rescf = 2131821626;

  public static int rescg = 2131821677;

  public static int resch = 2131821731;

  public static int resci = 2131821783;

  public static int rescj = 2131821835;

  public static int resck = 2131821887;

  public static int rescl = 2131821944;

  public static int rescm = 2131821999;

  public static int rescn = 2131822052;

  public static int resco = 2131822108;

  public static int rescp = 2131822159;

  public static int rescq = 2131822225;

  public static int rescr = 2131822278;

  public static int rescs = 2131822330;

  /**
   * Each d value is one above the c value with the same suffix, from resd 2131820574 to resds
   * 2131822331.
   */
  public static int resd = 2131820574;

  public static int resd0 = 2131820632;

  public static int resd1 = 2131820684;

  public static int resd2 = 2131820738;

  public static int resd3 = 2131820790;

  public static int resd4 = 2131820842;

  public static int resd5 = 2131820901;

  public static int resd6 = 2131820953;

  public static int resd7 = 2131821029;

  public static int resd8 = 2131821081;

  public static int resd9 = 2131821158;

  public static int resda = 2131821210;

  public static int resdb = 2131821314;

  public static int resdc = 2131821367;

  public static int resdd = 2131821433;

  public static int resde = 2131821487;

  public static int resdf = 2131821627;

  public static int resdg = 2131821678;

  public static int resdh = 2131821732;

  public static int resdi = 2131821784;

  public static int resdj = 2131821836;

  public static int resdk = 2131821888;

  public static int resdl = 2131821945;

  public static int resdm = 2131822000;

  public static int resdn = 2131822053;

  public static int resdp = 2131822160;

  public static int resdq = 2131822226;

  public static int resdr = 2131822279;

  public static int resds = 2131822331;

  /**
   * rese is 2131820575. The e group is one above d in each column except g.
   */
  public static int rese = 2131820575;

  public static int rese0 = 2131820633;

  public static int rese1 = 2131820685;

  public static int rese2 = 2131820739;

  public static int rese3 = 2131820791;

  public static int rese4 = 2131820843;

  public static int rese5 = 2131820902;

  public static int rese6 = 2131820954;

  public static int rese7 = 2131821030;

  public static int rese8 = 2131821082;

  public static int rese9 = 2131821159;

  public static int resea = 2131821211;

  public static int reseb = 2131821315;

  public static int resec = 2131821368;

  public static int resed = 2131821434;

  public static int resee = 2131821488;

  public static int resef = 2131821628;

  /**
   * reseg is three above resdg, 2131821681 against 2131821678.
   */
  public static int reseg = 2131821681;

  public static int reseh = 2131821733;

  public static int resei = 2131821785;

  public static int resej = 2131821837;

  public static int resek = 2131821889;

  public static int resel = 2131821946;

  public static int resem = 2131822001;

  public static int resen = 2131822054;

  public static int reseo = 2131822109;

  public static int resep = 2131822161;

  public static int reseq = 2131822227;

  public static int reser = 2131822280;

  public static int reses = 2131822332;

  /**
   * The f group, resf 2131820576 to resfs 2131822333, is one above e in every column.
   */
  public static int resf = 2131820576;

  public static int resf0 = 2131820634;

  public static int resf1 = 2131820686;

  public static int resf2 = 2131820740;

  public static int resf3 = 2131820792;

  public static int resf4 = 2131820844;

  public static int resf5 = 2131820903;

  public static int resf6 = 2131820955;

  public static int resf7 = 2131821031;

  public static int resf8 = 2131821083;

  public static int resf9 = 2131821160;

  public static int resfa = 2131821212;

  public static int resfb = 2131821316;

  public static int resfc = 2131821369;

  public static int resfd = 2131821435;

  public static int resfe = 2131821489;

  public static int resff = 2131821629;

  public static int resfg = 2131821682;

  public static int resfh = 2131821734;

  public static int resfi = 2131821786;

  public static int resfj = 2131821838;

  public static int resfk = 2131821890;

  public static int resfl = 2131821947;

  public static int resfm = 2131822002;

  public static int resfn = 2131822055;

  public static int resfo = 2131822110;

  public static int resfp = 2131822162;

  public static int resfq = 2131822228;

  public static int resfr = 2131822281;

  public static int resfs = 2131822333;

  /**
   * resg is two above resf, 2131820578 against 2131820576, the first break in the bare lowercase
   * run, which otherwise climbs by one from resa 2131820571.
   */
  public static int resg = 2131820578;

  public static int resg0 = 2131820635;

  public static int resg1 = 2131820687;

  public static int resg2 = 2131820741;

  public static int resg3 = 2131820793;

  public static int resg4 = 2131820845;

  public static int resg5 = 2131820904;

  public static int resg6 = 2131820956;

  public static int resg7 = 2131821032;

  public static int resg8 = 2131821084;

  public static int resg9 = 2131821161;

  public static int resga = 2131821213;

  public static int resgb = 2131821317;

  /**
   * resgc is eight above resfc, 2131821377 against 2131821369, though resgd is back to one above
   * resfd.
   */
  public static int resgc = 2131821377;

  public static int resgd = 2131821436;

  public static int resge = 2131821490;

  public static int resgf = 2131821630;

  public static int resgg = 2131821683;

  public static int resgh = 2131821735;

  public static int resgi = 2131821787;

  public static int resgj = 2131821839;

  public static int resgk = 2131821891;

  public static int resgl = 2131821948;

  public static int resgm = 2131822003;

  public static int resgn = 2131822056;

  public static int resgo = 2131822111;

  public static int resgp = 2131822163;

  public static int resgq = 2131822229;

  public static int resgr = 2131822282;

  public static int resgs = 2131822334;

  /**
   * resh is 2131820579. The h group is one above g except in the n column.
   */
  public static int resh = 2131820579;

  public static int resh0 = 2131820636;

  public static int resh1 = 2131820688;

  public static int resh2 = 2131820742;

  public static int resh3 = 2131820794;

  public static int resh4 = 2131820846;

  public static int resh5 = 2131820905;

  public static int resh6 = 2131820957;

  public static int resh7 = 2131821033;

  public static int resh8 = 2131821085;

  public static int resh9 = 2131821162;

  public static int resha = 2131821214;

  public static int reshb = 2131821318;

  public static int reshc = 2131821378;

  public static int reshd = 2131821437;

  public static int reshe = 2131821491;

  public static int reshf = 2131821631;

  public static int reshg = 2131821684;

  public static int reshh = 2131821736;

  public static int reshi = 2131821788;

  public static int reshj = 2131821840;

  public static int reshk = 2131821892;

  public static int reshl = 2131821949;

  public static int reshm = 2131822004;

  /**
   * reshn is five above resgn, 2131822061 against 2131822056.
   */
  public static int reshn = 2131822061;

  public static int resho = 2131822112;

  public static int reshp = 2131822164;

  public static int reshq = 2131822230;

  public static int reshr = 2131822283;

  public static int reshs = 2131822335;

  /**
   * Each i value is one above the h value with the same suffix, from resi 2131820580 to resis
   * 2131822336. Taken as raw ints the IDs are far too large to index an array, but subtracting
   * resa 2131820571 maps the whole set onto 0 to 1813.
   */
  public static int resi = 2131820580;

  public static int resi0 = 2131820637;

  public static int resi1 = 2131820689;

  public static int resi2 = 2131820743;

  public static int resi3 = 2131820795;

  public static int resi4 = 2131820847;

  public static int resi5 = 2131820906;

  public static int resi6 = 2131820958;

  public static int resi7 = 2131821034;

  public static int resi8 = 2131821086;

  public static int resi9 = 2131821163;

  public static int resia = 2131821215;

  public static int resib = 2131821319;

  public static int resic = 2131821379;

  public static int resid = 2131821438;

  public static int resie = 2131821492;

  public static int resig = 2131821685;

  public static int resih = 2131821737;

  public static int resii = 2131821789;

  public static int resij = 2131821841;

  public static int resik = 2131821893;

  public static int resil = 2131821950;

  public static int resim = 2131822005;

  public static int resin = 2131822062;

  public static int resio = 2131822113;

  public static int resip = 2131822165;

  public static int resiq = 2131822231;

  public static int resir = 2131822284;

  public static int resis = 2131822336;

  /**
   * resj is 2131820581. The j group is one above i except in the l column.
   */
  public static int resj = 2131820581;

  public static int resj0 = 2131820638;

  public static int resj1 = 2131820690;

  public static int resj2 = 2131820744;

  public static int resj3 = 2131820796;

  public static int resj4 = 2131820848;

  public static int resj5 = 2131820907;

  public static int resj6 = 2131820959;

  public static int resj7 = 2131821035;

  public static int resj8 = 2131821087;

  public static int resj9 = 2131821164;

  public static int resja = 2131821216;

  public static int resjb = 2131821320;

  public static int resjc = 2131821380;

  public static int resjd = 2131821439;

  public static int resje = 2131821493;

  public static int resjf = 2131821632;

  public static int resjg = 2131821686;

  public static int resjh = 2131821738;

  public static int resji = 2131821790;

  public static int resjj = 2131821842;

  public static int resjk = 2131821894;

  /**
   * resjl is two above resil, 2131821952 against 2131821950.
   */
  public static int resjl = 2131821952;

  public static int resjm = 2131822006;

  public static int resjn = 2131822063;

  public static int resjo = 2131822114;

  public static int resjp = 2131822166;

  public static int resjq = 2131822232;

  public static int resjr = 2131822285;

  public static int resjs = 2131822337;

  /**
   * The k group, resk 2131820582 to resks 2131822338, is one above j in every column.
   */
  public static int resk = 2131820582;

  public static int resk0 = 2131820639;

  public static int resk1 = 2131820691;

  public static int resk2 = 2131820745;

  public static int resk3 = 2131820797;

  public static int resk4 = 2131820849;

  public static int resk5 = 2131820908;

  public static int resk6 = 2131820960;

  public static int resk7 = 2131821036;

  public static int resk8 = 2131821088;

  public static int resk9 = 2131821165;

  public static int reska = 2131821217;

  public static int reskb = 2131821321;

  public static int reskc = 2131821381;

  public static int reskd = 2131821440;

  public static int reske = 2131821494;

  public static int reskf = 2131821633;

  public static int reskg = 2131821687;

  public static int reskh = 2131821739;

  public static int reski = 2131821791;

  public static int reskj = 2131821843;

  public static int reskk = 2131821895;

  public static int reskl = 2131821953;

  public static int reskm = 2131822007;

  public static int reskn = 2131822064;

  public static int resko = 2131822115;

  public static int reskp = 2131822167;

  public static int reskq = 2131822233;

  public static int reskr = 2131822286;

  public static int resks = 2131822338;

  /**
   * The l group, resl 2131820583 to resls 2131822339, is one above k in every column.
   */
  public static int resl = 2131820583;

  public static int resl0 = 2131820640;

  public static int resl1 = 2131820692;

  public static int resl2 = 2131820746;

  public static int resl3 = 2131820798;

  public static int resl4 = 2131820850;

  public static int resl5 = 2131820909;

  public static int resl6 = 2131820961;

  public static int resl7 = 2131821037;

  public static int resl8 = 2131821089;

  public static int resl9 = 2131821166;

  public static int resla = 2131821218;

  public static int reslb = 2131821322;

  public static int reslc = 2131821382;

  public static int resld = 2131821441;

  public static int resle = 2131821495;

  public static int reslf = 2131821634;

  public static int reslg = 2131821688;

  public static int reslh = 2131821740;

  public static int resli = 2131821792;

  public static int reslj = 2131821844;

  public static int reslk = 2131821896;

  public static int resll = 2131821954;

  public static int reslm = 2131822008;

  public static int resln = 2131822065;

  public static int reslo = 2131822116;

  public static int reslp = 2131822168;

  public static int reslq = 2131822234;

  public static int reslr = 2131822287;

  public static int resls = 2131822339;

  /**
   * resm is 2131820584. The m group is one above l except in the k column.
   */
  public static int resm = 2131820584;

  public static int resm0 = 2131820641;

  public static int resm1 = 2131820693;

  public static int resm2 = 2131820747;

  public static int resm3 = 2131820799;

  public static int resm4 = 2131820851;

  public static int resm5 = 2131820910;

  public static int resm6 = 2131820962;

  public static int resm7 = 2131821038;

  public static int resm8 = 2131821090;

  public static int resm9 = 2131821167;

  public static int resma = 2131821219;

  public static int resmb = 2131821323;

  public static int resmc = 2131821383;

  public static int resmd = 2131821442;

  public static int resme = 2131821496;

  public static int resmf = 2131821635;

  public static int resmg = 2131821689;

  public static int resmh = 2131821741;

  public static int resmi = 2131821793;

  public static int resmj = 2131821845;

  /**
   * resmk is three above reslk, 2131821899 against 2131821896.
   */
  public static int resmk = 2131821899;

  public static int resml = 2131821955;

  public static int resmm = 2131822009;

  public static int resmn = 2131822066;

  public static int resmo = 2131822117;

  public static int resmp = 2131822169;

  public static int resmq = 2131822235;

  public static int resmr = 2131822288;

  public static int resms = 2131822340;

  /**
   * resn is 2131820585. The n group is one above m except in the s column.
   */
  public static int resn = 2131820585;

  public static int resn0 = 2131820642;

  public static int resn1 = 2131820694;

  public static int resn2 = 2131820748;

  public static int resn3 = 2131820800;

  public static int resn4 = 2131820852;

  public static int resn5 = 2131820911;

  public static int resn6 = 2131820963;

  public static int resn7 = 2131821039;

  public static int resn8 = 2131821091;

  public static int resn9 = 2131821168;

  public static int resna = 2131821220;

  public static int resnb = 2131821324;

  public static int resnc = 2131821384;

  public static int resnd = 2131821443;

  public static int resne = 2131821497;

  public static int resnf = 2131821636;

  public static int resng = 2131821690;

  public static int resnh = 2131821742;

  public static int resni = 2131821794;

  public static int resnj = 2131821846;

  public static int resnk = 2131821900;

  public static int resnl = 2131821956;

  public static int resnm = 2131822010;

  public static int resnn = 2131822067;

  public static int resno = 2131822118;

  public static int resnp = 2131822170;

  public static int resnq = 2131822236;

  public static int resnr = 2131822289;

  /**
   * resns is three above resms, 2131822343 against 2131822340.
   */
  public static int resns = 2131822343;

  /**
   * reso is 2131820586. The o group departs from n in the 6 and e columns.
   */
  public static int reso = 2131820586;

  public static int reso0 = 2131820643;

  public static int reso1 = 2131820695;

  public static int reso2 = 2131820749;

  public static int reso3 = 2131820801;

  public static int reso4 = 2131820853;

  public static int reso5 = 2131820912;

  /**
   * reso6 is three above resn6, 2131820966 against 2131820963.
   */
  public static int reso6 = 2131820966;

  public static int reso7 = 2131821040;

  public static int reso8 = 2131821092;

  public static int reso9 = 2131821169;

  public static int resoa = 2131821221;

  public static int resob = 2131821325;

  public static int resoc = 2131821385;

  public static int resod = 2131821444;

  /**
   * resoe is 87 above resne, 2131821584 against 2131821497, the widest step between neighbouring
   * letters in any one column. Every later e value, through resZe 2131821623, climbs from this
   * higher base.
   */
  public static int resoe = 2131821584;

  public static int resof = 2131821637;

  public static int resog = 2131821691;

  public static int resoh = 2131821743;

  public static int resoi = 2131821795;

  public static int resoj = 2131821847;

  public static int resok = 2131821901;

  public static int resol = 2131821957;

  public static int resom = 2131822011;

  public static int reson = 2131822068;

  public static int resoo = 2131822119;

  public static int resop = 2131822171;

  public static int resoq = 2131822237;

  public static int resor = 2131822290;

  public static int resos = 2131822344;

  /**
   * resp is two above reso, 2131820588 against 2131820586, the second break in the bare lowercase
   * run; all other p values are one above their o counterparts.
   */
  public static int resp = 2131820588;

  public static int resp0 = 2131820644;

  public static int resp1 = 2131820696;

  public static int resp2 = 2131820750;

  public static int resp3 = 2131820802;

  public static int resp4 = 2131820854;

  public static int resp5 = 2131820913;

  public static int resp6 = 2131820967;

  public static int resp7 = 2131821041;

  public static int resp8 = 2131821093;

  public static int resp9 = 2131821170;

  public static int respa = 2131821222;

  public static int respb = 2131821326;

  public static int respc = 2131821386;

  public static int respd = 2131821445;

  public static int respe = 2131821585;

  public static int respf = 2131821638;

  public static int respg = 2131821692;

  public static int resph = 2131821744;

  public static int respi = 2131821796;

  public static int respj = 2131821848;

  public static int respk = 2131821902;

  public static int respl = 2131821958;

  public static int respm = 2131822012;

  public static int respn = 2131822069;

  public static int respo = 2131822120;

  public static int respp = 2131822172;

  public static int respq = 2131822238;

  public static int respr = 2131822291;

  public static int resps = 2131822345;

  /**
   * The q group, resq 2131820589 to resqs 2131822346, is one above p in every column.
   */
  public static int resq = 2131820589;

  public static int resq0 = 2131820645;

  public static int resq1 = 2131820697;

  public static int resq2 = 2131820751;

  public static int resq3 = 2131820803;

  public static int resq4 = 2131820855;

  public static int resq5 = 2131820914;

  public static int resq6 = 2131820968;

  public static int resq7 = 2131821042;

  public static int resq8 = 2131821094;

  public static int resq9 = 2131821171;

  public static int resqa = 2131821223;

  public static int resqb = 2131821327;

  public static int resqc = 2131821387;

  public static int resqd = 2131821446;

  public static int resqe = 2131821586;

  public static int resqf = 2131821639;

  public static int resqg = 2131821693;

  public static int resqh = 2131821745;

  public static int resqi = 2131821797;

  public static int resqj = 2131821849;

  public static int resqk = 2131821903;

  public static int resql = 2131821959;

  public static int resqm = 2131822013;

  public static int resqn = 2131822070;

  public static int resqo = 2131822121;

  public static int resqp = 2131822173;

  public static int resqq = 2131822239;

  public static int resqr = 2131822292;

  public static int resqs = 2131822346;

  /**
   * resr is 2131820590. The r group departs from q in the 1 and p columns.
   */
  public static int resr = 2131820590;

  public static int resr0 = 2131820646;

  /**
   * resr1 is two above resq1, 2131820699 against 2131820697.
   */
  public static int resr1 = 2131820699;

  public static int resr2 = 2131820752;

  public static int resr3 = 2131820804;

  public static int resr4 = 2131820856;

  public static int resr5 = 2131820915;

  public static int resr6 = 2131820969;

  public static int resr7 = 2131821043;

  public static int resr8 = 2131821095;

  public static int resr9 = 2131821172;

  public static int resra = 2131821224;

  public static int resrb = 2131821328;

  public static int resrc = 2131821388;

  public static int resrd = 2131821447;

  public static int resre = 2131821587;

  public static int resrf = 2131821640;

  public static int resrg = 2131821694;

  public static int resrh = 2131821746;

  public static int resri = 2131821798;

  public static int resrj = 2131821850;

  public static int resrk = 2131821904;

  public static int resrl = 2131821960;

  public static int resrm = 2131822014;

  public static int resrn = 2131822071;

  public static int resro = 2131822122;

  /**
   * resrp is eight above resqp, 2131822181 against 2131822173, while resrq is back to one above
   * resqq.
   */
  public static int resrp = 2131822181;

  public static int resrq = 2131822240;

  public static int resrr = 2131822293;

  public static int resrs = 2131822347;

  /**
   * The s group, ress 2131820591 to resss 2131822348, is one above r in every column.
   */
  public static int ress = 2131820591;

  public static int ress0 = 2131820647;

  public static int ress1 = 2131820700;

  public static int ress2 = 2131820753;

  public static int ress3 = 2131820805;

  public static int ress4 = 2131820857;

  public static int ress5 = 2131820916;

  public static int ress6 = 2131820970;

  public static int ress7 = 2131821044;

  public static int ress8 = 2131821096;

  public static int ress9 = 2131821173;

  public static int ressa = 2131821225;

  public static int ressb = 2131821329;

  public static int ressc = 2131821389;

  public static int ressd = 2131821448;

  public static int resse = 2131821588;

  public static int ressf = 2131821641;

  public static int ressg = 2131821695;

  public static int ressh = 2131821747;

  public static int ressi = 2131821799;

  public static int ressj = 2131821851;

  public static int ressk = 2131821905;

  public static int ressl = 2131821961;

  public static int ressm = 2131822015;

  public static int ressn = 2131822072;

  public static int resso = 2131822123;

  public static int ressp = 2131822182;

  public static int ressq = 2131822241;

  public static int ressr = 2131822294;

  public static int resss = 2131822348;

  /**
   * rest is 2131820592, and the t group is one above s in every column. Every initializer in the
   * class is a plain literal that refers to no other field, so moving declarations changes no
   * stored value, only how file order lines up with numeric order.
   */
  public static int rest = 2131820592;

  public static int rest0 = 2131820648;

  public static int rest1 = 2131820701;

  public static int rest2 = 2131820754;

  public static int rest3 = 2131820806;

  public static int rest4 = 2131820858;

  public static int rest5 = 2131820917;

  public static int rest6 = 2131820971;

  public static int rest7 = 2131821045;

  public static int rest8 = 2131821097;

  public static int rest9 = 2131821174;

  public static int resta = 2131821226;

  public static int restb = 2131821330;

  public static int restc = 2131821390;

  public static int restd = 2131821449;

  public static int reste = 2131821589;

  public static int restf = 2131821642;

  public static int restg = 2131821696;

  public static int resth = 2131821748;

  public static int resti = 2131821800;

  public static int restj = 2131821852;

  public static int restk = 2131821906;

  public static int restl = 2131821962;

  public static int restm = 2131822016;

  public static int restn = 2131822073;

  public static int resto = 2131822124;

  public static int restp = 2131822183;

  public static int restq = 2131822242;

  public static int restr = 2131822295;

  public static int rests = 2131822349;

  /**
   * The u group, resu 2131820593 to resus 2131822350, is one above t in every column.
   */
  public static int resu = 2131820593;

  public static int resu0 = 2131820649;

  public static int resu1 = 2131820702;

  public static int resu2 = 2131820755;

  public static int resu3 = 2131820807;

  public static int resu4 = 2131820859;

  public static int resu5 = 2131820918;

  public static int resu6 = 2131820972;

  public static int resu7 = 2131821046;

  public static int resu8 = 2131821098;

  public static int resu9 = 2131821175;

  public static int resua = 2131821227;

  public static int resub = 2131821331;

  public static int resuc = 2131821391;

  public static int resud = 2131821450;

  public static int resue = 2131821590;

  public static int resuf = 2131821643;

  public static int resug = 2131821697;

  public static int resuh = 2131821749;

  public static int resui = 2131821801;

  public static int resuj = 2131821853;

  public static int resuk = 2131821907;

  public static int resul = 2131821963;

  public static int resum = 2131822017;

  public static int resun = 2131822074;

  public static int resuo = 2131822125;

  public static int resup = 2131822184;

  public static int resuq = 2131822243;

  public static int resur = 2131822296;

  public static int resus = 2131822350;

  /**
   * The v group, resv 2131820594 to resvs 2131822351, is one above u in every column.
   */
  public static int resv = 2131820594;

  public static int resv0 = 2131820650;

  public static int resv1 = 2131820703;

  public static int resv2 = 2131820756;

  public static int resv3 = 2131820808;

  public static int resv4 = 2131820860;

  public static int resv5 = 2131820919;

  public static int resv6 = 2131820973;

  public static int resv7 = 2131821047;

  public static int resv8 = 2131821099;

  public static int resv9 = 2131821176;

  public static int resva = 2131821228;

  public static int resvb = 2131821332;

  public static int resvc = 2131821392;

  public static int resvd = 2131821451;

  public static int resve = 2131821591;

  public static int resvf = 2131821644;

  public static int resvg = 2131821698;

  public static int resvh = 2131821750;

  public static int resvi = 2131821802;

  public static int resvj = 2131821854;

  public static int resvk = 2131821908;

  public static int resvl = 2131821964;

  public static int resvm = 2131822018;

  public static int resvn = 2131822075;

  public static int resvo = 2131822126;

  public static int resvp = 2131822185;

  public static int resvq = 2131822244;

  public static int resvr = 2131822297;

  public static int resvs = 2131822351;

  /**
   * The w group, resw 2131820595 to resws 2131822352, is one above v in every column.
   */
  public static int resw = 2131820595;

  public static int resw0 = 2131820651;

  public static int resw1 = 2131820704;

  public static int resw2 = 2131820757;

  public static int resw3 = 2131820809;

  public static int resw4 = 2131820861;

  public static int resw5 = 2131820920;

  public static int resw6 = 2131820974;

  public static int resw7 = 2131821048;

  public static int resw8 = 2131821100;

  public static int resw9 = 2131821177;

  public static int reswa = 2131821229;

  public static int reswb = 2131821333;

  public static int reswc = 2131821393;

  public static int reswd = 2131821452;

  public static int reswe = 2131821592;

  public static int reswf = 2131821645;

  public static int reswg = 2131821699;

  public static int reswh = 2131821751;

  public static int reswi = 2131821803;

  public static int reswj = 2131821855;

  public static int reswk = 2131821909;

  public static int reswl = 2131821965;

  public static int reswm = 2131822019;

  public static int reswn = 2131822076;

  public static int reswo = 2131822127;

  public static int reswp = 2131822186;

  public static int reswq = 2131822245;

  public static int reswr = 2131822298;

  public static int resws = 2131822352;

  /**
   * The x group, resx 2131820596 to resxs 2131822353, is one above w in every column.
   */
  public static int resx = 2131820596;

  public static int resx0 = 2131820652;

  public static int resx1 = 2131820705;

  public static int resx2 = 2131820758;

  public static int resx3 = 2131820810;

  public static int resx4 = 2131820862;

  public static int resx5 = 2131820921;

  public static int resx6 = 2131820975;

  public static int resx7 = 2131821049;

  public static int resx8 = 2131821101;

  public static int resx9 = 2131821178;

  public static int resxa = 2131821230;

  public static int resxb = 2131821334;

  public static int resxc = 2131821394;

  public static int resxd = 2131821453;

  public static int resxe = 2131821593;

  public static int resxf = 2131821646;

  public static int resxg = 2131821700;

  public static int resxh = 2131821752;

  public static int resxi = 2131821804;

  public static int resxj = 2131821856;

  public static int resxk = 2131821910;

  public static int resxl = 2131821966;

  public static int resxm = 2131822020;

  public static int resxn = 2131822077;

  public static int resxo = 2131822128;

  public static int resxp = 2131822187;

  public static int resxq = 2131822246;

  public static int resxr = 2131822299;

  public static int resxs = 2131822353;

  /**
   * resy is 2131820597. The y group departs from x only in the 6 and 8 columns.
   */
  public static int resy = 2131820597;

  public static int resy0 = 2131820653;

  public static int resy1 = 2131820706;

  public static int resy2 = 2131820759;

  public static int resy3 = 2131820811;

  public static int resy4 = 2131820863;

  public static int resy5 = 2131820922;

  /**
   * resy6 is 19 above resx6, 2131820994 against 2131820975.
   */
  public static int resy6 = 2131820994;

  public static int resy7 = 2131821050;

  /**
   * resy8 is 17 above resx8, 2131821118 against 2131821101.
   */
  public static int resy8 = 2131821118;

  public static int resy9 = 2131821179;

  public static int resya = 2131821231;

  public static int resyb = 2131821335;

  public static int resyc = 2131821395;

  public static int resyd = 2131821454;

  public static int resye = 2131821594;

  public static int resyf = 2131821647;

  public static int resyg = 2131821701;

  public static int resyh = 2131821753;

  public static int resyi = 2131821805;

  public static int resyj = 2131821857;

  public static int resyk = 2131821911;

  public static int resyl = 2131821967;

  public static int resym = 2131822021;

  public static int resyn = 2131822078;

  public static int resyo = 2131822129;

  public static int resyp = 2131822188;

  public static int resyq = 2131822247;

  public static int resyr = 2131822300;

  public static int resys = 2131822354;

  /**
   * resz, 2131820598, tops the bare lowercase run and is one below resA 2131820599, which carries
   * the same run on into uppercase.
   */
  public static int resz = 2131820598;

  public static int resz0 = 2131820654;

  public static int resz1 = 2131820707;

  public static int resz2 = 2131820760;

  public static int resz3 = 2131820812;

  public static int resz4 = 2131820864;

  public static int resz5 = 2131820923;

  public static int resz6 = 2131820995;

  public static int resz7 = 2131821051;

  /**
   * resz8 is nine above resy8, 2131821127 against 2131821118, and one below resA8 2131821128.
   */
  public static int resz8 = 2131821127;

  public static int resz9 = 2131821180;

  public static int resza = 2131821232;

  /**
   * reszb is two above resyb, 2131821337 against 2131821335, and one below resAb 2131821338.
   */
  public static int reszb = 2131821337;

  public static int reszc = 2131821396;

  public static int reszd = 2131821455;

  public static int resze = 2131821595;

  public static int reszf = 2131821648;

  public static int reszg = 2131821702;

  public static int reszh = 2131821754;

  public static int reszi = 2131821806;

  public static int reszj = 2131821858;

  public static int reszk = 2131821912;

  public static int reszl = 2131821968;

  public static int reszm = 2131822022;

  public static int reszn = 2131822079;

  public static int reszo = 2131822130;

  public static int reszp = 2131822189;

  public static int reszq = 2131822248;

  public static int reszr = 2131822301;

  /**
   * reszs, 2131822355, is the last field declared but not the largest value: resAs through resYs
   * follow it numerically, ending at 2131822384.
   */
  public static int reszs = 2131822355;

  /*
   * Named string ids read by callers; each points at its R.string resource (res/values/strings.xml).
   */
  public static int acceptLabel = R.string.ri_acceptLabel;
  public static int actionAddTag = R.string.ri_actionAddTag;
  public static int actionButtonLabel = R.string.ri_actionButtonLabel;
  public static int actionCompress = R.string.ri_actionCompress;
  public static int actionCopy = R.string.ri_actionCopy;
  public static int actionDelete = R.string.ri_actionDelete;
  public static int actionExtract = R.string.ri_actionExtract;
  public static int actionIconDescription = R.string.ri_actionIconDescription;
  public static int actionLabel = R.string.ri_actionLabel;
  public static int actionMove = R.string.ri_actionMove;
  public static int actionRename = R.string.ri_actionRename;
  public static int actionText = R.string.ri_actionText;
  public static int alternativeAccessAction = R.string.ri_alternativeAccessAction;
  public static int alternativeOptionLabel = R.string.ri_alternativeOptionLabel;
  public static int appIconDescription = R.string.ri_appIconDescription;
  public static int archiveDestination = R.string.ri_archiveDestination;
  public static int archiveNameLabel = R.string.ri_archiveNameLabel;
  public static int automationTitle = R.string.ri_automationTitle;
  public static int backIconDescription = R.string.ri_backIconDescription;
  public static int badgeText = R.string.ri_badgeText;
  public static int bodyLabel = R.string.ri_bodyLabel;
  public static int bodyText = R.string.ri_bodyText;
  public static int buttonLabel = R.string.ri_buttonLabel;
  public static int buttonText515 = R.string.ri_buttonText515;
  public static int buttonText553 = R.string.ri_buttonText553;
  public static int cancel = R.string.ri_cancel;
  public static int captionLabel = R.string.ri_captionLabel;
  public static int captionText = R.string.ri_captionText;
  public static int cardHeaderDescription = R.string.ri_cardHeaderDescription;
  public static int cardIconDescription = R.string.ri_cardIconDescription;
  public static int chatReportMessage = R.string.ri_chatReportMessage;
  public static int chatReportSubmit = R.string.ri_chatReportSubmit;
  public static int chatReportTitle = R.string.ri_chatReportTitle;
  public static int closeTab = R.string.ri_closeTab;
  public static int conditionCategory = R.string.ri_conditionCategory;
  public static int conditionExtension = R.string.ri_conditionExtension;
  public static int conditionHasTag = R.string.ri_conditionHasTag;
  public static int conditionLargerThan = R.string.ri_conditionLargerThan;
  public static int conditionNameContains = R.string.ri_conditionNameContains;
  public static int conditionNameNotContains = R.string.ri_conditionNameNotContains;
  public static int conditionNameRegex = R.string.ri_conditionNameRegex;
  public static int conditionNewerThan = R.string.ri_conditionNewerThan;
  public static int conditionOlderThan = R.string.ri_conditionOlderThan;
  public static int conditionSmallerThan = R.string.ri_conditionSmallerThan;
  public static int confirmLabel = R.string.ri_confirmLabel;
  public static int confirmText1184 = R.string.ri_confirmText1184;
  public static int confirmText424 = R.string.ri_confirmText424;
  public static int confirmText439 = R.string.ri_confirmText439;
  public static int confirmText866 = R.string.ri_confirmText866;
  public static int copyDiagnosticsAction = R.string.ri_copyDiagnosticsAction;
  public static int countLabel = R.string.ri_countLabel;
  public static int countMessage = R.string.ri_countMessage;
  public static int daysLabel = R.string.ri_daysLabel;
  public static int declineLabel = R.string.ri_declineLabel;
  public static int deleteProgressMessage = R.string.ri_deleteProgressMessage;
  public static int deleteProgressTitle = R.string.ri_deleteProgressTitle;
  public static int deleteProgressTitleAlternate = R.string.ri_deleteProgressTitleAlternate;
  public static int deleteRuleMessage = R.string.ri_deleteRuleMessage;
  public static int destinationFolder = R.string.ri_destinationFolder;
  public static int detailIconDescription = R.string.ri_detailIconDescription;
  public static int dialogMessage = R.string.ri_dialogMessage;
  public static int dialogTitle = R.string.ri_dialogTitle;
  public static int dismissLabel = R.string.ri_dismissLabel;
  public static int dismissText = R.string.ri_dismissText;
  public static int dismissText426 = R.string.ri_dismissText426;
  public static int dismissText441 = R.string.ri_dismissText441;
  public static int editRule = R.string.ri_editRule;
  public static int emptyFolder = R.string.ri_emptyFolder;
  public static int emptyStateLabel = R.string.ri_emptyStateLabel;
  public static int emptyStateText = R.string.ri_emptyStateText;
  public static int errorText = R.string.ri_errorText;
  public static int extensionLabel = R.string.ri_extensionLabel;
  public static int extractDestination = R.string.ri_extractDestination;
  public static int fabIconDescription = R.string.ri_fabIconDescription;
  public static int featureLabel = R.string.ri_featureLabel;
  public static int folderIconDescription = R.string.ri_folderIconDescription;
  public static int folderNotSet = R.string.ri_folderNotSet;
  public static int footerText = R.string.ri_footerText;
  public static int footnoteLabel = R.string.ri_footnoteLabel;
  public static int galleryIconLabel = R.string.ri_galleryIconLabel;
  public static int headerIconDescription = R.string.ri_headerIconDescription;
  public static int headerText = R.string.ri_headerText;
  public static int hintLabel = R.string.ri_hintLabel;
  public static int hintText = R.string.ri_hintText;
  public static int howAddress = R.string.ri_howAddress;
  public static int howHeader = R.string.ri_howHeader;
  public static int howHint = R.string.ri_howHint;
  public static int iconButtonLabel = R.string.ri_iconButtonLabel;
  public static int includeSubfolders = R.string.ri_includeSubfolders;
  public static int infoIconDescription = R.string.ri_infoIconDescription;
  public static int issueNeedsPro = R.string.ri_issueNeedsPro;
  public static int issueNoWifi = R.string.ri_issueNoWifi;
  public static int issueStartFailed = R.string.ri_issueStartFailed;
  public static int labelText = R.string.ri_labelText;
  public static int listIconLabel = R.string.ri_listIconLabel;
  public static int listRowLabel = R.string.ri_listRowLabel;
  public static int memoryCleanerTitle = R.string.ri_memoryCleanerTitle;
  public static int menuIconDescription = R.string.ri_menuIconDescription;
  public static int menuText = R.string.ri_menuText;
  public static int messageText1177 = R.string.ri_messageText1177;
  public static int messageText524 = R.string.ri_messageText524;
  public static int messageText734 = R.string.ri_messageText734;
  public static int messageText783 = R.string.ri_messageText783;
  public static int messageText791 = R.string.ri_messageText791;
  public static int messageText864 = R.string.ri_messageText864;
  public static int nameTextLabel = R.string.ri_nameTextLabel;
  public static int navigationIconDescription = R.string.ri_navigationIconDescription;
  public static int navigationIconLabel = R.string.ri_navigationIconLabel;
  public static int newRule = R.string.ri_newRule;
  public static int newTagMessage = R.string.ri_newTagMessage;
  public static int newTagTitle = R.string.ri_newTagTitle;
  public static int noConditions = R.string.ri_noConditions;
  public static int noteLabel = R.string.ri_noteLabel;
  public static int noticeText = R.string.ri_noticeText;
  public static int noticeTitle = R.string.ri_noticeTitle;
  public static int notifyOnRun = R.string.ri_notifyOnRun;
  public static int noViewers = R.string.ri_noViewers;
  public static int optionLabel = R.string.ri_optionLabel;
  public static int paddedLabelText = R.string.ri_paddedLabelText;
  public static int pageText = R.string.ri_pageText;
  public static int pathText = R.string.ri_pathText;
  public static int pinnedLabel = R.string.ri_pinnedLabel;
  public static int placeholderLabel = R.string.ri_placeholderLabel;
  public static int placeholderText = R.string.ri_placeholderText;
  public static int previewMore = R.string.ri_previewMore;
  public static int previewNoMatches = R.string.ri_previewNoMatches;
  public static int previewSummary = R.string.ri_previewSummary;
  public static int primaryActionLabel = R.string.ri_primaryActionLabel;
  public static int privacyNote = R.string.ri_privacyNote;
  public static int ratingLabel = R.string.ri_ratingLabel;
  public static int regexLabel = R.string.ri_regexLabel;
  public static int renameHint = R.string.ri_renameHint;
  public static int renamePatternLabel = R.string.ri_renamePatternLabel;
  public static int reportCancel = R.string.ri_reportCancel;
  public static int reportDescription = R.string.ri_reportDescription;
  public static int reportNoEmailApp = R.string.ri_reportNoEmailApp;
  public static int reportPlaceholder = R.string.ri_reportPlaceholder;
  public static int reportSend = R.string.ri_reportSend;
  public static int reportTitle = R.string.ri_reportTitle;
  public static int restrictedFolderMessage = R.string.ri_restrictedFolderMessage;
  public static int restrictedFolderTitle = R.string.ri_restrictedFolderTitle;
  public static int retryAction = R.string.ri_retryAction;
  public static int savedAsMessage = R.string.ri_savedAsMessage;
  public static int screenTitle = R.string.ri_screenTitle;
  public static int scrollHintText = R.string.ri_scrollHintText;
  public static int searchIconDescription = R.string.ri_searchIconDescription;
  public static int secondActionIconLabel = R.string.ri_secondActionIconLabel;
  public static int secondaryActionLabel = R.string.ri_secondaryActionLabel;
  public static int sectionAction = R.string.ri_sectionAction;
  public static int sectionConditions = R.string.ri_sectionConditions;
  public static int sectionHeader = R.string.ri_sectionHeader;
  public static int sectionHeaderText = R.string.ri_sectionHeaderText;
  public static int sectionSource = R.string.ri_sectionSource;
  public static int sectionTrigger = R.string.ri_sectionTrigger;
  public static int settingsIconDescription = R.string.ri_settingsIconDescription;
  public static int shareFolders = R.string.ri_shareFolders;
  public static int shareFoldersDescription = R.string.ri_shareFoldersDescription;
  public static int shareHeader = R.string.ri_shareHeader;
  public static int shareMusic = R.string.ri_shareMusic;
  public static int sharePhotos = R.string.ri_sharePhotos;
  public static int shareVideos = R.string.ri_shareVideos;
  public static int sheetSnackbarMessage = R.string.ri_sheetSnackbarMessage;
  public static int shizukuDisclosureCancel = R.string.ri_shizukuDisclosureCancel;
  public static int shizukuDisclosureConfirm = R.string.ri_shizukuDisclosureConfirm;
  public static int shizukuDisclosureMessage = R.string.ri_shizukuDisclosureMessage;
  public static int shizukuDisclosureTitle = R.string.ri_shizukuDisclosureTitle;
  public static int shizukuExplanation = R.string.ri_shizukuExplanation;
  public static int shizukuReadyAction = R.string.ri_shizukuReadyAction;
  public static int ShizukuSettingTitle = R.string.ri_ShizukuSettingTitle;
  public static int shizukuSetupAction = R.string.ri_shizukuSetupAction;
  public static int shizukuStatusConnected = R.string.ri_shizukuStatusConnected;
  public static int shizukuStatusConnecting = R.string.ri_shizukuStatusConnecting;
  public static int shizukuStatusDenied = R.string.ri_shizukuStatusDenied;
  public static int shizukuStatusDisabled = R.string.ri_shizukuStatusDisabled;
  public static int shizukuStatusFailed = R.string.ri_shizukuStatusFailed;
  public static int shizukuStatusNeedsPermission = R.string.ri_shizukuStatusNeedsPermission;
  public static int shizukuStatusNotInstalled = R.string.ri_shizukuStatusNotInstalled;
  public static int shizukuStatusNotRunning = R.string.ri_shizukuStatusNotRunning;
  public static int shizukuUnavailableStatus = R.string.ri_shizukuUnavailableStatus;
  public static int sizeLabel = R.string.ri_sizeLabel;
  public static int slideText = R.string.ri_slideText;
  public static int sourceFolder = R.string.ri_sourceFolder;
  public static int startServer = R.string.ri_startServer;
  public static int statusRunning = R.string.ri_statusRunning;
  public static int statusRunningDetail = R.string.ri_statusRunningDetail;
  public static int statusStarting = R.string.ri_statusStarting;
  public static int statusStopped = R.string.ri_statusStopped;
  public static int statusStoppedDetail = R.string.ri_statusStoppedDetail;
  public static int stoppedForIdle = R.string.ri_stoppedForIdle;
  public static int stopServer = R.string.ri_stopServer;
  public static int subfolderPatternLabel = R.string.ri_subfolderPatternLabel;
  public static int subtitleIconLabel = R.string.ri_subtitleIconLabel;
  public static int subtitleText = R.string.ri_subtitleText;
  public static int summaryText = R.string.ri_summaryText;
  public static int tabHome = R.string.ri_tabHome;
  public static int tagLabel = R.string.ri_tagLabel;
  public static int titleText = R.string.ri_titleText;
  public static int titleText1162 = R.string.ri_titleText1162;
  public static int titleText769 = R.string.ri_titleText769;
  public static int toolbarActionLabel = R.string.ri_toolbarActionLabel;
  public static int toolbarTitle = R.string.ri_toolbarTitle;
  public static int triggerHint = R.string.ri_triggerHint;
  public static int Unavailable = R.string.ri_Unavailable;
  public static int viewerDetail = R.string.ri_viewerDetail;
  public static int viewersHeader = R.string.ri_viewersHeader;
  public static int viewerUnknownName = R.string.ri_viewerUnknownName;
  public static int warningText = R.string.ri_warningText;
  public static int zeroCountMessage = R.string.ri_zeroCountMessage;
}
