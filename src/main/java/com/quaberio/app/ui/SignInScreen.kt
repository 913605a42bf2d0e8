/*
 * Shows a sign-in card over full-screen art and keeps the typed username, password and remember
 * choice in local saveable state. Both the keyboard's done action on the password field and the
 * button go through one submit lambda, which checks the fields and then hands them to
 * CatalogViewModel.signIn. The busy flag and the error text come from CatalogUiState. After
 * submitting, the screen only reflects what the view model publishes.
 */
package com.quaberio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.R
import com.quaberio.app.ui.local.PasswordField
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.DangerInk
import com.quaberio.app.ui.theme.Ink

/**
 * Sign-in to the Xtream panel: username and password, whether to remember the account on this
 * device, the busy state while the catalogue loads, and the panel's refusal in [CatalogUiState.signInError].
 */
@Composable
fun SignInScreen(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean) {
    // rememberSaveable keeps what was typed across configuration changes such as rotation, so the
    // user does not retype.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Starts checked; the choice goes to signIn as its third argument.
    var remember by rememberSaveable { mutableStateOf(true) }
    // Does nothing while busy or while either field is blank. The username is trimmed and the
    // password is sent as typed, so " bob " with "pw" signs in as "bob", while a username of only
    // spaces does nothing.
    val submit = { if (!state.busy && username.isNotBlank() && password.isNotBlank()) vm.signIn(username.trim(), password, remember) }
    // BoxWithConstraints supplies the maxWidth and maxHeight used to pick the art below.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // A portrait screen gets the portrait cut of the art.
        val art = if (maxHeight > maxWidth) R.drawable.signin_bg_soldier_portrait else R.drawable.signin_bg_soldier
        // Crop fills the whole screen without bars; the art is decorative, so it has no content
        // description.
        Image(painterResource(art), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The card is capped at 420 dp wide and fills narrower screens; its 70% black backing
        // keeps text readable over the art.
        Column(
            Modifier.align(Alignment.Center).widthIn(max = 420.dp).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Sign in", color = Ink, fontSize = if (isTv) 28.sp else 24.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = username, onValueChange = { username = it }, singleLine = true,
                label = { Text("Username") }, modifier = Modifier.fillMaxWidth(),
            )
            // onDone runs the same submit as the button, so the keyboard action follows the same
            // checks.
            PasswordField(label = "Password", value = password, onChange = { password = it }, onDone = submit, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = remember, onCheckedChange = { remember = it })
                Text("Remember this account", color = Ink)
            }
            // A blank signInError means no error, so nothing is shown then.
            if (state.signInError.isNotBlank()) Text(state.signInError, color = DangerInk)
            // Disabled only while busy; when not busy with empty fields the button stays enabled,
            // but submit ignores the tap.
            Button(
                onClick = submit, enabled = !state.busy, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Crimson, contentColor = Color.White),
            ) {
                // While busy the spinner takes the label's place inside the button.
                if (state.busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Sign in")
            }
        }
    }
}
