package unnamed

import androidx.compose.ui.unit.dp

/**
 * 컴포넌트 크기를 정의합니다.
 *
 * **Type-Safe**: Dp 타입으로 타입 안전성 확보
 */
object ComponentSizes {

    // ============================================================
    // 버튼 및 아이콘 크기
    // ============================================================

    /** 기본 버튼 크기 */
    val ButtonSize = 32.dp

    /** 기본 아이콘 크기 */
    val IconSize = 20.dp

    // ============================================================
    // 간격 및 여백
    // ============================================================

    /** 작은 패딩 */
    val SmallPadding = 6.dp

    /** 작은 간격 */
    val SmallGap = 6.dp

    /** 초소형 패딩 */
    val TinyPadding = 4.dp

    /** 초소형 간격 */
    val TinyGap = 4.dp

    // ============================================================
    // 경계선 및 Shape
    // ============================================================

    /** Hairline 두께 */
    val HairlineWidth = 1.dp

    /** 작은 Shape 크기 */
    val SmallShape = AppShapes.small

    /** 중형 Shape 크기 */
    val MediumShape = AppShapes.medium

    /** 완전 둥근 Shape */
    val FullShape = AppShapes.full

    // ============================================================
    // Component별 기본 Shapes
    // ============================================================

    /** 카드 기본 shape */
    val CardShape = MediumShape

    /** 칩 기본 shape */
    val ChipShape = FullShape

    // ============================================================
    // Medium Padding/Gap
    // ============================================================

    /** 중형 패딩 */
    val MediumPadding = 10.dp

    /** 중형 간격 */
    val MediumGap = 10.dp
}
