/*
 * Turns slide shape elements into absolutely sized HTML boxes that hold inline SVG, images and
 * text, all appended to one shared StringBuilder. renderChildren and renderNode pick a renderer by
 * element name. Each renderer skips hidden shapes, gets an xfrm from the shape or its placeholder
 * chain through resolveXfrm, and maps it to pixel Bounds with the context's transform. It then
 * opens a div with openBox, writes geometry, picture or text, and closes the div. Groups and
 * diagrams recurse with a new RenderContext whose GroupTransform maps child EMU coordinates into
 * the parent box. An exception in one child is caught by runCatching, and the loop moves on to the
 * next sibling.
 */
package unnamed

import kotlin.math.max
import kotlin.math.min
import unnamed.TextStyleSource.FontRefStyle
import unnamed.TextStyleSource.LstStyleSource

/**
 * Only elements with these names are passed to renderNode by renderChildren, renderGroup and
 * renderAlternateContent; other children are skipped.
 */
internal val shapeTags = setOf("sp", "cxnSp", "pic", "grpSp", "graphicFrame", "AlternateContent")
/**
 * Prefixes that a Choice may list in its Requires attribute and still be picked by
 * isRequirementSupported.
 */
internal val ignorableNamespaces = setOf("p14", "a14", "p15", "a16", "v", "p", "a", "wps", "wpg")
/**
 * Crops by enlarging the image so that its uncropped part exactly fills the box, then shifting it
 * left and up by the cropped amount. For example, a left and right crop of 0.1 each on a 200 px
 * box gives fw 0.8, imgW 250 and imgX -25. Simple outlines are clipped by a CSS div, and other
 * outlines by an SVG clipPath built from the shape geometry. The stroke, media marker and link are
 * written inside the same outer box.
 */
