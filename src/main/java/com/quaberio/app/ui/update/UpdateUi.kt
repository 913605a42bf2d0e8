/*
 * Draws the app's update overlays: a required-update screen, a patch-notes screen over the "fired"
 * art, and a check-and-download dialog. They are all driven by the UpdateUiState that UpdateCenter
 * exposes as a flow. UpdateOverlays collects that state, picks at most one overlay, and turns
 * button presses into UpdateCenter calls; the screens never change the state themselves. Each
 * overlay is full-screen, swallows stray taps, and holds D-pad focus with trapFocus. They share
 * the private ProgressBar, BannerButton, FiredBackdrop and FiredTitle helpers.
 */
package com.quaberio.app.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.R
import com.quaberio.app.ui.intro.IntroTitleFont
import com.quaberio.app.ui.theme.LocalMinimal
import com.quaberio.app.ui.theme.minRed
import com.quaberio.app.ui.theme.MinimalColors
import com.quaberio.app.update.DownloadState
import com.quaberio.app.update.PatchNotes
import com.quaberio.app.update.UpdateCenter
import com.quaberio.app.update.UpdateUiState
import com.quaberio.app.update.updateOfferText
import kotlinx.coroutines.launch

private val Bone = Color(0xFFEDE6DA)
private val Gold = Color(0xFFE8B04A)
/**
 * A getter rather than a stored value, so every read passes the colour through minRed again inside
 * the current composition; that is why it can only be read from composable code.
 */
private val Crimson @Composable get() = minRed(Color(0xFFE0313A))

@Composable
fun UpdateOverlays(isTv: Boolean) {
    // Every change to UpdateCenter's state recomposes this function, so the overlay shown always
    // follows the latest state.
    val state by UpdateCenter.state.collectAsState()
    val ctx = LocalContext.current

    // Swallow the same Back press that dismissed the notes for a beat so a
    // held/late BACK event can't cascade through screens.
    var backGuard by remember { mutableStateOf(false) }
    // Keyed on backGuard, so setting it to true starts one 1500 ms timer that clears it; setting
    // it again while it is already true restarts nothing.
    LaunchedEffect(backGuard) {
        if (backGuard) {
            kotlinx.coroutines.delay(1500)
            backGuard = false
        }
    }
    // The empty handler consumes Back only while the guard is set; once the notes screen leaves
    // composition its own handler is gone, and this one is the one that catches the late press.
    BackHandler(enabled = backGuard) { }

    when {
        // The branch order sets precedence: a required update hides the patch notes and the
        // dialog, and the patch notes hide the dialog, even when several flags are true at once.
        state.updateRequired -> RequiredUpdateScreen(
            s = state,
            isTv = isTv,
            onInstall = { UpdateCenter.install(ctx) },
            onRetry = { UpdateCenter.retryDownload() },
        )
        state.showPatchNotes -> {
            val pn = state.notesFor(state.notesVersion)
            // Guard against a dismissed/unknown version: with nothing to
            // render, just dismiss the notes.
            if (pn == null) {
                // Dismissal is a side effect, so it runs from an effect rather than directly
                // during composition; keyed on Unit, it fires once while this branch stays
                // composed.
                LaunchedEffect(Unit) { UpdateCenter.dismissPatchNotes() }
            } else {
                UpdateFiredScreen(
                    patchNotes = pn,
                    isTv = isTv,
                    onDismiss = { UpdateCenter.dismissPatchNotes() },
                    versions = state.notes,
                    onSelectVersion = { UpdateCenter.selectNotesVersion(it) },
                    onBackPressed = {
                        backGuard = true
                        UpdateCenter.dismissPatchNotes()
                    },
                )
            }
        }
        // onUpdate picks the action from the download state at press time: Ready or
        // NeedsPermission installs, Failed retries, and anything else, such as Idle, starts a new
        // download.
        state.dialogOpen -> UpdateDialog(
            s = state,
            isTv = isTv,
            onUpdate = {
                when (state.download) {
                    is DownloadState.Ready, DownloadState.NeedsPermission -> UpdateCenter.install(ctx)
                    is DownloadState.Failed -> UpdateCenter.retryDownload()
                    else -> UpdateCenter.startDownload()
                }
            },
            onClose = { UpdateCenter.closeDialog() },
        )
    }
}

/**
 * Full-screen, NOT-dismissable update requirement. Distinct from the
 * recommended-release dialog: back does nothing and there's no "not now".
 * The only action is downloading + installing the new version.
 */
