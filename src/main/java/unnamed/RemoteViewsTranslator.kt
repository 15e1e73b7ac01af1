/*
 * Writes a translation element's text into RemoteViews, choosing the path by SDK level. After
 * startTranslation, a translation is built from the view, the context, a box child type and the
 * element's key. On API 31 and up, the text goes to the translation's view id through
 * ViewTranslationApi. Below 31, RemoteViewsHelper resolves stub ids and sets the same text on two
 * of them.
 */
package unnamed

import android.os.Build
import android.widget.RemoteViews

object RemoteViewsTranslator {
    fun applyTranslation(
        view: RemoteViews,
        translationContext: TranslationContext,
        element: TranslationElement
    ) {
        val boxChild = if (Build.VERSION.SDK_INT >= 31) BoxChildType.Swtch else BoxChildType.SwtchBackport
        translationContext.startTranslation()
        val translation = ViewTranslations.create(
            view,
            translationContext,
            boxChild,
            element.getKey()
        )

        if (Build.VERSION.SDK_INT >= 31) {
            translation.getViewId()
            val viewId = translation.getViewId()
            ViewTranslationApi.applyTo(
                view, viewId,
                element.getText()
            )
        } else {
            RemoteViewsHelper.findId(
                view = view,
                translationContext = translationContext,
                viewIds = ViewIds.rootStub
            )

            val translationTextId = RemoteViewsHelper.findId(
                view = view,
                translationContext = translationContext,
                viewIds = ViewIds.translationText
            )

            val translationOffsetTextId = RemoteViewsHelper.findId(
                view = view,
                translationContext = translationContext,
                viewIds = ViewIds.translationOffsetText
            )

            RemoteViewsHelper.setText(view, translationTextId, element.getText())
            RemoteViewsHelper.setText(
                view,
                translationOffsetTextId,
                element.getText()
            )
        }
        // The element is marked done on both paths, only after its text has been set.
        element.markDone()
    }
}
