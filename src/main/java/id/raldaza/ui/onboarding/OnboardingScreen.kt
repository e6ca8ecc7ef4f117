/*
 * Builds a swipeable onboarding flow in Compose: a horizontal pager over
 * RaldazaOnboardingPages.list, where each page shows animated hero artwork above a tag, title and
 * description. One pager state is shared by the pager, the pill indicator, the main button and the
 * skip button, so all four follow the same current page. The main button scrolls forward one page
 * at a time and calls onDone only on the last page, while the overlaid skip button calls onDone
 * from any earlier page. RaldazaHeroArtwork picks its layout from the page index and animates it
 * with two looping values, unless a custom renderer is passed in.
 */
package id.raldaza.ui.onboarding

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.raldaza.resources.Res
import id.raldaza.resources.login_field
import id.raldaza.ui.components.RaldazaButton
import id.raldaza.ui.components.RaldazaPillIndicator
import id.raldaza.ui.theme.RaldazaPalette
import id.raldaza.ui.theme.RaldazaSpacing
import id.raldaza.ui.theme.RaldazaStitchTheme
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * Draws the artwork for one onboarding page: index 0 gets a cropped image with a floating card,
 * index 1 gets stacked mint circles, and every other index gets a warning-toned halo with a white
 * card. Two infinite animations from one shared transition drive the bobbing offset and the
 * pulsing scale.
 */
