/*
 * Shows a language picker on first launch and otherwise renders the app content.
 * FirstLaunchLanguageGate reads the stored selection once. When none exists it renders
 * LanguageSelectionScreen, whose confirm callback saves and applies the tag, flips the gate so
 * content appears, then notifies the caller. The screen holds the chosen row tag, the focused row
 * tag and a submit-focus flag as local state. On TV it links rows and the continue button with
 * explicit up/down focus targets, while on phones it locks portrait and scrolls.
 */
package app.tvplus.streaming

import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FirstLaunchLanguageGate(
  onLanguageChosen: () -> Unit,
  content: @Composable () -> Unit,
) {
  val context = LocalContext.current
  // The stored check runs only when the gate first enters composition; after that, only the
  // confirm callback changes this state.
  var hasSelection by remember { mutableStateOf(AppLanguageStore.hasLanguageSelection(context)) }

  if (hasSelection) {
    content()
  } else {
    // Keyed on context and the caller's callback so the screen gets the same lambda across
    // recompositions until either of them changes.
    val onLanguageSelected = remember(context, onLanguageChosen) {
      { tag: String ->
        AppLanguageStore.saveAndApply(context, tag)
        // Setting this before notifying the caller recomposes the gate into the content branch,
        // which removes the picker and so runs its orientation restore.
        hasSelection = true
        onLanguageChosen()
      }
    }
    LanguageSelectionScreen(onConfirm = onLanguageSelected)
  }
}