@Composable
fun RequiredUpdateScreen(
    s: UpdateUiState,
    isTv: Boolean,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
) {
    // Registered as always enabled with an empty body, so Back presses are consumed here and never
    // reach the screens underneath.
    BackHandler(enabled = true) { /* required update cannot be dismissed */ }
    val focus = remember { FocusRequester() }
    // Keep D-pad focus in this screen while busy; the action button only
    // becomes the default focus once there's something to press.
    val rootFocus = remember { FocusRequester() }
    // True exactly when the single button below has something to do: Install once the file is
    // Ready or needs permission, or Retry after a failure.
    val actionable = s.download is DownloadState.Ready ||
        s.download is DownloadState.Failed || s.download == DownloadState.NeedsPermission
    LaunchedEffect(actionable) {
        // A disabled clickable cannot take focus, so while downloading, focus parks on the
        // focusable root. runCatching absorbs the exception requestFocus throws when the requester
        // is not attached yet.
        runCatching { if (actionable) focus.requestFocus() else rootFocus.requestFocus() }
    }
    val d = s.download
    // Swallow any stray tap so nothing behind or at the edges dismisses it.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { } }
            .trapFocus()
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // Hero art, cropped to the screen's orientation.
        val portrait = maxHeight > maxWidth
        // Darker scrim than the notes screen (0.72 to 0.88 versus 0.62 to 0.9), so the blocking
        // message reads over the art.
        FiredBackdrop(portrait, scrimTop = 0.72f, scrimBottom = 0.88f)
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = if (isTv) 620.dp else 460.dp)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The border colour here is a literal and does not go through minRed, unlike Crimson.
            Image(
                painter = painterResource(R.drawable.header_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(if (isTv) 64.dp else 56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, Color(0xFFE0313A), RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(16.dp))
            // Title size: 40 sp on TV, otherwise 30 sp in portrait and 32 sp in landscape.
            val titleSize = (if (isTv) 40 else if (portrait) 30 else 32).sp
            FiredTitle("REQUIRED UPDATE", titleSize)
            Spacer(Modifier.height(12.dp))
            Text(
                text = updateOfferText(s, required = true),
                color = Bone.copy(alpha = 0.85f),
                fontSize = (if (isTv) 17 else 15).sp,
                textAlign = TextAlign.Center,
                lineHeight = (if (isTv) 24 else 21).sp,
            )
            Spacer(Modifier.height(22.dp))

            // This covers every download state without an else branch. A Downloading progress
            // below zero is shown without a percentage; 0.427 shows as "42%", because toInt
            // truncates.
            val status = when (d) {
                is DownloadState.Idle -> "Preparing download…"
                is DownloadState.Downloading ->
                    if (d.progress >= 0f) "Downloading update… ${(d.progress * 100).toInt()}%" else "Downloading update…"
                is DownloadState.Ready -> "Download complete. Tap Install to update."
                is DownloadState.NeedsPermission ->
                    "Allow \"Install unknown apps\" for Clones, then come back and tap Install."
                is DownloadState.Failed -> d.message
            }
            // Ready and NeedsPermission show a full bar. Idle and Failed show an empty one. A
            // negative Downloading value is passed on, and ProgressBar draws it as an
            // indeterminate partial fill.
            val progress = when (d) {
                is DownloadState.Downloading -> d.progress
                is DownloadState.Ready, DownloadState.NeedsPermission -> 1f
                else -> 0f
            }
            ProgressBar(progress = progress, modifier = Modifier.fillMaxWidth().height(6.dp))
            Spacer(Modifier.height(10.dp))
            Text(
                status,
                color = if (d is DownloadState.Failed) Color(0xFFFF8A8A) else Bone.copy(alpha = 0.75f),
                fontSize = (if (isTv) 15 else 13).sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            // No dismiss affordance. Failure offers "Retry", everywhere
            // else "Install" — either way the only available action.
            if (d is DownloadState.Failed) {
                // Retry and Install share the focus requester; only one of them is composed at a
                // time, so the requester is attached to whichever is on screen.
                BannerButton("Retry", primary = true, isTv = isTv, onClick = onRetry, focus = focus, big = true)
            } else {
                // Disabled while Idle or Downloading, so onInstall can only fire when a file is
                // Ready or permission is pending.
                BannerButton(
                    "Install",
                    primary = true,
                    isTv = isTv,
                    onClick = onInstall,
                    focus = focus,
                    enabled = d is DownloadState.Ready || d is DownloadState.NeedsPermission,
                    big = true,
                )
            }
        }
    }
}