internal fun renderPicture(
    renderer: PresentationRenderer, out: StringBuilder, box: Bounds, picture: Fill.BlipFill,
    blip: XNode?, spPr: XNode?, stroke: ChartLine?, shadow: String?,
    description: String?, media: Boolean, link: String?,
) {
    val src = picture.src
    // With no image source, only a labelled placeholder box is written, and no border, shadow or
    // link.
    if (src == null) {
        writePlaceholder(out, box, renderer.labels.unsupported)
        return
    }
    // The link string is used as the data attribute of the box, and its presence adds the fy-link
    // class.
    openBox(
        out, box, if (link != null) "fy-s fy-link" else "fy-s",
        shadow?.let { "filter:drop-shadow($it);" }, link,
    )
    // Crop fractions in the order left, top, right, bottom
    val fs = picture.crop
    // The 0.01 floor keeps the divisor positive when the crops add up to 1 or more. Left 0.6 plus
    // right 0.5 gives -0.1, which becomes 0.01, so the image is drawn 100 times the box width.
    val fw = (1f - (fs?.get(0) ?: 0f) - (fs?.get(2) ?: 0f)).coerceAtLeast(0.01f)
    val fh = (1f - (fs?.get(1) ?: 0f) - (fs?.get(3) ?: 0f)).coerceAtLeast(0.01f)
    val imgW = box.width / fw
    val imgH = box.height / fh
    // Negative offsets push the cropped-away left and top strips outside the visible clip.
    val imgX = -(fs?.get(0) ?: 0f) * imgW
    val imgY = -(fs?.get(1) ?: 0f) * imgH

    val prst = spPr?.findChild("prstGeom")
    val cust = spPr?.findChild("custGeom")
    // Custom geometry takes precedence over a preset, and a shape with neither, or a preset
    // without a name, counts as a rectangle.
    val geometry = when {
        cust != null -> "custom"
        prst != null -> prst.getAttribute("prst") ?: "rect"
        else -> "rect"
    }
    val colorFilter = buildBlipFilter(blip)
    // Mirroring is a CSS scale of -1 on the flipped axis, applied to the clip div or the svg
    // rather than the outer box.
    val flip = if (box.flipH || box.flipV) "transform:scale(${if (box.flipH) "-1" else "1"},${if (box.flipV) "-1" else "1"});" else ""

    val xfrm = spPr?.findChild("xfrm")
    val extNode = xfrm?.findChild("ext")
    // These EMU extents are 0 when the shape has no ext, and are passed on to buildGeometry for
    // custom outlines.
    val cx = extNode?.getLongAttribute("cx") ?: 0L
    val cy = extNode?.getLongAttribute("cy") ?: 0L

    // Simple outlines are clipped with CSS, anything else with an SVG clip path
    if (geometry == "ellipse" || geometry == "roundRect" || geometry == "rect") {
        // The flip and the corner rounding go into the style of the clipping div, so the img
        // inside is cut to that outline.
        out.append("<div class=\"fy-clip\" style=\"").append(flip)
        if (geometry == "ellipse") out.append("border-radius:50%;")
        else if (geometry == "roundRect") {
            // Corner adjustment in 1/100000 of the shorter side, with a fallback value
            val rawAdj = prst?.findChild("avLst")?.findChildren("gd")?.firstOrNull()?.getAttribute("fmla")
                ?.removePrefix("val ")?.trim()?.toFloatOrNull() ?: 16667f
            // The adjustment is capped at 50000, half the shorter side. In a 200 x 100 box, the
            // default 16667 gives 100 * 16667 / 100000 = 16.667 px. The cap gives a 50 px radius,
            // which makes fully rounded ends.
            out.append("border-radius:").append(ColorParser.formatFloat(min(box.width, box.height) * rawAdj.coerceIn(0f, 50_000f) / 100_000f)).append("px;")
        }
        out.append("\"><img class=\"fy-img\" loading=\"lazy\" decoding=\"async\" alt=\"")
            .append(ColorParser.escapeXml(description ?: "")).append("\" src=\"").append(ColorParser.escapeXml(src))
            .append("\" style=\"left:").append(ColorParser.formatFloat(imgX)).append("px;top:")
            .append(ColorParser.formatFloat(imgY)).append("px;width:").append(ColorParser.formatFloat(imgW))
            .append("px;height:").append(ColorParser.formatFloat(imgH)).append("px;")
        // Opacity is written only when alpha is noticeably below 1, so fully opaque images carry
        // no opacity rule.
        if (picture.alpha < 0.999f) out.append("opacity:").append(ColorParser.formatFloat(picture.alpha)).append(';')
        if (colorFilter != null) out.append("filter:").append(colorFilter).append(';')
        out.append("\"></div>")
    }
    else {
        // Paths whose fill mode is none are only outlines, so they are left out of the clip
        // region.
        val geom = buildGeometry(renderer, prst, cust, box.width, box.height, cx.toDouble(), cy.toDouble())
        // This id connects the clipPath in defs to the clip-path reference on the image.
        val clip = renderer.cache.nextId("c")
        // The svg is given at least 1 px per side, so a zero-sized box still produces a valid
        // element.
        out.append("<svg width=\"").append(ColorParser.formatFloat(max(box.width, 1f))).append("\" height=\"")
            .append(ColorParser.formatFloat(max(box.height, 1f))).append('"')
        if (flip.isNotEmpty()) out.append(" style=\"").append(flip).append('"')
        out.append("><defs><clipPath id=\"").append(clip).append("\">")
        for (p in geom.paths.filterNot { it.fillMode == "none" }) out.append("<path d=\"").append(p.pathData).append("\"/>")
        // preserveAspectRatio none stretches the image to the computed crop size, matching the img
        // branch.
        out.append("</clipPath></defs><image href=\"").append(ColorParser.escapeXml(src))
            .append("\" x=\"").append(ColorParser.formatFloat(imgX)).append("\" y=\"")
            .append(ColorParser.formatFloat(imgY)).append("\" width=\"").append(ColorParser.formatFloat(imgW))
            .append("\" height=\"").append(ColorParser.formatFloat(imgH)).append("\" preserveAspectRatio=\"none\" clip-path=\"url(#")
            .append(clip).append(")\"")
        if (picture.alpha < 0.999f) out.append(" opacity=\"").append(ColorParser.formatFloat(picture.alpha)).append('"')
        if (colorFilter != null) out.append(" style=\"filter:").append(colorFilter).append('"')
        out.append("/></svg>")
    }
    // The border is a second svg drawn over the picture, using the same geometry and no fill or
    // shadow.
    stroke?.let {
        writeOutlineSvg(
            renderer, out, buildGeometry(renderer, prst, cust, box.width, box.height, cx.toDouble(), cy.toDouble()),
            null, it, box, null,
        )
    }
    // Media pictures get a play marker overlaid inside the box.
    if (media) out.append("<div class=\"fy-play\"></div>")
    // Closes the outer div opened by openBox.
    out.append("</div>")
}

/**
 * Builds a CSS filter list from the blip's effect children, or returns null when there are none,
 * so callers can leave out the filter rule. Brightness and contrast are in 1/100000 units relative
 * to 1 and clamped to 0..3. For example, bright 20000 becomes brightness(1.2) and contrast -40000
 * becomes contrast(0.6). A zero value adds nothing.
 */
internal fun buildBlipFilter(blip: XNode?): String? {
    if (blip == null) return null
    val filters = ArrayList<String>(3)
    if (blip.findChild("grayscl") != null) filters.add("grayscale(1)")
    blip.findChild("lum")?.let { lum ->
        val b = (lum.getIntAttribute("bright") ?: 0) / 100_000f
        val c = (lum.getIntAttribute("contrast") ?: 0) / 100_000f
        if (b != 0f) filters.add("brightness(${ColorParser.formatFloat((1f + b).coerceIn(0f, 3f))})")
        if (c != 0f) filters.add("contrast(${ColorParser.formatFloat((1f + c).coerceIn(0f, 3f))})")
    }
    // A two-level effect is approximated by a grayscale image with its contrast pushed far up.
    if (blip.findChild("biLevel") != null) filters.add("grayscale(1) contrast(4)")
    if (filters.isEmpty()) return null
    return filters.joinToString(" ")
}

/**
 * A Choice passes only if every prefix it requires is listed in ignorableNamespaces and it holds
 * no math. A missing or empty Requires counts as supported. For example, "p14 a14" passes, but
 * "p14 xyz" fails.
 */
