/*
 * Resolves the effective formatting of document styles from a parsed styles tree. create reads
 * each style into a definition and also reads the document-wide defaults. The resolve methods
 * follow a style's basedOn chain from the base style to the requested one, merging each level's
 * properties onto what came before, and cache the result per style id. The caches are never
 * cleared, so results stay fixed for the resolver's life.
 */
package unnamed

/**
 * 핵심 Style Resolver
 * <w:style> 노드를 스캔하여 basedOn chain을 따라 상속을 처리하며
 * 최종적인 RunProperties와 ParagraphProperties를 반환함
 */
class StyleResolver private constructor(
    private val defs            : Map<String, StyleDefinition>,
    private val theme           : OfficeTheme,
    val documentRun             : RunProperties,
    val documentPara            : ParagraphProperties,
    private val defaultParagraph: String?,
    private val defaultTable    : String?
) {
    // 성능 최적화를 위한 캐시 (BodyProps 객체 재사용)
    private val paraCache = mutableMapOf<String, Pair<ParagraphProperties, RunProperties>>()
    private val runCache  = mutableMapOf<String, RunProperties>()
    private val tblCache  = mutableMapOf<String, TableProperties>()

    /** 스타일의 상속을 최대 24단계까지 추적하여 리스트로 반환 (가장 베이스 스타일부터 파생 스타일 순) */
    fun styleChain(id: String?): List<StyleDefinition> {
        val chain = mutableListOf<StyleDefinition>()
        var current: StyleDefinition? = id?.let { defs[it] }
        var depth = 0
        var seen = mutableSetOf<String>()
        
        // The seen set stops on a cycle and depth caps the walk at 24 levels; add(0, ...) keeps
        // the base first. For example, A basedOn B basedOn C gives [C, B, A], and a cycle A to B
        // to A gives [B, A]. An unknown id or basedOn ends the chain.
        while (current != null && seen.add(current.styleId) && depth < 24) {
            chain.add(0, current)
            current = current.basedOn?.let { defs[it] }
            depth++
        }
        return chain
    }

    /** 특정 문단/런 스타일 ID에 대해 병합된 CharProps 추출 */
    fun resolveRunProps(id: String?): RunProperties {
        // A null id gets a fresh, uncached empty result, while an unknown id yields an empty chain
        // and caches empty properties. The style type is not checked here.
        if (id == null) return RunProperties()
        return runCache.getOrPut(id) {
            var result = RunProperties()
            styleChain(id).forEach { s -> result = s.runProps.mergeWith(result) }
            result
        }
    }

    /** 특정 문단/런 스타일 ID에 대해 병합된 BodyProps 추출 */
    fun resolveParagraphProps(id: String?): Pair<ParagraphProperties, RunProperties> {
        // Falls back to the default paragraph style when the id is null, unknown or not of type
        // paragraph, and to empty properties when there is no default. Caching by the effective id
        // lets all such fallbacks share one entry.
        val effectiveStyleId = id?.takeIf { defs[it]?.type == "paragraph" } ?: defaultParagraph ?: return Pair(ParagraphProperties(), RunProperties())
        return paraCache.getOrPut(effectiveStyleId) {
            var body = ParagraphProperties()
            var char = RunProperties()
            for (s in styleChain(effectiveStyleId)) {
                body = s.paraProps.mergeWith(body)
                char = s.runProps .mergeWith(char)
            }
            Pair(body, char)
        }
    }

    /**
     * 표(Table)에 대한 모든 스타일 속성을 해석함 (개별 ID 중심).
     */
    fun resolveTableProps(id: String?): TableProperties? {
        // Unlike the paragraph path, an explicit but unknown id returns null instead of the
        // default table style. A null id uses the default, and the style's type is not checked.
        val effectiveId = id ?: defaultTable
        if (effectiveId == null) return null
        if (defs[effectiveId] == null) return null
        
        return tblCache.getOrPut(effectiveId) {
            var bodyProps = ParagraphProperties()
            var charProps = RunProperties()
            var tBorders : Borders? = null
            var tCellMar : XNode?   = null
            var tShading : Int?     = null
            val condMap = mutableMapOf<String, ConditionalStyle>()
            
            // Base chain 병합 (상속구조 고려)
            for (s in styleChain(effectiveId)) {
                bodyProps = s.paraProps.mergeWith(bodyProps)
                charProps = s.runProps .mergeWith(charProps)
                val tblNode = s.node.findChild("tblPr")
                // Borders accumulate across the chain, while cell margins and shading are replaced
                // by the most derived level that defines them.
                DocxStyleResolver.parseBorders(tblNode?.findChild("tblBorders"), theme)?.also {  tBorders = it.mergeWith(tBorders) }
                tblNode?.findChild("tblCellMar")?.also { tCellMar = it }
                val tcNode = s.node.findChild("tcPr")
                DocxStyleResolver.parseShading(tcNode?.findChild("shd"), theme)?.also { tShading = it }
                
                // 조건부 스타일(tblStylePr) 병합
                for (condNode in s.node.findChildren("tblStylePr")) {
                    // Conditional blocks without a type are skipped. Blocks of the same type at
                    // deeper levels merge onto the entry from earlier levels and keep its shading
                    // or borders when a level defines none.
                    val type = condNode.getAttribute("type") ?: continue
                    val condTcNode = condNode.findChild("tcPr")
                    val prevCond = condMap[type]
                    
                    condMap[type] = ConditionalStyle(
                        paraProps = DocxStyleResolver.parseParagraphProps(condNode.findChild("pPr"), theme).mergeWith(prevCond?.paraProps ?: ParagraphProperties()),
                        charProps = DocxStyleResolver.parseRunProps     (condNode.findChild("rPr"), theme).mergeWith(prevCond?.charProps ?: RunProperties()),
                        shading   = DocxStyleResolver.parseShading(condTcNode?.findChild("shd"), theme) ?: prevCond?.shading,
                        borders   = DocxStyleResolver.parseBorders(condTcNode?.findChild("tcBorders"), theme)?.mergeWith(prevCond?.borders) ?: prevCond?.borders
                    )
                }
            }
            TableProperties(bodyProps, charProps, tBorders, tCellMar, tShading, condMap)
        }
    }

    
    companion object {

        /**
         * This is the only way to build a resolver. A null root or a missing styles node gives one
         * with no styles and no default style ids.
         */
        fun create(root: XNode?, theme: OfficeTheme): StyleResolver {
            val stylesMap = mutableMapOf<String, StyleDefinition>()
            var stylesNode = root?.findChild("styles")
            var defaultParaStyleId: String? = null
            var defaultTblStyleId : String? = null

            stylesNode?.findChildren("style")?.forEach { styleNode ->
                val id = styleNode.getAttribute("styleId") ?: return@forEach
                // A missing type counts as paragraph, and a later style with the same id replaces
                // an earlier one.
                val type = styleNode.getAttribute("type") ?: "paragraph"
                val basedOn = styleNode.findChild("basedOn")?.getAttribute("val")
                stylesMap[id] = StyleDefinition(
                    styleId   = id,
                    type      = type,
                    basedOn   = basedOn,
                    node      = styleNode,
                    paraProps = DocxStyleResolver.parseParagraphProps(styleNode.findChild("pPr"), theme),
                    runProps  = DocxStyleResolver.parseRunProps     (styleNode.findChild("rPr"), theme)
                )
                val isDefault = styleNode.getAttribute("default")
                // Only these three values mark a default; if several styles of one type do, the
                // last one read wins.
                if (isDefault == "1" || isDefault == "true" || isDefault == "on") {
                    if (type == "paragraph") defaultParaStyleId = id
                    if (type == "table") defaultTblStyleId  = id
                }
            }

            val docDefaults = stylesNode?.findChild("docDefaults")
            val globalRunProps = DocxStyleResolver.parseRunProps(docDefaults?.findChild("rPrDefault")?.findChild("rPr"), theme)
            val globalParaProps= DocxStyleResolver.parseParagraphProps(docDefaults?.findChild("pPrDefault")?.findChild("pPr"), theme)
            return StyleResolver(stylesMap, theme, globalRunProps, globalParaProps, defaultParaStyleId, defaultTblStyleId)
        }
        
    }
}
