/*
 * Draws a row of toggle buttons, one per list entry, with one entry checked, and lets the row run
 * itself again later. ConnectedToggleGroup folds each argument's change state into two bit-flag
 * words and fills in defaults for the arguments flagged in changedSupportCount. It then builds one
 * row node and emits one kuj.e button per entry, whose content comes from ToggleGroupItemContent.
 * Clicks go through invokeClick, which runs the tw8.h action before passing the entry to onClick.
 * At the end it registers a lambda that calls ConnectedToggleGroupWithDefaults, which calls back
 * into ConnectedToggleGroup with the low bit of the first flag word set.
 */
package unnamed


/** Re-runs [ConnectedToggleGroup] from its restart scope with refreshed change flags. */
fun <T> ConnectedToggleGroupWithDefaults(
  list: List<T>,
  selected: T,
  onClick: (T) -> Unit,
  modifier: f7c?,
  labelOf: ((T) -> String)?,
  iconOf: ((T) -> so9)?,
  descriptionOf: ((T) -> String?)?,
  connectedLeft: Boolean,
  connectedRight: Boolean,
  enabled: Boolean,
  itemWidth: Float,
  spacing: ov5?,
  cornerRadius: Float,
  changed: Int,
  changed1: Int,
  changedSupportCount: Int,
  composer: q74,
  scopeChanged: Int,
) {
  // The first flag word is passed to wpf.a with bit 1 set by changed or 1, and the second word is
  // passed unchanged. changedSupportCount goes through as is, so the same omitted arguments are
  // marked again.
  ConnectedToggleGroup(
    list,
    selected,
    onClick,
    modifier,
    labelOf,
    iconOf,
    descriptionOf,
    connectedLeft,
    connectedRight,
    enabled,
    itemWidth,
    spacing,
    cornerRadius,
    composer,
    wpf.a(changed or 1),
    wpf.a(changed1),
    changedSupportCount,
  )
}

/** Content of one toggle button: optional icon, a spacer between icon and label, and a one-line label. */
fun ToggleGroupItemContent(
  icon: so9?,
  label: String?,
  description: String?,
  iconPadding: Float,
  boxScope: k6g,
  composer: q74,
  changed: Int,
) {
  // Content is emitted only when composer.q accepts the test that bits 0x11 of changed are not
  // exactly 16; otherwise the else branch only calls composer.N.
  if (composer.q((changed and 0x11) != 16, changed and 1)) {
    // Key -88659135 is the same key the caller gives h13.e when it builds this content, and the
    // u74.m call at the end closes this trace.
    if (u74.k()) {
      u74.n(
        -88659135,
        changed,
        -1,
        "com.example.app.designsystem.component.ConnectedToggleGroup.<anonymous>.<anonymous>.<anonymous> (ConnectedToggleGroup.kt:106)",
      )
    }
    if (icon != null) {
      composer.X(160648275)
      // The icon receives the description only when there is no label, so a labelled button does
      // not pass its text to the icon as well; u1i.r applies iconPadding to it.
      fa9.d(
        icon,
        if (label == null) description else null,
        u1i.r(
          f7c.a_4,
          iconPadding,
        ),
        0L,
        composer,
        0,
        8,
      )
    } else {
      // Each branch calls composer.X with its own key, all absent cases use 155698753, and
      // composer.R follows every branch, so each X is matched by exactly one R whichever parts are
      // present.
      composer.X(155698753)
    }
    composer.R()

    // The fuj.a.g() spacer is added only when both icon and label exist, so a lone icon or a lone
    // label gets no gap.
    if (icon != null && label != null) {
      composer.X(161028738)
      yci.a(
        u1i.r(
          f7c.a_4,
          fuj.a.g(),
        ),
        composer,
        0,
      )
    } else {
      composer.X(155698753)
    }
    composer.R()

    // If the caller gave no labelOf, every label is null and the button shows only the icon, or
    // nothing when iconOf is also null.
    if (label != null) {
      composer.X(161158349)
      fkj.h(
        label,
        null,
        0L,
        null,
        0L,
        null,
        null,
        null,
        0L,
        null,
        null,
        0L,
        rlj.a.b(),
        false,
        1,
        0,
        null,
        null,
        composer,
        0,
        28032,
        233470,
      )
    } else {
      composer.X(155698753)
    }
    composer.R()

    if (u74.k()) {
      u74.m()
    }
  } else {
    composer.N()
  }
}

/**
 * click runs before onClick, and onClick always gets the entry itself whatever Boolean the button
 * reports, so clicking the checked entry reports that entry again.
 */