internal fun isRequirementSupported(choice: XNode): Boolean {
    val required = choice.getAttribute("Requires").orEmpty().split(' ').filter { it.isNotEmpty() }
    if (required.isNotEmpty() && required.any { it !in ignorableNamespaces }) return false
    // Choices containing math are refused, so the Fallback branch is rendered for them.
    if (choice.descendants("oMath").any()) return false
    if (choice.descendants("oMathPara").any()) return false
    return true
}

/**
 * Writes only the opening tag, so the caller must append the closing div. dataAttr is inserted
 * verbatim after the class, so it must start with a space and already be escaped. extra is
 * appended inside the style attribute and must end with a semicolon.
 */
internal fun openBox(out: StringBuilder, box: Bounds, cls: String, extra: String? = null, dataAttr: String? = null) {
    out.append("<div class=\"").append(cls).append('"')
    if (dataAttr != null) out.append(dataAttr)
    out.append(" style=\"left:").append(ColorParser.formatFloat(box.x)).append("px;top:")
        .append(ColorParser.formatFloat(box.y)).append("px;width:").append(ColorParser.formatFloat(box.width))
        .append("px;height:").append(ColorParser.formatFloat(box.height)).append("px;")
    // A rotation is written only when it is not a multiple of 360. 720 is skipped, while 450 is
    // written unchanged as 450deg.
    if (box.rotation % 360f != 0f) out.append("transform:rotate(").append(ColorParser.formatFloat(box.rotation)).append("deg);")
    extra?.let { out.append(it) }
    out.append("\">")
}

/**
 * Returns the outline paths for a shape in pixel space. Any exception, an unknown preset name or
 * an empty path list falls back to a plain rectangle of width x height. Custom geometry gets the
 * real EMU extents, while presets get the pixel size in both size slots.
 */
internal fun buildGeometry(
    renderer: PresentationRenderer, preset: XNode?, custom: XNode?,
    width: Float, height: Float, emuWidth: Double, emuHeight: Double,
): PathSet {
    if (custom != null) {
        return runCatching {
            ShapeGeometry.build(GeometryCatalog.CustomGeometryParser.parse(custom),
                width, height, emptyMap(), emuWidth, emuHeight,)
        }.getOrNull()?.takeIf { it.paths.isNotEmpty() } ?: ShapeGeometry.rect(width, height)
    }
    val name = preset?.getAttribute("prst") ?: "rect"
    // A rectangle needs no preset lookup or adjustment parsing.
    if (name == "rect") return ShapeGeometry.rect(width, height)
    val definition = renderer.presets[name] ?: return ShapeGeometry.rect(width, height)
    val adjustments = preset?.findChild("avLst")?.findChildren("gd")
        ?.mapNotNull { gd -> gd.getAttribute("name")?.let { it to (gd.getAttribute("fmla") ?: "val 0") } }?.toMap()
    return runCatching {
        ShapeGeometry.build(
            definition, width, height,
            adjustments ?: emptyMap(), width.toDouble(), height.toDouble(),
        )
    }.getOrNull()?.takeIf { it.paths.isNotEmpty() } ?: ShapeGeometry.rect(width, height)
}

/**
 * Writes a complete, closed box that shows the escaped label.
 */
internal fun writePlaceholder(out: StringBuilder, box: Bounds, label: String) {
    openBox(out, box, "fy-s")
    out.append("<div class=\"fy-ph\">").append(ColorParser.escapeXml(label)).append("</div></div>")
}

/**
 * The title types collapse to title, the four header and footer types keep their own name, and
 * null or any other type maps to body.
 */
internal fun placeholderKind(type: String?) = when (type) {
    "ctrTitle", "title" -> "title"
    "dt", "ftr", "sldNum", "hdr" -> type
    null -> "body"
    else -> "body"
}

/**
 * Looks for the first non-visual wrapper in this fixed order and returns its ph element. A shape
 * with no wrapper, or with no ph, yields null.
 */
internal fun getPlaceholderRef(shape: XNode): XNode? {
    val wrapper = shape.findChild("nvSpPr") ?: shape.findChild("nvPicPr")
    ?: shape.findChild("nvGraphicFramePr") ?: shape.findChild("nvGrpSpPr")
    ?: shape.findChild("nvCxnSpPr") ?: return null
    return wrapper.findChild("nvPr")?.findChild("ph")
}

/**
 * An xfrm is usable only if it has an ext. The shape's own xfrm is tried first, then each chain
 * entry in order. If none has an ext, the own xfrm is still returned when it has an offset.
 * Otherwise the result is null, and the callers skip the shape.
 */
internal fun resolveXfrm(
    own: XNode?, chain: List<ChainEntry>, inherited: (XNode) -> XNode?,
): XNode? {
    if (own?.findChild("ext") != null) return own
    for (entry in chain) {
        inherited(entry.node)?.takeIf { it.findChild("ext") != null }?.let { return it }
    }
    return if (own?.findChild("off") != null) own else null
}

internal fun renderAlternateContent(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    // First Choice whose requirements are all supported, otherwise the Fallback
    val branch = node.findChildren("Choice").firstOrNull { isRequirementSupported(it) }
        ?: node.findChild("Fallback") ?: return
    // The chosen branch's children are filtered and rendered the same way as in renderChildren,
    // including skipping placeholders when the context asks for it.
    for (shape in branch.getElementChildren()) {
        if (shape.getName() !in shapeTags) continue
        if (ctx.skipPlaceholders && getPlaceholderRef(shape) != null) continue
        runCatching { renderNode(renderer, shape, ctx, out) }
    }
}