/**
 * The "fired" art cropped to the screen's orientation (the minimal theme's plain background
 * instead), under a scrim from [scrimTop] to [scrimBottom] black that keeps the copy legible.
 */
@Composable
private fun FiredBackdrop(portrait: Boolean, scrimTop: Float, scrimBottom: Float) {
    // When LocalMinimal is set, the art is replaced by a plain background, but the scrim below is
    // still drawn over it.
    if (LocalMinimal.current) {
        Box(Modifier.fillMaxSize().background(MinimalColors.bg))
    } else {
        val ctx = LocalContext.current
        // Remembered per orientation, so FiredArt is asked again only when the screen flips
        // between portrait and landscape.
        val art = remember(portrait) { FiredArt.get(ctx, portrait) }
        // When cropping, the alignment keeps the bottom of the art in portrait and its right side
        // in landscape.
        Image(
            bitmap = art,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = if (portrait) Alignment.BottomCenter else Alignment.CenterEnd,
            contentScale = ContentScale.Crop,
        )
    }
    // Drawn after the art so it sits on top, fading from scrimTop alpha at the top to scrimBottom
    // alpha at the bottom.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = scrimTop), Color.Black.copy(alpha = scrimBottom)))),
    )
}

@Composable
private fun FiredTitle(text: String, size: TextUnit) {
    // Two copies of the same text are stacked: the first draws only a 5-pixel crimson outline, and
    // the second draws the filled bone text on top with a blurred crimson shadow, which gives an
    // outlined, glowing title.
    Box {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            style = TextStyle(color = Crimson, fontSize = size, fontFamily = IntroTitleFont, letterSpacing = 2.sp, drawStyle = Stroke(width = 5f)),
        )
        Text(
            text = text,
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = Bone,
                fontSize = size,
                fontFamily = IntroTitleFont,
                letterSpacing = 2.sp,
                shadow = Shadow(color = Crimson.copy(alpha = 0.85f), blurRadius = 24f),
            ),
        )
    }
}

/**
 * Patch notes over the "fired" art: the notes of one build, a chip per build to read another,
 * and a button that closes them. D-pad up/down on the notes scrolls them; at either end focus
 * moves on to the chips or the button.
 */