@Composable
private fun LanguageSelectionScreen(onConfirm: (String) -> Unit) {
  val isTv = isTv()
  val context = LocalContext.current
  if (!isTv) {
    val activity = remember(context) { context.findHostActivity() }
    // Keep phones in portrait while the picker is shown, then restore the previous orientation.
    DisposableEffect(Unit) {
      // Captured before forcing portrait so onDispose can put back whatever the activity had
      // requested; falls back to unspecified when no host activity is found.
      val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      onDispose {
        activity?.requestedOrientation = originalOrientation
      }
    }
  }
  val scrollState = rememberScrollState()
  val supportedLanguages = AppLanguageStore.supportedLanguages
  // One requester per tag lets the focus links below target rows by tag; with duplicate tags,
  // associate keeps only the last pairing.
  val languageButtonFocusRequesters = remember(supportedLanguages) {
    supportedLanguages.associate { option ->
      option.tag to FocusRequester()
    }
  }
  val submitButtonFocusRequester = remember { FocusRequester() }
  // Stays null until the user activates a row, which also keeps the continue button disabled.
  var selectedLanguageTag by remember { mutableStateOf<String?>(null) }
  var focusedTag by remember { mutableStateOf<String?>(null) }
  var submitButtonFocused by remember { mutableStateOf(false) }

  LaunchedEffect(isTv) {
    if (isTv && supportedLanguages.isNotEmpty()) {
      // On the first run nothing is chosen yet, so focus lands on the first language in the list.
      val initialFocusTag = selectedLanguageTag ?: supportedLanguages.first().tag
      languageButtonFocusRequesters[initialFocusTag]?.requestFocus()
    }
  }

  val containerModifier = Modifier
    .fillMaxSize()
    .background(Color(0xFF0A0A2A))

  Box(
    modifier = containerModifier,
    contentAlignment = Alignment.Center,
  ) {
    // Phones get scrolling plus vertical padding so a long list stays reachable; TV keeps a fixed,
    // vertically centred column driven by focus instead.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .then(
          if (!isTv) {
            Modifier
              .verticalScroll(scrollState)
              .padding(vertical = 48.dp)
          } else {
            Modifier
          },
        )
        .padding(horizontal = 24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = if (isTv) Arrangement.Center else Arrangement.Top,
    ) {
      Text(
        text = stringResource(R.string.language_picker_title),
        color = Color.White,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
      )
      Spacer(modifier = Modifier.height(8.dp))
      Text(
        text = stringResource(R.string.language_picker_subtitle),
        color = Color(0xFFB8B8D6),
        fontSize = 16.sp,
      )
      Spacer(modifier = Modifier.height(24.dp))

      supportedLanguages.forEachIndexed { index, option ->
        val isSelected = selectedLanguageTag == option.tag
        val isFocused = focusedTag == option.tag

        val focusModifier = if (isTv) {
          Modifier
            .focusRequester(languageButtonFocusRequesters.getValue(option.tag))
            .focusProperties {
              // Neighbours come from list order: at index 0 previousTag is null, and at the last
              // index nextTag is null.
              val previousTag = supportedLanguages.getOrNull(index - 1)?.tag
              val nextTag = supportedLanguages.getOrNull(index + 1)?.tag
              // With no previous row, the first row links up to itself, so pressing up there keeps
              // focus in the list.
              up = previousTag?.let(languageButtonFocusRequesters::getValue)
                ?: languageButtonFocusRequesters.getValue(option.tag)
              // With no next row, the last row's down link goes to the continue button.
              down = nextTag?.let(languageButtonFocusRequesters::getValue)
                ?: submitButtonFocusRequester
            }
            .onFocusChanged { state ->
              if (state.isFocused) {
                focusedTag = option.tag
                submitButtonFocused = false
              } else if (focusedTag == option.tag) {
                // This runs only when this row is still the recorded one, so a late blur cannot
                // wipe a highlight that another row has already claimed.
                focusedTag = null
              }
            }
        } else {
          Modifier
        }

        val phoneRowModifier = Modifier
          .fillMaxWidth()
          .padding(vertical = 6.dp)

        // Focus is checked before selection. A row that is both focused and selected gets the
        // brightest fill, a focused unselected row the next, and a selected row without focus the
        // third.
        val baseBackground = when {
          isFocused && isSelected -> Color(0xFF3F53C5)
          isFocused -> Color(0xFF2D3570)
          isSelected -> Color(0xFF2A3A8F)
          else -> Color(0xFF1B1B3F)
        }

        val rowBackground = Modifier
          .background(
            baseBackground,
            RoundedCornerShape(10.dp),
          )
          .border(
            width = if (isFocused) 2.dp else 0.dp,
            color = if (isFocused) Color(0xFFFFA64D) else Color.Transparent,
            shape = RoundedCornerShape(10.dp),
          )

        Box(
          modifier = focusModifier
            .then(phoneRowModifier)
            .then(rowBackground)
            .clickable {
              // On TV, choosing a row moves focus straight to the continue button, so one more
              // press confirms.
              selectedLanguageTag = option.tag
              if (isTv) {
                submitButtonFocusRequester.requestFocus()
              }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          Text(
            text = option.displayName,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
          )
        }
      }

      Spacer(modifier = Modifier.height(20.dp))

      val submitColors = ButtonDefaults.buttonColors(
        containerColor = Color(0xFFFF7E4E),
      )

      val submitFocusModifier = if (isTv) {
        Modifier
          .focusRequester(submitButtonFocusRequester)
          .focusProperties {
            // Pressing up from the button returns to the chosen row, or to the last row when
            // nothing is chosen yet.
            val lastLanguageTag =
              selectedLanguageTag ?: supportedLanguages.last().tag
            up = languageButtonFocusRequesters.getValue(lastLanguageTag)
          }
          .onFocusChanged { state ->
            submitButtonFocused = state.isFocused
            if (state.isFocused) {
              // Entering the button clears the row focus tag, so only one element shows an outline
              // at a time.
              focusedTag = null
            }
          }
      } else {
        Modifier
      }

      // The click passes the tag on only when one is chosen; together with enabled, this keeps a
      // null tag from ever reaching onConfirm.
      Button(
        onClick = {
          selectedLanguageTag?.let(onConfirm)
        },
        modifier = Modifier
          .fillMaxWidth()
          .then(submitFocusModifier)
          .border(
            width = if (submitButtonFocused) 2.dp else 0.dp,
            color = if (submitButtonFocused) Color.White else Color.Transparent,
            shape = RoundedCornerShape(12.dp),
          ),
        enabled = selectedLanguageTag != null,
        colors = submitColors,
        content = languageContinueButtonContent,
      )
    }
  }
}