internal fun renderChart(renderer: PresentationRenderer, chart: XNode?, box: Bounds, ctx: RenderContext, out: StringBuilder) {
    // The chart id is looked up in the current part's relationships, and external targets are
    // ignored.
    val part = chart?.getAttribute("id")?.let { ctx.part.relationships[it] }?.takeIf { !it.isExternal }?.target
    val svg = part?.let { runCatching { ChartRendererDefault.render(renderer.zipFile, it, ctx.draw, box.width, box.height, renderer.cache,) }.getOrNull() }
    // A missing relationship, a chart render that throws, or a null result all produce the chart
    // placeholder.
    if (svg == null) {
        writePlaceholder(out, box, renderer.labels.chart)
        return
    }
    openBox(out, Bounds(
        box.x,
        box.y,
        box.width,
        box.height,
        box.rotation,
        false,
        false,
    ), "fy-s")
    out.append(svg).append("</div>")
}

/**
 * The drawing part is found through the data model relationship first, then the data model part's
 * dataModelExt relId. If that fails, the first non-external relationship of type diagramDrawing is
 * used. That drawing's spTree is rendered into a group box whose transform scales the drawing's
 * EMU coordinates to the frame size.
 */
internal fun renderDiagram(
    renderer: PresentationRenderer, relIds: XNode?, box: Bounds,
    emuWidth: Double, emuHeight: Double, ctx: RenderContext, out: StringBuilder,
) {
    val rels = ctx.part.relationships
    var drawing = relIds?.getAttribute("dm")?.let { rels[it] }?.takeIf { !it.isExternal }?.target
        ?.let { dataPath ->
            ColorParser.readXmlPart(renderer.zipFile, dataPath)?.descendants("dataModelExt")?.firstOrNull()
                ?.getAttribute("relId")?.let { rels[it] }?.takeIf { !it.isExternal }?.target
        }
    if (drawing == null) {
        drawing = rels.values.filter {
            it.type == "diagramDrawing" && !it.isExternal
        }.firstOrNull()?.target
    }
    val tree = drawing?.let { ColorParser.readXmlPart(renderer.zipFile, it)?.descendants("spTree")?.firstOrNull() }
    // Without a drawing part or an spTree in it, only the unsupported placeholder is written.
    if (drawing == null || tree == null) {
        writePlaceholder(out, box, renderer.labels.unsupported)
        return
    }
    // Without a known extent, one pixel per 9525 EMU
    val scaleX = if (emuWidth > 0) box.width / emuWidth else 1.0 / 9525
    val scaleY = if (emuHeight > 0) box.height / emuHeight else 1.0 / 9525
    // The child origin is 0,0, so drawing coordinates are measured from the frame's top left.
    val transform = GroupTransform(0.0, 0.0, scaleX, scaleY, box.width, box.height, false, false)
    // Relationships are read from the drawing part, so references inside the diagram resolve
    // against that part. The slide's text styles and layout are kept.
    val diagramCtx = RenderContext(
        DiagramBinding(
            ctx.draw, ColorParser.readRelationships(renderer.zipFile, drawing), ctx.part.resources, ctx.part.options, ),
        ctx.textStyles, ctx.slideLayout, false, false, transform, null,
    )
    openBox(out, Bounds(
        box.x,
        box.y,
        box.width,
        box.height,
        box.rotation,
        false,
        false,
    ), "fy-g")
    renderChildren(renderer, tree, diagramCtx, out)
    out.append("</div>")
}

/**
 * A hidden frame is skipped. The xfrm may be inherited from placeholders, either directly or under
 * spPr. Content is chosen in this order: a table, whatever the uri says; then a chart or diagram
 * by uri suffix; then the first embedded pic with a blipFill. Anything else becomes a placeholder.
 */
internal fun renderGraphicFrame(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    val nv = node.findChild("nvGraphicFramePr")
    if (ShapeUtils.parseBoolean(nv?.findChild("cNvPr")?.getAttribute("hidden"))) return
    val chain = nv?.findChild("nvPr")?.findChild("ph")?.let { ctx.placeholderChain(it) } ?: emptyList()
    val xfrm = resolveXfrm(node.findChild("xfrm"), chain) { it.findChild("xfrm") ?: it.findChild("spPr")?.findChild("xfrm") } ?: return
    val box = ctx.transform.toBounds(xfrm)
    val graphic = node.findChild("graphic")?.findChild("graphicData") ?: return
    val uri = graphic.getAttribute("uri").orEmpty()
    // The frame's EMU extent is used only to scale a diagram, and is 0 when missing.
    val gf = xfrm.findChild("ext"); val gw = (gf?.getLongAttribute("cx") ?: 0L).toDouble(); val gh = (gf?.getLongAttribute("cy") ?: 0L).toDouble()

    graphic.findChild("tbl")?.let { return TableRenderer.writeTable(renderer, it, box, ctx, out) }
    if (uri.endsWith("/chart")) return renderChart(renderer, graphic.findChild("chart"), box, ctx, out)
    if (uri.endsWith("/diagram")) return renderDiagram(renderer, graphic.findChild("relIds"), box, gw, gh, ctx, out)
    val blipFill = graphic.descendants("pic").firstOrNull()?.findChild("blipFill")
    if (blipFill != null) {
        val fill = StyleUtils.parseBlipFill(blipFill, ctx.part.relationships)
        // The picture is passed no spPr, stroke, shadow or link, so it is drawn as an unbordered
        // rectangle.
        renderPicture(renderer, out, box, fill, blipFill.findChild("blip"), null, null, null, null, false, null,)
    }
    else {
        writePlaceholder(out, box, renderer.labels.unsupported)
    }
}