@Composable
fun UpdateFiredScreen(
    patchNotes: PatchNotes,
    isTv: Boolean,
    onDismiss: () -> Unit,
    versions: List<PatchNotes>,
    onSelectVersion: (Int) -> Unit,
    onBackPressed: () -> Unit,
) {
    // Back goes to onBackPressed, not onDismiss; UpdateOverlays uses it to arm its Back guard
    // before dismissing.
    BackHandler { onBackPressed() }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Another build's notes start at the top.
    LaunchedEffect(patchNotes.versionCode) { scroll.scrollTo(0) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { } }
            .trapFocus(),
    ) {
        val portrait = maxHeight > maxWidth
        // One D-pad press scrolls the notes by a third of the screen height.
        val step = constraints.maxHeight / 3f
        FiredBackdrop(portrait, scrimTop = 0.62f, scrimBottom = 0.9f)
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .widthIn(max = if (isTv) 720.dp else 520.dp)
                .padding(horizontal = 24.dp, vertical = if (isTv) 32.dp else 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val titleSize = (if (isTv) 36 else if (portrait) 28 else 30).sp
            // Falls back to "WHAT'S NEW" when the notes carry no title.
            FiredTitle(patchNotes.title ?: "WHAT'S NEW", titleSize)
            Spacer(Modifier.height(8.dp))
            val subtitle = patchNotes.subtitleFor(patchNotes.versionName) ?: "Clones v${patchNotes.versionName}"
            Text(
                text = subtitle + patchNotes.date?.let { " · $it" }.orEmpty(),
                color = Gold,
                fontSize = (if (isTv) 16 else 14).sp,
                textAlign = TextAlign.Center,
            )
            // The selector appears only when there are at least two builds to choose between.
            if (versions.size > 1) {
                Spacer(Modifier.height(14.dp))
                // Version selector: the chip of the build shown is filled.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    versions.forEach { v ->
                        BannerButton(
                            "v${v.versionName}",
                            primary = v.versionCode == patchNotes.versionCode,
                            isTv = isTv,
                            onClick = { onSelectVersion(v.versionCode) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the notes only the height left between the header and the button,
            // so "Got it" stays on screen and long notes scroll inside this column.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // A press counts only while the scroll can move that way; at the bottom,
                        // Down yields 0 and is not consumed, so normal focus search moves on to
                        // the button, and Up at the top moves to the chips.
                        val by = when (e.key) {
                            Key.DirectionDown -> if (scroll.value < scroll.maxValue) step else 0f
                            Key.DirectionUp -> if (scroll.value > 0) -step else 0f
                            else -> 0f
                        }
                        // The key callback cannot suspend, so the animated scroll is launched in
                        // the composition's scope; returning true consumes the key so focus stays
                        // on the notes.
                        if (by != 0f) scope.launch { animateListScroll(scroll, by) }
                        by != 0f
                    }
                    .focusable()
                    .verticalScroll(scroll),
            ) {
                val bulletSize = (if (isTv) 17 else 15).sp
                val lineHeight = (if (isTv) 25 else 22).sp
                // Notes without sections are shown as one flat bullet list; otherwise each
                // section's bullets appear under its heading.
                if (patchNotes.sections.isEmpty()) {
                    patchNotes.notes.forEach { note ->
                        Text("•  $note", color = Bone.copy(alpha = 0.88f), fontSize = bulletSize, lineHeight = lineHeight)
                        Spacer(Modifier.height(6.dp))
                    }
                } else {
                    patchNotes.sections.forEach { section ->
                        if (section.heading.isNotBlank()) {
                            Text(
                                section.heading,
                                color = Crimson,
                                fontSize = bulletSize,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        section.notes.forEach { note ->
                            Text("•  $note", color = Bone.copy(alpha = 0.88f), fontSize = bulletSize, lineHeight = lineHeight)
                            Spacer(Modifier.height(6.dp))
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            BannerButton("Got it", primary = true, isTv = isTv, onClick = onDismiss, focus = focus, big = true)
            // Requested here, inside the constraints' subcomposition, where the button is attached.
            LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        }
    }
}

@Composable
fun UpdateDialog(
    s: UpdateUiState,
    isTv: Boolean,
    onUpdate: () -> Unit,
    onClose: () -> Unit,
) {
    BackHandler { onClose() }
    val firstFocus = remember { FocusRequester() }
    // An update only counts as available once checking has finished, so a stale updateAvailable
    // flag cannot show Update buttons mid-check.
    val available = !s.checking && s.updateAvailable
    // (Re)focus the primary action when the dialog's mode changes. Keyed on
    // [checking]/[available] only: download progress must never yank focus
    // back to the primary button mid-download.
    LaunchedEffect(s.checking, available) {
        // Nothing is focused while checking, because the OK button is disabled then and could not
        // take focus.
        if (!s.checking) runCatching { firstFocus.requestFocus() }
    }
    val d = s.download

    // Tapping the scrim closes the dialog.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f))
            .pointerInput(Unit) { detectTapGestures { onClose() } }
            .trapFocus(),
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(8.dp)
        // clip comes before background and border so both follow the rounded shape, and the tap
        // detector comes before the inner padding so the whole card, padding included, swallows
        // taps.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .widthIn(max = if (isTv) 560.dp else 440.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(Color(0xF70E0C0D))
                .border(1.dp, Crimson.copy(alpha = 0.75f), shape)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(horizontal = if (isTv) 28.dp else 20.dp, vertical = if (isTv) 24.dp else 18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(
                    Icons.Default.SystemUpdate, null,
                    modifier = Modifier.size(if (isTv) 30.dp else 26.dp), tint = Crimson,
                )
                Spacer(Modifier.width(12.dp))
                // The title and the body below use the same order of cases: checking, then update
                // available, then last check failed, then up to date.
                val title = when {
                    s.checking -> "Checking for updates…"
                    s.updateAvailable -> "Update available"
                    s.lastCheckFailed -> "Couldn't check for updates"
                    else -> "You're on the latest version"
                }
                Text(title, color = Bone, fontSize = (if (isTv) 20 else 17).sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))

            when {
                // A negative progress draws the fixed indeterminate fill.
                s.checking -> ProgressBar(progress = -1f, modifier = Modifier.fillMaxWidth().height(4.dp))
                s.updateAvailable -> {
                    Text(
                        text = updateOfferText(s),
                        color = Bone.copy(alpha = 0.85f), fontSize = (if (isTv) 16 else 14).sp,
                    )
                    // Idle maps to null, so before any download starts only the offer text is
                    // shown, with no status line.
                    val status = when (d) {
                        is DownloadState.Downloading ->
                            if (d.progress >= 0f) "Downloading… ${(d.progress * 100).toInt()}%" else "Downloading…"
                        is DownloadState.Ready -> "Download complete. Tap Install."
                        is DownloadState.NeedsPermission -> "Allow \"Install unknown apps\" for Clones, then tap Install."
                        is DownloadState.Failed -> d.message
                        else -> null
                    }
                    if (status != null) {
                        Spacer(Modifier.height(12.dp))
                        // The bar appears only while downloading; Ready, NeedsPermission and
                        // Failed show the status text alone.
                        if (d is DownloadState.Downloading) {
                            ProgressBar(progress = d.progress, modifier = Modifier.fillMaxWidth().height(4.dp).padding(bottom = 0.dp))
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            status,
                            color = if (d is DownloadState.Failed) Color(0xFFFF8A8A) else Bone.copy(alpha = 0.75f),
                            fontSize = (if (isTv) 14 else 12).sp,
                        )
                    }
                }
                // Only reached when no update is flagged, so a failed check with a known update
                // still shows the offer.
                s.lastCheckFailed -> Text(
                    "Couldn't reach the update server. Check your connection and try again.",
                    color = Bone.copy(alpha = 0.8f), fontSize = (if (isTv) 16 else 14).sp,
                )
                else -> Text(
                    "Clones v${s.currentName} is up to date.",
                    color = Bone.copy(alpha = 0.8f), fontSize = (if (isTv) 16 else 14).sp,
                )
            }

            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When an update is available there are two buttons, "Not now" and the action;
                // otherwise there is a single OK that closes the dialog.
                if (available) {
                    BannerButton("Not now", primary = false, isTv = isTv, onClick = onClose)
                    Spacer(Modifier.width(10.dp))
                    // The label follows the same mapping as onUpdate in UpdateOverlays: Install
                    // for Ready or NeedsPermission, Retry for Failed, Update otherwise.
                    val cta = when (d) {
                        is DownloadState.Ready, DownloadState.NeedsPermission -> "Install"
                        is DownloadState.Failed -> "Retry"
                        else -> "Update"
                    }
                    // Disabled mid-download (greyed, not dismissed).
                    BannerButton(
                        cta, primary = true, isTv = isTv, onClick = onUpdate,
                        focus = firstFocus, enabled = d !is DownloadState.Downloading,
                    )
                } else {
                    // OK stays disabled while checking, which matches the focus effect above that
                    // skips requesting focus in that state.
                    BannerButton("OK", primary = true, isTv = isTv, onClick = onClose, focus = firstFocus, enabled = !s.checking)
                }
            }
        }
    }
}

@Composable
private fun ProgressBar(progress: Float, modifier: Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Bone.copy(alpha = 0.15f)),
    ) {
        // progress < 0 = indeterminate — still render a partial fill so the
        // user sees activity instead of an empty track.
        val fraction = if (progress < 0f) 0.35f else progress.coerceIn(0f, 1f)
        // fillMaxWidth(fraction) fixes the width first; fillMaxSize then only fills the height
        // inside that width.
        Box(
            Modifier.fillMaxWidth(fraction)
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Crimson, Gold))),
        )
    }
}

