/*
 * Converts an integer blend-mode code into Android's BlendMode or PorterDuff.Mode. Each function
 * tests the receiver with ng1.E against one ng1.a value per branch, from top to bottom, and the
 * first match wins. Any code that matches no branch becomes SRC_OVER. The two tables are not the
 * same. The PorterDuff table has fewer entries, so codes such as the ones for SOFT_LIGHT, HUE or
 * COLOR give SRC_OVER there.
 */
package unnamed

import android.graphics.BlendMode
import android.graphics.PorterDuff

/**
 * Covers 29 codes. The ng1.a.t() code maps to PLUS here and to ADD in toPorterDuffMode. The
 * ng1.a.q() code gives MODULATE here, while ng1.a.r() gives MULTIPLY.
 */
public fun Int.toBlendMode(): BlendMode {
    val mode = when {
        ng1.E(this, ng1.a.a()) -> BlendMode.CLEAR
        ng1.E(this, ng1.a.x()) -> BlendMode.SRC
        ng1.E(this, ng1.a.g()) -> BlendMode.DST
        ng1.E(this, ng1.a.B()) -> BlendMode.SRC_OVER
        ng1.E(this, ng1.a.k()) -> BlendMode.DST_OVER
        ng1.E(this, ng1.a.z()) -> BlendMode.SRC_IN
        ng1.E(this, ng1.a.i()) -> BlendMode.DST_IN
        ng1.E(this, ng1.a.A()) -> BlendMode.SRC_OUT
        ng1.E(this, ng1.a.j()) -> BlendMode.DST_OUT
        ng1.E(this, ng1.a.y()) -> BlendMode.SRC_ATOP
        ng1.E(this, ng1.a.h()) -> BlendMode.DST_ATOP
        ng1.E(this, ng1.a.C()) -> BlendMode.XOR
        ng1.E(this, ng1.a.t()) -> BlendMode.PLUS
        ng1.E(this, ng1.a.q()) -> BlendMode.MODULATE
        ng1.E(this, ng1.a.v()) -> BlendMode.SCREEN
        ng1.E(this, ng1.a.s()) -> BlendMode.OVERLAY
        ng1.E(this, ng1.a.e()) -> BlendMode.DARKEN
        ng1.E(this, ng1.a.o()) -> BlendMode.LIGHTEN
        ng1.E(this, ng1.a.d()) -> BlendMode.COLOR_DODGE
        ng1.E(this, ng1.a.c()) -> BlendMode.COLOR_BURN
        ng1.E(this, ng1.a.m()) -> BlendMode.HARD_LIGHT
        ng1.E(this, ng1.a.w()) -> BlendMode.SOFT_LIGHT
        ng1.E(this, ng1.a.f()) -> BlendMode.DIFFERENCE
        ng1.E(this, ng1.a.l()) -> BlendMode.EXCLUSION
        ng1.E(this, ng1.a.r()) -> BlendMode.MULTIPLY
        ng1.E(this, ng1.a.n()) -> BlendMode.HUE
        ng1.E(this, ng1.a.u()) -> BlendMode.SATURATION
        ng1.E(this, ng1.a.b()) -> BlendMode.COLOR
        ng1.E(this, ng1.a.p()) -> BlendMode.LUMINOSITY
        else -> BlendMode.SRC_OVER
    }
    return mode
}

/**
 * Only 18 codes are handled. Here ng1.a.q() gives MULTIPLY, while ng1.a.r() matches no branch and
 * falls through to SRC_OVER.
 */
public fun Int.toPorterDuffMode(): PorterDuff.Mode {
    val mode = when {
        ng1.E(this, ng1.a.a()) -> PorterDuff.Mode.CLEAR
        ng1.E(this, ng1.a.x()) -> PorterDuff.Mode.SRC
        ng1.E(this, ng1.a.g()) -> PorterDuff.Mode.DST
        ng1.E(this, ng1.a.B()) -> PorterDuff.Mode.SRC_OVER
        ng1.E(this, ng1.a.k()) -> PorterDuff.Mode.DST_OVER
        ng1.E(this, ng1.a.z()) -> PorterDuff.Mode.SRC_IN
        ng1.E(this, ng1.a.i()) -> PorterDuff.Mode.DST_IN
        ng1.E(this, ng1.a.A()) -> PorterDuff.Mode.SRC_OUT
        ng1.E(this, ng1.a.j()) -> PorterDuff.Mode.DST_OUT
        ng1.E(this, ng1.a.y()) -> PorterDuff.Mode.SRC_ATOP
        ng1.E(this, ng1.a.h()) -> PorterDuff.Mode.DST_ATOP
        ng1.E(this, ng1.a.C()) -> PorterDuff.Mode.XOR
        ng1.E(this, ng1.a.t()) -> PorterDuff.Mode.ADD
        ng1.E(this, ng1.a.v()) -> PorterDuff.Mode.SCREEN
        ng1.E(this, ng1.a.s()) -> PorterDuff.Mode.OVERLAY
        ng1.E(this, ng1.a.e()) -> PorterDuff.Mode.DARKEN
        ng1.E(this, ng1.a.o()) -> PorterDuff.Mode.LIGHTEN
        ng1.E(this, ng1.a.q()) -> PorterDuff.Mode.MULTIPLY
        else -> PorterDuff.Mode.SRC_OVER
    }
    return mode
}