/**
 * With no xfrm or no ext, the children are rendered directly into the parent's context without a
 * wrapper box. Otherwise the child coordinate space is scaled onto the group's pixel box. For
 * example, a 1905000 EMU child extent in a 400 px wide group gives a scale of 400 / 1905000.
 */
internal fun renderGroup(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    val nv = node.findChild("nvGrpSpPr")
    if (ShapeUtils.parseBoolean(nv?.findChild("cNvPr")?.getAttribute("hidden"))) return
    val grpSp = node.findChild("grpSpPr"); val xfrmNode = grpSp?.findChild("xfrm")
    val children = node.getElementChildren().filter { it.getName() in shapeTags }
    if (xfrmNode == null || xfrmNode.findChild("ext") == null) {
        for (child in children) runCatching { renderNode(renderer, child, ctx, out) }
        return
    }
    val xfrm = ctx.transform.toBounds(xfrmNode)
    // Child coordinate space, falling back to the group's own offset and extent
    val childX = (xfrmNode.findChild("chOff")?.getLongAttribute("x")
        ?: xfrmNode.findChild("off")?.getLongAttribute("x") ?: 0L).toDouble()
    val childY = (xfrmNode.findChild("chOff")?.getLongAttribute("y")
        ?: xfrmNode.findChild("off")?.getLongAttribute("y") ?: 0L).toDouble()
    val childW = (xfrmNode.findChild("chExt")?.getLongAttribute("cx")
        ?: xfrmNode.findChild("ext")?.getLongAttribute("cx") ?: 0L).toDouble()
    val childH = (xfrmNode.findChild("chExt")?.getLongAttribute("cy")
        ?: xfrmNode.findChild("ext")?.getLongAttribute("cy") ?: 0L).toDouble()

    // A zero child extent falls back to 1/9525, one pixel per 9525 EMU.
    val group = GroupTransform(childX, childY,
        if (childW > 0.0) xfrm.width / childW else 1.0 / 9525, if (childH > 0.0) xfrm.height / childH else 1.0 / 9525,
        xfrm.width, xfrm.height, xfrm.flipH, xfrm.flipV,
    )
    // The group's own fill, or the inherited fill when it has none, is handed down so that
    // children can inherit it.
    val fill = StyleUtils.toPaint(ctx.draw, StyleUtils.findFillChild(grpSp), null, ctx.part.relationships, ctx.inheritedFill,) ?: ctx.inheritedFill
    openBox(out, Bounds(
        xfrm.x,
        xfrm.y,
        xfrm.width,
        xfrm.height,
        xfrm.rotation,
        false,
        false,
    ), "fy-g")
    // The children are rendered with a context carrying this group's transform and fill, inside
    // the wrapper div.
    val next = ctx.forGroup(group, fill)
    for (child in children) runCatching { renderNode(renderer, child, next, out) }
    out.append("</div>")
}

/**
 * Element names without a case here produce no output.
 */
internal fun renderNode(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    when (node.getName()) {
        "sp", "cxnSp" -> renderSpShape(renderer, node, ctx, out)
        "pic" -> renderPicShape(renderer, node, ctx, out)
        "grpSp" -> renderGroup(renderer, node, ctx, out)
        "graphicFrame" -> renderGraphicFrame(renderer, node, ctx, out)
        "AlternateContent" -> renderAlternateContent(renderer, node, ctx, out)
    }
}

/**
 * Picture shapes without a usable xfrm or a blipFill produce nothing. The border is the theme line
 * style from lnRef with the shape's own ln layered over it, coloured by lnRef's colour. The shadow
 * uses the shape's own effect list, or else the theme's effect style.
 */
