/*
 * Compose building blocks shared by the screens: a title, status lines with an icon, an optional
 * label and a tappable action, a padded scrolling screen column, and two text styles.
 */
package com.brasalin.easysync.ui.components

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
fun StatusTitle(title: String, icon: ImageVector, color: Color) {
    // A status line with no action, so the empty click handler is never reached.
    StatusTitleClickable(title, null, icon, color) {}
}

/** [onClick] gets the clicked character offset of [action]. */
@Composable
fun StatusTitleClickable(title: String?, action: String?, icon: ImageVector, color: Color, onClick: (Int) -> Unit) {
    Row(Modifier.padding(vertical = 4.dp), Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color)
        if (title != null) StdText(title)
        // The action is drawn in the primary color as a tappable text; when action is null nothing
        // can be tapped.
        if (action != null) {
            val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.primary)
            ClickableText(AnnotatedString(action), style = style, onClick = onClick)
        }
    }
}

/** A screen's padded, scrolling column. */
@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before the scroll modifier, so the margin stays fixed while the content
    // scrolls inside it.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), content = content)
}

@Composable
fun PrimaryTextLarge(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
}

@Composable
fun StdText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge)
}
