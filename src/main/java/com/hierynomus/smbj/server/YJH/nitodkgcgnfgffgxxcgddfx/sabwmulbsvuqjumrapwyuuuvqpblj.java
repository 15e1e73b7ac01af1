/*
 * Holds seven public int constants; as compile-time constants, their values are inlined into any
 * code that reads them.
 */
package com.hierynomus.smbj.server.YJH.nitodkgcgnfgffgxxcgddfx;

public final class sabwmulbsvuqjumrapwyuuuvqpblj {
    public static final int HHGYDAXCBS = -20850140;
    public static final int KJXNETMSPK = 1382211925;
    public static final int PCDKUHVMHR = 673369487;
    public static final int RNRBJDMFKU = 1371178682;
    public static final int SMYSOTYNST = -793714868;
    public static final int UYWLAWMRRL = -1640589590;
    public static final int VPXCASEQJB = -599102707;
}