internal fun renderPicShape(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    val nv = node.findChild("nvPicPr")
    if (ShapeUtils.parseBoolean(nv?.findChild("cNvPr")?.getAttribute("hidden"))) return
    val chain = nv?.findChild("nvPr")?.findChild("ph")?.let { ctx.placeholderChain(it) } ?: emptyList()
    val spPr = node.findChild("spPr")
    val xfrm = resolveXfrm(spPr?.findChild("xfrm"), chain) { it.findChild("spPr")?.findChild("xfrm") } ?: return
    val box = ctx.transform.toBounds(xfrm)
    val blipFill = node.findChild("blipFill") ?: return
    val picture = StyleUtils.parseBlipFill(blipFill, ctx.part.relationships)
    val draw = ctx.draw
    val style = node.findChild("style")
    val lnRef = style?.findChild("lnRef")
    // Theme style indices are 1-based. idx 1 selects lineStyles[0], while 0 or an index out of
    // range gives null.
    val styleLn = lnRef?.getIntAttribute("idx")?.let { draw.theme.lineStyles.getOrNull(it - 1) }
    val styleEffect = style?.findChild("effectRef")
        ?.getIntAttribute("idx")?.let { draw.theme.effectStyles.getOrNull(it - 1) }
        ?.findChild("effectLst")
    val effectLst = spPr?.findChild("effectLst") ?: styleEffect

    val borderColor = draw.resolveColor(ColorParser.findFirstMatchingChild(lnRef))?.first
    val borderWoutline = StyleUtils.parseStroke(draw, listOf(styleLn, spPr?.findChild("ln")), borderColor,)
    val borderShadow = StyleUtils.outerShadowCss(draw, effectLst, draw.resolveColor(ColorParser.findFirstMatchingChild(style?.findChild("effectRef")))?.first,)

    val nvPr = nv?.findChild("nvPr")
    // The picture counts as media if its nvPr has a video or audio file or any media descendant.
    val mediaPlayback = nvPr?.findChild("videoFile") != null || nvPr?.findChild("audioFile") != null || nvPr?.descendants("media")?.any() == true

    val linkAttr = getHyperlinkAttr(renderer, nv?.findChild("cNvPr"), ctx)
    renderPicture(
        renderer, out, box, picture, blipFill.findChild("blip"),
        spPr = spPr, stroke = borderWoutline, shadow = borderShadow, description = nv?.findChild("cNvPr")?.getAttribute("descr"), media = mediaPlayback, link = linkAttr,
    )
}

/**
 * A shape is drawn only if it has a visible fill, a stroke or renderable text. The fill comes from
 * the shape, then from the first chain entry with one, then from the style's fillRef. Each chain
 * fill is resolved with that entry's own relationships. Line properties stack from weakest to
 * strongest, and text styles and body properties are merged the same way. The text area comes from
 * the geometry's text rectangle or from txXfrm.
 */
internal fun renderSpShape(renderer: PresentationRenderer, node: XNode, ctx: RenderContext, out: StringBuilder) {
    val nv = node.findChild("nvSpPr") ?: node.findChild("nvCxnSpPr")
    if (ShapeUtils.parseBoolean(nv?.findChild("cNvPr")?.getAttribute("hidden"))) return
    val chain = nv?.findChild("nvPr")?.findChild("ph")?.let { ctx.placeholderChain(it) } ?: emptyList()
    val spPr = node.findChild("spPr")
    val xfrm = resolveXfrm(spPr?.findChild("xfrm"), chain) { it.findChild("spPr")?.findChild("xfrm") } ?: return
    val box = ctx.transform.toBounds(xfrm)
    val style = node.findChild("style")
    val draw = ctx.draw
    val theme = draw.theme
    // Own fill wins; otherwise the first inherited fill, then the style's fillRef
    val ownFill = StyleUtils.findFillChild(spPr)
    val fillNode = if (ownFill != null) StyleUtils.toPaint(draw, ownFill, null, ctx.part.relationships, ctx.inheritedFill,)
    else chain.firstNotNullOfOrNull { entry -> StyleUtils.findFillChild(entry.node.findChild("spPr"))?.let { f -> StyleUtils.toPaint(draw, f, null, entry.relationships, ctx.inheritedFill,) } } ?: resolveFillRef(draw, style?.findChild("fillRef"))
    val lnRef = style?.findChild("lnRef")
    // Line layers from weakest to strongest: style, inherited placeholders, own
    val layers: MutableList<XNode?> = ArrayList(4)
    layers.add(lnRef?.getIntAttribute("idx")?.let { theme.lineStyles.getOrNull(it - 1) })
    for (entry in chain.asReversed()) layers.add(entry.node.findChild("spPr")?.findChild("ln"))
    layers.add(spPr?.findChild("ln"))
    val borderColor = draw.resolveColor(ColorParser.findFirstMatchingChild(lnRef))?.first
    val borderWoutline = StyleUtils.parseStroke(draw, layers, borderColor)
    val effectRef = style?.findChild("effectRef")
    // The effect list comes from the shape, then from the first chain entry, then from the theme
    // effect style chosen by effectRef.
    val effectLst = spPr?.findChild("effectLst") ?: chain.firstNotNullOfOrNull { it.node.findChild("spPr")?.findChild("effectLst") } ?: effectRef?.getIntAttribute("idx")?.let { theme.effectStyles.getOrNull(it - 1) }?.findChild("effectLst")

    val borderShadow = StyleUtils.outerShadowCss(draw, effectLst, draw.resolveColor(ColorParser.findFirstMatchingChild(effectRef))?.first)
    val custom = spPr?.findChild("custGeom")
    // Custom geometry comes only from the shape itself, but a preset may be inherited from the
    // chain.
    val preset = spPr?.findChild("prstGeom") ?: chain.firstNotNullOfOrNull { it.node.findChild("spPr")?.findChild("prstGeom") }
    val extNode = xfrm.findChild("ext")
    val shapeGeometry = buildGeometry(
        renderer, preset, custom, box.width, box.height, (extNode?.getLongAttribute("cx") ?: 0L).toDouble(), (extNode?.getLongAttribute("cy") ?: 0L).toDouble(),
    )
    val txBody = node.findChild("txBody")
    val hasText = ShapeUtils.hasRenderableText(txBody)
    // NoFill counts as no fill, so a NoFill shape without a stroke draws no svg.
    val drawGeometry = (fillNode != null && fillNode != Fill.NoFill) || borderWoutline != null
    if (!drawGeometry && !hasText) return

    val linkAttr = getHyperlinkAttr(renderer, nv?.findChild("cNvPr"), ctx)
    openBox(out, box, if (linkAttr != null) "fy-s fy-link" else "fy-s", dataAttr = linkAttr)
    // Custom outlines are filled with the even-odd rule, so inner subpaths become holes.
    if (drawGeometry) writeOutlineSvg(renderer, out, shapeGeometry, fillNode, borderWoutline, box, borderShadow, custom != null,)
    if (hasText && txBody != null) {
        val ph = nv?.findChild("nvPr")?.findChild("ph")
        val textStyles = buildTextStyles(renderer, ph, chain, txBody, style, ctx)
        // Body properties from the chain are reversed so the weakest come first, and the shape's
        // own bodyPr is added last.
        val bodyProps = ShapeUtils.mergeBodyProperties(chain.asReversed().map { it.node.findChild("txBody")?.findChild("bodyPr") } + listOf(txBody.findChild("bodyPr")),)
        // The text area starts as the geometry's text rectangle. A txXfrm replaces it with that
        // transform's bounds relative to the box.
        var inLeft = shapeGeometry.textLeft; var inTop = shapeGeometry.textTop
        var inRight = shapeGeometry.textRight; var inBottom = shapeGeometry.textBottom
        node.findChild("txXfrm")?.let { xm ->
            val transform = ctx.transform.toBounds(xm)
            inLeft = transform.x - box.x
            inTop = transform.y - box.y
            inRight = inLeft + transform.width
            inBottom = inTop + transform.height
        }
        // Mirror the text area so it stays in place inside the flipped box
        if (box.flipH) {
            // In a 200 px wide box, a text span from 20 to 150 becomes 50 to 180.
            val flippedLeft = box.width - inRight; inRight = box.width - inLeft; inLeft = flippedLeft
        }
        if (box.flipV) {
            val flippedTop = box.height - inBottom; inBottom = box.height - inTop; inTop = flippedTop
        }
        // The shadow goes to the text only when no geometry was drawn, so it is never applied
        // twice.
        ShapeUtils.renderTextBody(
            ctx.part, txBody, textStyles, bodyProps, inLeft, inTop,
            inRight - inLeft, inBottom - inTop, out, if (!drawGeometry) borderShadow else null,
        )
    }
    out.append("</div>")
}