@Composable
fun RaldazaHeroArtwork(
    pageIndex: Int,
    modifier: Modifier = Modifier,
    lottieRenderer: (@Composable (Int) -> Unit)? = null,
) {
    // A supplied renderer replaces the built-in artwork entirely
    if (lottieRenderer != null) {
        // Returning here means the infinite transition below is never created on this path, so the
        // built-in animations do not run while a renderer is in use.
        lottieRenderer(pageIndex)
        return
    }

    // A single remembered transition drives both animated values, so they keep running across
    // recompositions instead of restarting.
    val transition = rememberInfiniteTransition()
    // Swings from -8 to 8 over 2200 ms and then back, giving a 4400 ms round trip; page 0 halves
    // it to a ±4 dp bob, and the other layouts use the full ±8 dp.
    val floatOffset by transition.animateFloat(
        initialValue = -8f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // Scale between 0.96 and 1.04 over 1800 ms, reversing each time; on the 190 dp halo this is
    // about 182.4 to 197.6 dp on screen, with no change to layout size because scale is a
    // draw-time transform.
    val pulse by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )

    // Only the bottom corners are rounded. The warning background applies to index 2 exactly, so
    // any higher index uses the else layout but keeps the primary background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
            .background(if (pageIndex == 2) RaldazaPalette.warningSubtle else RaldazaPalette.primarySubtle),
        contentAlignment = Alignment.Center,
    ) {
        when (pageIndex) {
            0 -> {
                // Fills the whole box and crops to keep the aspect ratio; the null content
                // description marks the image as decorative.
                Image(
                    painter = painterResource(Res.drawable.login_field),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Pinned to the bottom of the image, inset by the gutter on both sides and by xl
                // from the bottom. The offset is applied after that inset, so only the card bobs
                // and the inset stays fixed.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(
                            start = RaldazaSpacing.gutter,
                            end = RaldazaSpacing.gutter,
                            bottom = RaldazaSpacing.xl,
                        )
                        .offset(y = (floatOffset / 2).dp),
                    shape = RoundedCornerShape(22.dp),
                    color = RaldazaPalette.surface,
                    shadowElevation = 8.dp,
                ) {
                    Box(
                        modifier = Modifier.padding(RaldazaSpacing.lg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Spa,
                            contentDescription = null,
                            tint = RaldazaPalette.primary,
                        )
                    }
                }
            }
            1 -> {
                // Children are drawn in order, so the halo sits behind the solid circle and the
                // floating icon button is on top.
                Box(contentAlignment = Alignment.Center) {
                    // A 190 dp halo at half alpha. Scale comes before clip and background, so the
                    // circular fill pulses along with it.
                    Box(
                        modifier = Modifier
                            .size(190.dp)
                            .scale(pulse)
                            .clip(CircleShape)
                            .background(RaldazaPalette.homeMint.copy(alpha = 0.5f)),
                    )
                    Box(
                        modifier = Modifier
                            .size(140.dp)
                            .clip(CircleShape)
                            .background(RaldazaPalette.homeMint),
                    )
                    // An 80 dp circle bobbing ±8 dp. An offset moves only the drawn position, so
                    // the circles beneath do not shift.
                    Surface(
                        modifier = Modifier
                            .size(80.dp)
                            .offset(y = floatOffset.dp),
                        shape = CircleShape,
                        color = RaldazaPalette.homePrimary,
                        shadowElevation = 8.dp,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Spa,
                                contentDescription = null,
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
            else -> {
                // Covers index 2 and any index above it.
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        modifier = Modifier
                            .size(180.dp)
                            .scale(pulse)
                            .clip(CircleShape)
                            .background(RaldazaPalette.warningSubtle),
                    )
                    // The offset is applied before the padding, so the whole padded card moves by
                    // ±8 dp as one piece.
                    Surface(
                        modifier = Modifier
                            .offset(y = floatOffset.dp)
                            .padding(20.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White,
                        shadowElevation = 6.dp,
                    ) {
                        Box(
                            modifier = Modifier.padding(RaldazaSpacing.lg),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Spa,
                                contentDescription = null,
                                tint = RaldazaPalette.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hosts the onboarding pager and calls onDone either from the main button on the last page or from
 * the skip button on any earlier page.
 */
@Composable
fun OnboardingScreen(
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Everything is wrapped in the app theme, so the MaterialTheme colors and typography read
    // below come from it.
    RaldazaStitchTheme {
        val pages = RaldazaOnboardingPages.list
        // The page count is read through a lambda from the same list the pager indexes, so the
        // count and the indexing cannot disagree.
        val pagerState = rememberPagerState(pageCount = { pages.size })
        val scope = rememberCoroutineScope()
        // Recomputed on every recomposition from currentPage, which the pager sets to the page
        // closest to the snapped position. The button label and the skip button's visibility can
        // therefore switch partway through a swipe. With three pages, lastIndex is 2.
        val isLast = pagerState.currentPage == pages.lastIndex

        // Zero content insets stop the Scaffold from padding for system bars. The bottom bar adds
        // navigation bar padding itself and the top overlay adds status bar padding, so the
        // artwork can draw under the status bar.
        Scaffold(
            modifier = modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(
                            start = RaldazaSpacing.gutter,
                            end = RaldazaSpacing.gutter,
                            bottom = RaldazaSpacing.xl,
                        ),
                    verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Receives the pager's current page on every recomposition, so the active pill
                    // follows swipes as well as button taps.
                    RaldazaPillIndicator(
                        count = pages.size,
                        currentPage = pagerState.currentPage,
                        activeColor = RaldazaPalette.primary,
                        inactiveColor = RaldazaPalette.outline,
                        activeWidth = 28.dp,
                    )
                    // The label switches between the two fixed strings based on isLast, in step
                    // with what the click handler does.
                    RaldazaButton(
                        text = if (isLast) "Mulai Masuk" else "Lanjutkan",
                        onClick = {
                            if (isLast) {
                                // Ends onboarding without scrolling, because there is no later
                                // page.
                                onDone()
                            } else {
                                // animateScrollToPage suspends, so it runs in the remembered
                                // scope, which is tied to this screen's composition. Example with
                                // three pages: a tap on page 0 animates to page 1, while on page 2
                                // isLast is true and onDone runs instead.
                                scope.launch {
                                    pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                // The same index picks both the page data and the artwork layout, so artwork
                // variants line up with list positions.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { pageIndex ->
                    val page = pages[pageIndex]
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // No renderer is passed, so the built-in animated artwork is always shown
                        // here. The weight gives the artwork whatever height the text column
                        // leaves, and heightIn caps it at 440 dp on tall screens.
                        RaldazaHeroArtwork(
                            pageIndex = pageIndex,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(max = 440.dp),
                        )
                        // Padding is applied inside the full-width column, so the text lines up
                        // with the gutter used by the bottom bar and the overlay.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = RaldazaSpacing.gutter,
                                    top = RaldazaSpacing.xl,
                                    end = RaldazaSpacing.gutter,
                                    bottom = RaldazaSpacing.lg,
                                ),
                            verticalArrangement = Arrangement.spacedBy(RaldazaSpacing.md),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Clip, then background, then padding, so the mint pill shape wraps
                            // the padded text and forms a chip.
                            Text(
                                text = page.tag,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 0.5.sp,
                                ),
                                color = RaldazaPalette.primary,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(RaldazaPalette.chipMint)
                                    .padding(horizontal = RaldazaSpacing.md, vertical = 6.dp),
                            )
                            // The title uses the theme's headline style so it follows
                            // RaldazaStitchTheme typography.
                            Text(
                                text = page.title,
                                style = MaterialTheme.typography.headlineLarge,
                                color = RaldazaPalette.ink,
                            )
                            // The description is given the muted color to rank it below the title.
                            Text(
                                text = page.description,
                                style = MaterialTheme.typography.bodyLarge,
                                color = RaldazaPalette.mutedStrong,
                            )
                        }
                    }
                }

                // Brand pill and skip action overlaid on top of the pager
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = RaldazaSpacing.gutter, vertical = RaldazaSpacing.md),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The brand pill has the same height as the skip button's minimum height, so
                    // the two line up across the row. The smaller 6 dp start padding keeps the
                    // icon circle close to the rounded edge.
                    Row(
                        modifier = Modifier
                            .height(RaldazaSpacing.editPill)
                            .clip(CircleShape)
                            .background(RaldazaPalette.surface)
                            .padding(start = 6.dp, end = RaldazaSpacing.lg),
                        horizontalArrangement = Arrangement.spacedBy(RaldazaSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 32 dp circular badge holding the brand icon, sized by chipIcon.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(RaldazaPalette.successSubtle),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Spa,
                                contentDescription = null,
                                modifier = Modifier.size(RaldazaSpacing.chipIcon),
                                tint = RaldazaPalette.primary,
                            )
                        }
                        // A fixed brand label, not taken from the page data.
                        Text(
                            "RALDAZA",
                            color = RaldazaPalette.primary,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.6.sp,
                            ),
                        )
                    }
                    // Skip is hidden on the last page, where the main button already calls
                    // onDone.
                    if (!isLast) {
                        // Calls onDone straight away and skips the remaining pages. The 0.72 alpha
                        // container and null elevation keep the button flat and see-through over
                        // the artwork.
                        Button(
                            onClick = onDone,
                            modifier = Modifier.heightIn(min = RaldazaSpacing.editPill),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = RaldazaPalette.primary.copy(alpha = 0.72f),
                                contentColor = RaldazaPalette.surface,
                            ),
                            elevation = null,
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
                        ) { Text("Lewati", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}