@Composable
private fun BannerButton(
    label: String,
    primary: Boolean,
    isTv: Boolean,
    onClick: () -> Unit,
    focus: FocusRequester? = null,
    enabled: Boolean = true,
    big: Boolean = false,
) {
    // The interaction source is shared with clickable, so the focus state read here tracks the
    // button's own focus.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val shape = RoundedCornerShape(4.dp)
    // Solid crimson fill for the primary action.
    val bg = when {
        !enabled -> Color(0xFF2A2022)
        primary -> Crimson
        else -> Color.Transparent
    }
    val focusedBg = if (focused && !primary) minRed(Color(0xFF3D1518)) else bg
    Box(
        modifier = Modifier
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .clip(shape)
            .background(focusedBg)
            // Focus is signalled by the bone ring.
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) Bone else if (primary) Crimson else Bone.copy(alpha = 0.4f),
                shape = shape,
            )
            // clickable also turns a D-pad center press into a click on TV.
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = if (big) 40.dp else if (isTv) 18.dp else 14.dp, vertical = if (big) 12.dp else if (isTv) 9.dp else 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enabled) Bone else Bone.copy(alpha = 0.45f),
            fontSize = (if (big) 17 else if (isTv) 15 else 13).sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )
    }
}

/** Keeps D-pad focus inside an overlay: focus may move within it but never leaves it. */
fun Modifier.trapFocus(): Modifier = this
    .focusProperties { onExit = { cancelFocusChange() } }
    .focusGroup()