/**
 * Placeholders are skipped when the context requests it.
 */
internal fun renderChildren(renderer: PresentationRenderer, tree: XNode, ctx: RenderContext, out: StringBuilder) {
    for (child in tree.getElementChildren()) {
        if (child.getName() !in shapeTags) continue
        if (ctx.skipPlaceholders && getPlaceholderRef(child) != null) continue
        runCatching { renderNode(renderer, child, ctx, out) }
    }
}

/**
 * Maps a shading fill mode to an overlay colour and opacity. For example, lighten gives white at
 * 0.4, and darkenLess gives black at 0.2.
 */
internal fun getFillOverlay(fill: String): Pair<String, String>? =
    when (fill) {
        "lighten" -> "#fff" to "0.4"
        "lightenLess" -> "#fff" to "0.2"
        "darken" -> "#000" to "0.4"
        "darkenLess" -> "#000" to "0.2"
        else -> null
    }

/**
 * Returns the attribute text with a leading space, ready for openBox to insert after the class. It
 * returns null when ShapeUtils yields nothing for the hlinkClick.
 */
internal fun getHyperlinkAttr(renderer: PresentationRenderer, cNvPr: XNode?, ctx: RenderContext): String? {
    val data = ShapeUtils.hyperlinkAttributes(ctx.part, cNvPr?.findChild("hlinkClick")) ?: return null
    return " data-link=\"1\"$data"
}

/**
 * idx 0 means no fill, and indices from 1 select fillStyles[idx - 1]. For example, idx 3 gives
 * fillStyles[2] and idx 1002 gives backgroundStyles[1]. A missing idx or an index out of range
 * gives null. The ref's own colour child replaces the placeholder colour in the chosen style.
 */
internal fun resolveFillRef(draw: ColorResolver, ref: XNode?): Fill? {
    if (ref == null) return null
    val idx = ref.getIntAttribute("idx") ?: return null
    if (idx == 0) return Fill.NoFill
    val theme = draw.theme
    // Indices from 1001 address the background fill styles
    val isBg = idx >= 1001
    val list = if (isBg) theme.backgroundStyles else theme.fillStyles
    val node = list.getOrNull(if (isBg) idx - 1001 else idx - 1) ?: return null
    val phClr = draw.resolveColor(ColorParser.findFirstMatchingChild(ref))?.first
    return StyleUtils.fillFromStyle(draw, node, phClr)
}

