/*
 * Shows a mini app's permission request as a modal overlay built with Jetpack Compose.
 * RequestMiniAppPermissionScreen draws a dimmed full-screen backdrop that fades in, and inside it
 * RequestMiniAppPermissionDialog slides in a white card. The card holds an info icon, localized
 * explanation text and two stacked buttons. Both layers are driven by one MutableTransitionState
 * that starts hidden and is switched to visible on first composition. The user's choice reaches
 * the caller as the permission string passed to onAllowClicked or onDenyClicked, and taps on the
 * backdrop go to onDialogDismissed.
 */
package com.genexus.android.superapps.security.permissions

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.genexus.android.superapps.R

/**
 * Callbacks pass through unchanged to the dialog. Nothing here sets the visibility target back to
 * false, so the exit animations never start from inside this code; the overlay disappears only
 * when the caller stops composing it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RequestMiniAppPermissionScreen(
    permission:String,
    miniAppName:String,
    onDialogDismissed:()->Unit,
    onAllowClicked: (String) -> Unit,
    onDenyClicked:(String) -> Unit
) {
    // Starting with false as the current state is what lets AnimatedVisibility play the enter
    // transition instead of appearing already visible.
    val shown = MutableTransitionState(false)
    // The flip to true sits inside remember, so it happens on the first composition only and later
    // recompositions do not restart the fade.
    val transitionState = remember {
        shown.apply { targetState = true }
    }
    AnimatedVisibility(
        visibleState = transitionState,
        enter = fadeIn(),
        exit = fadeOut()) {
        // Black at 60% alpha dims the content beneath, and fillMaxSize makes the whole screen a
        // tap target that reports to onDialogDismissed.
        Surface(
            color = Color.Black.copy(alpha=.6f),
            onClick = { onDialogDismissed() },
            modifier = Modifier
                .fillMaxSize()
        ) {
            // The same state object is handed down so the card's slide starts together with the
            // backdrop's fade.
            RequestMiniAppPermissionDialog(permission,miniAppName,shown,onAllowClicked,onDenyClicked)
        }
    }
}



@Preview
@Composable
private fun RequestMiniAppPermissionDialog(
    currentPermission:String = "android.permission.CAMERA",
    miniAppName:String = "ApplicationName" ,
    shown:MutableTransitionState<Boolean> = MutableTransitionState(false),
    onAllowClicked: (String) -> Unit = {},
    onDenyClicked:(String) -> Unit = {}
) {
    val context = LocalContext.current
    // The state received from the screen is usually already targeting true. Setting it again
    // inside remember keeps the slide working when the dialog is composed alone, as in the
    // preview.
    val transitionState = remember {
        shown.apply { targetState = true }
        }
    // Turns the permission and mini app name into the message shown. Its plain text also serves as
    // the icon's content description.
    val localizedText = PermissionResourceId.get(context,currentPermission,miniAppName)

    // Filling the available space and then wrapping the content centered puts the card in the
    // middle of the backdrop.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .wrapContentSize(Alignment.Center),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        ) {

        AnimatedVisibility(
            visibleState = transitionState,
            enter = slideInVertically(),
            exit = slideOutVertically()) {
            // The card is sized relative to its parent: 30% of the height and 90% of the width. On
            // an 800dp by 400dp area that is 240dp by 360dp. Clipping comes before background so
            // the white fill follows the 20dp corners.
            Box(
                modifier = Modifier
                    .fillMaxHeight(fraction = .3f)
                    .fillMaxWidth(fraction = .9f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    )
                    {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Padding is applied before size, so the icon occupies a 55dp square
                            // with a 35dp glyph inside.
                            Image(
                                painter = rememberVectorPainter(Icons.Filled.Info),
                                contentDescription = localizedText.text,
                                modifier = Modifier
                                    .padding(10.dp)
                                    .size(35.dp),
                                colorFilter = ColorFilter.tint(Color(0xFF455388))
                            )
                            // Side padding keeps the centered message from touching the card
                            // edges.
                            Text(
                                text = localizedText,
                                modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Spacer(modifier=Modifier.height(15.dp))
                        // The button row takes 90% of the column width and is centered, which
                        // leaves equal margins on both sides.
                        Row(modifier = Modifier
                            .fillMaxWidth(fraction = .9f)
                            .align(Alignment.CenterHorizontally),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                        // Allow rounds only its top corners and Deny only its bottom ones. With
                        // the 5dp spacer between them, the pair reads as one rounded block.
                        Button(onClick = {
                            allowAction(onAllowClicked,currentPermission)
                        }, modifier = Modifier
                            .height(40.dp)
                            .fillMaxWidth()
                            .clip(
                                RoundedCornerShape(
                                    topStart = 15.dp,
                                    topEnd = 15.dp,
                                    bottomEnd = 0.dp,
                                    bottomStart = 0.dp
                                )
                            ),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color(
                                    0xFFD7DEFF
                                )
                            )) { AllowButtonLabel(context) }
                                Spacer(modifier = Modifier.height(5.dp))
                        // Deny reports the same currentPermission string as Allow. The caller
                        // tells the two outcomes apart only by which callback fires.
                        Button(onClick = {
                            denyAction(onDenyClicked, currentPermission)
                        }, modifier = Modifier
                            .height(40.dp)
                            .fillMaxWidth()
                            .clip(
                                RoundedCornerShape(
                                    topStart = 0.dp,
                                    topEnd = 0.dp,
                                    bottomEnd = 15.dp,
                                    bottomStart = 15.dp
                                )
                            ),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color(0xFFD7DEFF)
                            )
                        ) { DenyButtonLabel(context) } }}

                   }
                    }

                }
            }
        }

/**
 * Label text is read from string resources through the given context, so it follows the app's
 * current locale.
 */
@Composable
private fun AllowButtonLabel(context: Context) {
    Text(text = context.getString(R.string.permission_allow_button))
}

@Composable
private fun DenyButtonLabel(context: Context) {
    Text(text = context.getString(R.string.permission_deny_button))
}

/**
 * Invokes the caller's allow callback with the permission the dialog was built for; no state
 * changes here.
 */
private fun allowAction(onAllowClicked: (String) -> Unit, permission: String) = onAllowClicked(permission)

/**
 * Invokes the caller's deny callback with the permission the dialog was built for; no state
 * changes here.
 */
private fun denyAction(onDenyClicked: (String) -> Unit, permission: String) = onDenyClicked(permission)