fun <T> invokeClick(click: () -> Unit, onClick: (T) -> Unit, value: T, bool: Boolean) {
  click.invoke()
  onClick(value)
}

/** Row of connected toggle buttons, one per entry of [list]; the entry equal to [selected] is checked. */
fun <T> ConnectedToggleGroup(
  list: List<T>,
  selected: T,
  onClick: (T) -> Unit,
  modifier: f7c?,
  labelOf: ((T) -> String)?,
  iconOf: ((T) -> so9)?,
  descriptionOf: ((T) -> String?)?,
  connectedLeft: Boolean,
  connectedRight: Boolean,
  enabled: Boolean,
  itemWidth: Float,
  spacing: ov5?,
  cornerRadius: Float,
  composer: q74,
  changed: Int,
  changed1: Int,
  changedSupportCount: Int,
) {
  // These copies start as the passed values, take defaults below, and are what the restart lambda
  // at the end hands back to the wrapper.
  var changed2 = changed
  var changed3 = changed1
  var modifier1 = modifier
  var labelOf1 = labelOf
  var iconOf1 = iconOf
  var descriptionOf1 = descriptionOf
  var connectedLeft1 = connectedLeft
  var connectedRight1 = connectedRight
  var enabled1 = enabled
  var itemWidth1 = itemWidth
  var spacing1 = spacing
  var cornerRadius1 = cornerRadius
  val composer6 = composer.i(512384364)
  // Each argument owns a bit pair in changed2 (list 6, selected 48, onClick 384, each pair three
  // bits above the last). A pair the caller left at zero gets the higher bit when the composer6
  // check is true and the lower bit otherwise. For example, G(list) true gives 4.
  if ((changed and 6) == 0) {
    changed2 = (if (composer6.G(list)) 4 else 2) or changed
  }
  if ((changed and 48) == 0) {
    changed2 = changed2 or
      (if (if ((changed and 64) == 0) composer6.W(selected) else composer6.G(selected)) 32 else 16)
  }
  if ((changed and 384) == 0) {
    changed2 = changed2 or (if (composer6.G(onClick)) 256 else 128)
  }
  // A set bit in changedSupportCount marks an omitted argument: its pair is forced to both bits
  // (3072 here) and its value is replaced by the default below. Bits 8 to 512 cover modifier to
  // enabled, and 1024 to 4096 cover itemWidth, spacing and cornerRadius in changed3.
  if ((changedSupportCount and 8) != 0) {
    changed2 = changed2 or 3072
  } else if ((changed and 3072) == 0) {
    changed2 = changed2 or (if (composer6.W(modifier)) 2048 else 1024)
  }
  if ((changedSupportCount and 16) != 0) {
    changed2 = changed2 or 24576
  } else if ((changed and 24576) == 0) {
    changed2 = changed2 or (if (composer6.G(labelOf)) 16384 else 8192)
  }
  if ((changedSupportCount and 32) != 0) {
    changed2 = changed2 or 196608
  } else if ((196608 and changed) == 0) {
    changed2 = changed2 or (if (composer6.G(iconOf)) 131072 else 65536)
  }
  if ((changedSupportCount and 64) != 0) {
    changed2 = changed2 or 1572864
  } else if ((1572864 and changed) == 0) {
    changed2 = changed2 or (if (composer6.G(descriptionOf)) 1048576 else 524288)
  }
  if ((changedSupportCount and 128) != 0) {
    changed2 = changed2 or 12582912
  } else if ((12582912 and changed) == 0) {
    changed2 = changed2 or (if (composer6.a(connectedLeft)) 8388608 else 4194304)
  }
  if ((changedSupportCount and 256) != 0) {
    changed2 = changed2 or 100663296
  } else if ((100663296 and changed) == 0) {
    changed2 = changed2 or (if (composer6.a(connectedRight)) 67108864 else 33554432)
  }
  if ((changedSupportCount and 512) != 0) {
    changed2 = changed2 or 805306368
  } else if ((805306368 and changed) == 0) {
    changed2 = changed2 or (if (composer6.a(enabled)) 536870912 else 268435456)
  }
  // An omitted itemWidth always gets 2, because the b check is skipped when bit 1024 is set.
  if ((changed1 and 6) == 0) {
    changed3 = changed1 or
      (if ((changedSupportCount and 1024) == 0 && composer6.b(itemWidth)) 4 else 2)
  }
  if ((changedSupportCount and 2048) != 0) {
    changed3 = changed3 or 48
  } else if ((changed1 and 48) == 0) {
    changed3 = changed3 or (if (composer6.W(spacing)) 32 else 16)
  }
  if ((changedSupportCount and 4096) != 0) {
    changed3 = changed3 or 384
  } else if ((changed1 and 384) == 0) {
    changed3 = changed3 or (if (composer6.b(cornerRadius)) 256 else 128)
  }
  if (composer6.q((changed2 and 0x12492493) != 306783378 || (changed3 and 147) != 146, changed2 and 1)) {
    composer6.I()
    // With bit 1 of changed set and composer6.Q() false, no defaults are applied and the passed
    // values stay; only the itemWidth bits are cleared when that argument was omitted.
    if ((changed and 1) != 0 && !composer6.Q()) {
      composer6.N()
      if ((changedSupportCount and 1024) != 0) {
        changed3 = changed3 and 0xe.inv()
      }
    } else {
      // The defaults are: modifier f7c.a_4; labelOf, iconOf and descriptionOf null; connectedLeft
      // true; connectedRight false; enabled true; itemWidth qz1.a.g(); spacing null; cornerRadius
      // kv5.l(24.0f).
      if ((changedSupportCount and 8) != 0) {
        modifier1 = f7c.a_4
      }
      if ((changedSupportCount and 16) != 0) {
        labelOf1 = null
      }
      if ((changedSupportCount and 32) != 0) {
        iconOf1 = null
      }
      if ((changedSupportCount and 64) != 0) {
        descriptionOf1 = null
      }
      if ((changedSupportCount and 128) != 0) {
        connectedLeft1 = true
      }
      if ((changedSupportCount and 256) != 0) {
        connectedRight1 = false
      }
      if ((changedSupportCount and 512) != 0) {
        enabled1 = true
      }
      if ((changedSupportCount and 1024) != 0) {
        itemWidth1 = qz1.a.g()
        changed3 = changed3 and 0xe.inv()
      }
      if ((changedSupportCount and 2048) != 0) {
        spacing1 = null
      }
      if ((changedSupportCount and 4096) != 0) {
        cornerRadius1 = kv5.l(24.0f)
      }
    }
    composer6.y()

    if (u74.k()) {
      u74.n(
        512384364,
        changed2,
        changed3,
        "com.example.app.designsystem.component.ConnectedToggleGroup (ConnectedToggleGroup.kt:59)",
      )
    }
    val clickAction = tw8.h(composer6, 0)
    // With connectedLeft the modifier goes through u1i.h; otherwise dpg.c wraps it with a dpg.d
    // state started at 0, so only the unconnected row creates that state.
    val scrollModifier = if (connectedLeft1) {
      composer6.X(-1519825894)
      composer6.R()
      u1i.h(modifier1, 0.0f, 1, null)
    } else {
      composer6.X(-1519824941)
      val scrollState = dpg.d(0, composer6, 0, 1)
      val modifier2 = dpg.c(
        modifier1,
        scrollState,
        false,
        null,
        false,
        14,
        null,
      )
      composer6.R()
      modifier2
    }

    // Row layout node holding the buttons
    val measurePolicy = g6g.b(cn0.a.p(itemWidth1), gk.a_4.l(), composer6, 0)
    val compositeKeyHash = h64.b(composer6, 0).hashCode()
    val localMap = composer6.s()
    val materializedModifier = p74.e(composer6, scrollModifier)
    val nodeFactory = j74.g_2
    val nodeConstructor = nodeFactory.b()
    if (composer6.l() == null) {
      h64.d()
    }
    composer6.K()
    // After the composer6.g() branch, the akk calls attach the measure policy, locals, key hash,
    // the a() entry and the modifier, in that order.
    if (composer6.g()) {
      composer6.H(nodeConstructor)
    } else {
      composer6.t()
    }
    val updater = akk.b(composer6)
    akk.e(updater, measurePolicy, nodeFactory.d())
    akk.e(updater, localMap, nodeFactory.f())
    akk.c(updater, compositeKeyHash, nodeFactory.c())
    akk.d(updater, nodeFactory.a())
    akk.e(updater, materializedModifier, nodeFactory.e())
    val rowScope = m6g.a

    composer6.X(-1991693797)

    list.forEachIndexed { index, item ->
      val string: String? = labelOf1?.invoke(item)
      val imageVector: so9? = iconOf1?.invoke(item)
      // The description falls back to the label, so itemWidth2 is null only when both lookups
      // return null for this entry.
      val itemWidth2: String? = descriptionOf1?.invoke(item) ?: string
      var itemWidth3 = 1.0f
      // Only when both connected flags are true does the selected entry get weight 1.26 instead of
      // 1.0; the weight is passed through f00.e as connectedSelectedWidth and read back as a
      // Float. For example, three entries with the middle one selected give 1.0, 1.26, 1.0.
      if (connectedLeft1 && connectedRight1) {
        composer6.X(265317172)
        if (item == selected) {
          itemWidth3 = 1.26f
        }
        itemWidth3 = (f00.e(
          itemWidth3,
          null,
          0.0f,
          "connectedSelectedWidth",
          null,
          composer6,
          3072,
          22,
        ).value as Number).toFloat()

        composer6.R()
      } else {
        composer6.X(265550013)
        composer6.R()
      }

      val boolean = item == selected
      // The weight is used only with connectedLeft; otherwise a given spacing sets u1i.s from
      // spacing1.m(), and with neither the plain f7c.a_4 is used. connectedRight alone never
      // changes the modifier.
      val modifier3 = if (connectedLeft1) {
        k6g.b(rowScope, f7c.a_4, itemWidth3, false, 2, null)
      } else if (spacing1 != null) {
        u1i.s(f7c.a_4, spacing1.m())
      } else {
        f7c.a_4
      }

      // Index 0 takes qz1.a.a, the last index takes qz1.a.c and the rest take qz1.a.b. A one-entry
      // list takes the first branch, because index 0 is tested before lastIndex, and two entries
      // get first and last shapes only.
      val imageVector2 = if (index != 0) {
        if (index == list.lastIndex) {
          composer6.X(-407054814)
          val trailingShapes = qz1.a.c(null, null, null, composer6, qz1.f shl 9, 7)
          composer6.R()
          trailingShapes
        } else {
          composer6.X(-407052256)
          val middleShapes = qz1.a.b(null, null, null, composer6, qz1.f shl 9, 7)
          composer6.R()
          middleShapes
        }
      } else {
        composer6.X(-407057759)
        val leadingShapes = qz1.a.a(null, null, null, composer6, qz1.f shl 9, 7)
        composer6.R()
        leadingShapes
      }
      val boxConstraints = if (spacing1 != null) {
        whd.e(kv5.l(0.0f))
      } else {
        whd.f(kv5.l(8.0f), kv5.l(10.0f))
      }

      // The click lambda is rebuilt when the composer6 checks on clickAction or item are true,
      // when onClick's pair equals 256, or when the slot holds q74.a_4.a(); otherwise the lambda
      // stored by composer6.u earlier is reused.
      val z2 = composer6.W(clickAction) or ((changed2 and 896) == 256) or
        composer6.G(item)
      var value = composer6.E()
      if (z2 || value === q74.a_4.a()) {
        value = { given0: Boolean ->
          invokeClick(
            clickAction,
            onClick,
            item,
            given0,
          )
        }
        composer6.u(value)
      }

      // (changed2 shr 18) and 7168 carries enabled's pair (805306368 shr 18 = 3072) into kuj.e's
      // flags. ToggleGroupItemContent receives cornerRadius1 as its iconPadding.
      @Suppress("UNCHECKED_CAST")
      kuj.e(
        boolean,
        value as (Boolean) -> Unit,
        modifier3,
        enabled1,
        imageVector2,
        null,
        null,
        null,
        boxConstraints,
        null,
        h13.e(
          -88659135,
          true,
          { boxScope: k6g, composer7: q74, i2: Int ->
            ToggleGroupItemContent(
              imageVector,
              string,
              itemWidth2,
              cornerRadius1,
              boxScope,
              composer7,
              i2,
            )
          },
          composer6,
          54,
        ) as (k6g, q74, Int) -> Unit,
        composer6,
        (changed2 shr 18) and 7168,
        6,
        736,
      )
    }

    composer6.R()
    composer6.x()

    if (u74.k()) {
      u74.m()
    }
  } else {
    composer6.N()
  }
  // When composer6.m() returns a scope, the lambda given to it runs the wrapper again with the
  // resolved values and the original changed, changed1 and changedSupportCount.
  val endRestartGroup = composer6.m()
  if (endRestartGroup != null) {
    endRestartGroup.a { composer7: q74, scopeChanged: Int ->
      ConnectedToggleGroupWithDefaults(
        list,
        selected,
        onClick,
        modifier1,
        labelOf1,
        iconOf1,
        descriptionOf1,
        connectedLeft1,
        connectedRight1,
        enabled1,
        itemWidth1,
        spacing1,
        cornerRadius1,
        changed,
        changed1,
        changedSupportCount,
        composer7,
        scopeChanged,
      )
    }
  }
}