/**
 * Collects the text style sources in the order they are appended: the presentation default, the
 * master style for the placeholder type, chain list styles from last entry to first, the fontRef,
 * and finally the shape's own list style.
 */
internal fun buildTextStyles(
    renderer: PresentationRenderer, ph: XNode?, chain: List<ChainEntry>,
    txBody: XNode, style: XNode?, ctx: RenderContext,
): List<TextStyleSource> {
    val result = ArrayList<TextStyleSource>(6)
    renderer.defaultTextStyle?.let { result.add(LstStyleSource(it)) }
    val ps = ctx.textStyles
    // A shape with no ph gets the null type and so the other style. A ph without a type takes the
    // first type found in the chain, or body. For example, an untyped ph whose layout placeholder
    // is title uses titleStyle.
    val phType = ph?.let {
        it.getAttribute("type")
            ?: chain.firstNotNullOfOrNull { entry -> getPlaceholderRef(entry.node)?.getAttribute("type") } ?: "body"
    }
    when (phType) {
        "title", "ctrTitle" -> ps?.titleStyle?.let { result.add(LstStyleSource(it)) }
        "dt", "ftr", "sldNum", "hdr", null -> ps?.otherStyle?.let { result.add(LstStyleSource(it)) }
        else -> ps?.bodyStyle?.let { result.add(LstStyleSource(it)) }
    }
    for (entry in chain.asReversed()) {
        entry.node.findChild("txBody")?.findChild("lstStyle")?.let { result.add(LstStyleSource(it)) }
    }
    style?.findChild("fontRef")?.let { ref ->
        val font = when (ref.getAttribute("idx")) {
            "major" -> ctx.draw.theme.resolveTypeface("+mj-lt")
            "minor" -> ctx.draw.theme.resolveTypeface("+mn-lt")
            else -> null
        }
        val color = ctx.draw.resolveColor(ColorParser.findFirstMatchingChild(ref))
        result.add(FontRefStyle(typeface = font, color = color))
    }
    txBody.findChild("lstStyle")?.let { result.add(LstStyleSource(it)) }
    return result
}

/**
 * Paths are written into a separate body buffer, and any gradient or pattern definitions produced
 * by paintToSvg or strokeToSvg go into defs. This lets defs be placed ahead of the paths. When no
 * path is fillable or stroked, nothing is written at all. The flip and shadow become a single
 * style attribute on the svg.
 */
internal fun writeOutlineSvg(
    renderer: PresentationRenderer, out: StringBuilder, outline: PathSet,
    fill: Fill?, stroke: ChartLine?, box: Bounds, shadow: String?, evenOdd: Boolean = false,
) {
    val defs = StringBuilder(); val body = StringBuilder()
    val actualFill = fill?.takeIf { it != Fill.NoFill }
    // The paint attribute is computed once for the whole box and reused by every fillable path.
    var fillAttr = actualFill?.let { StyleUtils.paintToSvg(it, defs, renderer.cache, box.width, box.height) } ?: ""
    if (evenOdd) fillAttr += " fill-rule=\"evenodd\""
    for (p in outline.paths) {
        val canFill = actualFill != null && p.fillMode != "none"
        // Only paths marked as stroked receive the stroke.
        val stroker = if (p.stroked) stroke else null
        if (!canFill && stroker == null) continue

        // Shading modes are drawn as the base fill plus a translucent overlay
        val overlay = getFillOverlay(p.fillMode).takeIf { canFill }
        // A shaded path is written three times: the base fill, then the translucent overlay over
        // it, then the stroke on top with no fill.
        if (overlay != null) {
            body.append("<path d=\"").append(p.pathData).append('"').append(fillAttr).append(" stroke=\"none\"/>")
            body.append("<path d=\"").append(p.pathData).append("\" fill=\"").append(overlay.first)
                .append("\" fill-opacity=\"").append(overlay.second).append("\" stroke=\"none\"/>")
            stroker?.let { body.append("<path d=\"").append(p.pathData).append("\" fill=\"none\"")
                .append(StyleUtils.strokeToSvg(it, defs, renderer.cache, p.closed)).append("/>")
            }
        }
        else {
            body.append("<path d=\"").append(p.pathData).append('"')
                .append(if (canFill) fillAttr else " fill=\"none\"")
                .append(stroker?.let { StyleUtils.strokeToSvg(it, defs, renderer.cache, p.closed) } ?: " stroke=\"none\"")
                .append("/>")
        }
    }
    // An empty body means no path was drawn, so no empty svg is emitted.
    if (body.isEmpty()) return
    out.append("<svg width=\"").append(ColorParser.formatFloat(max(box.width, 1f))).append("\" height=\"")
        .append(ColorParser.formatFloat(max(box.height, 1f))).append('"')
    val flip = box.flipH || box.flipV
    if (flip || shadow != null) {
        out.append(" style=\"")
        if (flip) out.append("transform:scale(").append(if (box.flipH) "-1" else "1")
            .append(',').append(if (box.flipV) "-1" else "1").append(");")
        if (shadow != null) out.append("filter:drop-shadow(").append(shadow).append(");")
        out.append('"')
    }
    out.append('>')
    if (defs.isNotEmpty()) out.append("<defs>").append(defs).append("</defs>")
    out.append(body).append("</svg>")
}
