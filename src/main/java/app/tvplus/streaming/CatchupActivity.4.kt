package app.tvplus.streaming

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface

/**
 * Composable componente de barra superior para pantalla de catch-up.
 *
 * Muestra:
 * - Logo de la aplicación (izquierda)
 * - Icono y texto "CATCH UP" (centro)
 * - Campo de búsqueda expandible (derecha)
 * - Botón de búsqueda y botón de inicio
 *
 * Características:
 * - Comportamiento táctil diferenciado para móvil/tablet vs TV
 * - Búsqueda progresiva con indicador de carga
 * - Mensajes informativos cuando se requieren mínimo de caracteres
 *
 * @param searchQuery Texto actual de búsqueda
 * @param onSearchQueryChanged Callback para cambios en el texto de búsqueda
 * @param isSearchVisible Si el campo de búsqueda está expandido
 * @param onSearchVisibilityChanged Callback para visibilidad del campo de búsqueda
 * @param isSearching Indica si hay una búsqueda en progreso
 */
@Composable
private fun CatchupTopBar(
    searchQuery: String,
    onSearchQueryChanged: (String) -> Unit,
    isSearchVisible: Boolean,
    onSearchVisibilityChanged: (Boolean) -> Unit,
    isSearching: Boolean
) {
    // ═══════════════════════════════════════════════════════════════════════
    // CONFIGURACIÓN Y CONTEXTO
    // ═══════════════════════════════════════════════════════════════════════
    val context = LocalContext.current
    // LocalActivity can be null when this is not hosted directly in an Activity, so the Home
    // button falls back to the plain context for navigateToMainMenu.
    val activity = LocalActivity.current
    
    // Detección de dispositivo
    val isPhoneOrTablet = isPhone() || isTablet()
    
    // ═══════════════════════════════════════════════════════════════════════
    // ESTADOS DE FOCO
    // ═══════════════════════════════════════════════════════════════════════
    val isTopBarFocused = remember { mutableStateOf(false) }
    // This tracks focus of the collapsed search button. It switches that button's inner background
    // between alpha 0.5 when focused and 0.7 otherwise.
    val isSearchBoxFocused = remember { mutableStateOf(false) }
    // This tracks focus of the expanded text field. It lightens the field background from alpha
    // 0.3 to 0.2 while focused.
    val isSearchFieldFocused = remember { mutableStateOf(false) }
    
    // Controla la apertura del campo de búsqueda
    val isSearchOpening = remember { mutableStateOf(false) }
    // This guard stops the field from closing on a not-focused report that arrives before it has
    // ever held focus. Without it, a freshly shown empty field could close itself straight away.
    val hasGainedInitialFocus = remember { mutableStateOf(false) }
    
    val searchFocusRequester = remember { FocusRequester() }
    
    // ═══════════════════════════════════════════════════════════════════════
    // DIMENSIONES DINÁMICAS SEGÚN DISPOSITIVO
    // ═══════════════════════════════════════════════════════════════════════
    val logoHeight = if (isPhoneOrTablet) 40.dp else 50.dp
    // Phones and tablets get smaller sizes than TV: 22dp against 32dp icons, 14sp against 20sp
    // titles, and 160dp against 200dp search width.
    val iconSize = if (isPhoneOrTablet) 22.dp else 32.dp
    val titleFontSize = if (isPhoneOrTablet) 14.sp else 20.sp
    val searchWidth = if (isPhoneOrTablet) 160.dp else 200.dp
    
    // ═══════════════════════════════════════════════════════════════════════
    // EFECTOS SECUNDARIOS
    // ═══════════════════════════════════════════════════════════════════════
    
    /**
    * Efecto secundario para activar el campo de búsqueda
     */
    LaunchedEffect(isSearchVisible) {
        // The effect re-runs each time isSearchVisible changes. The focus request is made here,
        // after composition, because the text field carrying searchFocusRequester only exists
        // while search is visible.
        if (isSearchVisible) {
            hasGainedInitialFocus.value = false
            isSearchOpening.value = true
            searchFocusRequester.requestFocus()
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // LAYOUT PRINCIPAL - TOP BAR
    // ═══════════════════════════════════════════════════════════════════════
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ═══════════════════════════════════════════════════════════════════
        // LOGO APP
        // ═══════════════════════════════════════════════════════════════════
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = stringResource(R.string.common_logo_cd),
            modifier = Modifier.height(logoHeight)
        )

        // This spacer and the one after the title get equal weight, so leftover width is split
        // evenly. The title then sits midway between the logo and the search/Home group.
        Spacer(Modifier.weight(1f))
        
        // ═══════════════════════════════════════════════════════════════════
        // TÍTULO CENTRAL CON ICONO
        // ═══════════════════════════════════════════════════════════════════
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Update,
                contentDescription = stringResource(R.string.catch_up_title),
                modifier = Modifier.size(iconSize),
                tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.catch_up_title_upper),
                color = Color.White,
                fontSize = titleFontSize
            )
        }

        Spacer(Modifier.weight(1f))

        // ═══════════════════════════════════════════════════════════════════
        // CAMPO DE BÚSQUEDA / BOTÓN DE BÚSQUEDA
        // ═══════════════════════════════════════════════════════════════════
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isSearchVisible) {
                // ═════════════════════════════════════════════════════════
                // MODO BÚSQUEDA ACTIVA: CAMPO EXPANDIDO
                // ═════════════════════════════════════════════════════════
                Column {
                    // The row has a fixed width and the field takes weight(1f), so the spinner
                    // shrinks the field rather than widening the bar. On a phone that is 160dp
                    // minus 8dp + 16dp, leaving 136dp.
                    Row(
                        modifier = Modifier
                            .width(searchWidth)
                            .height(37.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The query is owned by the caller. The field shows only the value that
                        // comes back through searchQuery after onSearchQueryChanged.
                        BasicTextField(
                            value = searchQuery,
                            onValueChange = onSearchQueryChanged,
                            modifier = Modifier
                                .weight(1f)
                                .height(37.dp)
                                .focusRequester(searchFocusRequester)
                                .onFocusChanged { focusState ->
                                    // Mantén "search visible" durante toda la búsqueda
                                    if (focusState.isFocused) {
                                        // After the field has really been focused, any later loss
                                        // of focus is treated as the user leaving it.
                                        hasGainedInitialFocus.value = true
                                        isSearchFieldFocused.value = true
                                    } else if (hasGainedInitialFocus.value) {
                                        // Solo cerrar si estaba enfocado y ahora no
                                        if (searchQuery.isEmpty()) {
                                            // The field closes on focus loss only while the query
                                            // is empty. Once anything is typed, even spaces, it
                                            // stays open when focus moves away.
                                            isSearchFieldFocused.value = false
                                            onSearchVisibilityChanged(false)
                                            isSearchOpening.value = false
                                            // Resetting here means the next time the field opens
                                            // it is guarded again against an early not-focused
                                            // report.
                                            hasGainedInitialFocus.value = false
                                        }
                                    }
                                },
                            textStyle = TextStyle(
                                color = Color.White,
                                fontSize = 12.sp
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(Color.White),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier
                                        .border(1.dp, Color.Gray, RoundedCornerShape(25.dp))
                                        .background(
                                            if (isSearchFieldFocused.value)
                                                Color.Gray.copy(alpha = 0.2f)
                                            else
                                                Color.Gray.copy(alpha = 0.3f)
                                        )
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // The hint is drawn beneath innerTextField in the same Box. It
                                    // disappears as soon as any character is entered, including a
                                    // space.
                                    if (searchQuery.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.common_search_hint),
                                            color = Color.LightGray,
                                            fontSize = 12.sp
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )
                        
                        // The spinner shows only once the trimmed query has 3 or more characters,
                        // the same threshold as the message below. Keep both in sync. For example,
                        // with " ab " the trimmed length is 2, so there is no spinner even while
                        // isSearching is true.
                        if (isSearching && searchQuery.trim().length >= 3) {
                            Spacer(Modifier.width(8.dp))
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color.Yellow,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                    
                    // Mensaje de caracteres insuficientes
                    if (searchQuery.isNotEmpty() && searchQuery.trim().length < 3) {
                        // Whitespace-only input is not empty but trims to length 0. For "   " the
                        // message is shown with the values (3, 0).
                        Text(
                            text = stringResource(
                                R.string.common_search_min_chars, 
                                3, 
                                searchQuery.trim().length
                            ),
                            color = Color.Yellow,
                            fontSize = 9.sp,
                            modifier = Modifier.padding(start = 12.dp, top = 4.dp)
                        )
                    }
                }
            } else {
                // ═════════════════════════════════════════════════════════
                // MODO BÚSQUEDA INACTIVA: BOTÓN DE BÚSQUEDA
                // ═════════════════════════════════════════════════════════
                Surface(
                    onClick = {
                        onSearchQueryChanged("")
                        hasGainedInitialFocus.value = false
                        isSearchOpening.value = true
                        onSearchVisibilityChanged(true)
                    },
                    modifier = Modifier
                        .pointerInput(Unit) {
                            // The block is keyed on Unit, so isPhoneOrTablet is read only when the
                            // gesture handler starts. On TV no tap detector is installed, and only
                            // the Surface's onClick reacts.
                            if (isPhoneOrTablet) {
                                // These are the same steps as onClick. The query is cleared first
                                // so that leaving the new field without typing closes it again.
                                detectTapGestures(
                                    onTap = {
                                        onSearchQueryChanged("")
                                        hasGainedInitialFocus.value = false
                                        isSearchOpening.value = true
                                        onSearchVisibilityChanged(true)
                                    }
                                )
                            }
                        }
                        .onFocusChanged { isSearchBoxFocused.value = it.isFocused },
                    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(25.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color.Gray.copy(alpha = 0.2f),
                        pressedContainerColor = Color.Gray.copy(alpha = 0.3f)
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                    border = ClickableSurfaceDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(2.dp, Color.Yellow),
                            shape = RoundedCornerShape(25.dp)
                        ),
                        border = Border(
                            border = BorderStroke(1.dp, Color.Gray),
                            shape = RoundedCornerShape(25.dp)
                        )
                    )
                ) {
                    // This inner background sits on top of the Surface's own focused colour. It
                    // lightens on focus together with the yellow border and the 1.05 scale.
                    Box(
                        modifier = Modifier
                            .background(
                                if (isSearchBoxFocused.value)
                                    Color.Gray.copy(alpha = 0.5f)
                                else
                                    Color.Gray.copy(alpha = 0.7f)
                            )
                            .padding(4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.common_search_label),
                            color = Color.White,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        
            // This fixed gap separates the search control and the Home button in both search
            // modes.
            Spacer(Modifier.width(11.dp))
        
            // ═══════════════════════════════════════════════════════════════
            // BOTÓN HOME
            // ═══════════════════════════════════════════════════════════════
            Surface(
                onClick = {
                    navigateToMainMenu(activity ?: context)
                },
                modifier = Modifier
                    .pointerInput(Unit) {
                        // As with the search button, the tap detector is installed only on phones
                        // and tablets. The key is Unit, so isPhoneOrTablet is not re-read later.
                        if (isPhoneOrTablet) {
                            detectTapGestures(
                                onTap = {
                                    navigateToMainMenu(activity ?: context)
                                }
                            )
                        }
                    }
                    .onFocusChanged { isTopBarFocused.value = it.isFocused },
                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(25.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = Color.Transparent,
                    focusedContainerColor = Color.Gray.copy(alpha = 0.2f),
                    pressedContainerColor = Color.Gray.copy(alpha = 0.3f)
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
                border = ClickableSurfaceDefaults.border(
                    focusedBorder = Border(
                        border = BorderStroke(2.dp, Color.Yellow),
                        shape = RoundedCornerShape(25.dp)
                    ),
                    border = Border(
                        border = BorderStroke(1.dp, Color.Gray),
                        shape = RoundedCornerShape(25.dp)
                    )
                )
            ) {
                // This is driven by isTopBarFocused, which is updated only by this Home Surface's
                // focus changes.
                Box(
                    modifier = Modifier
                        .background(
                            if (isTopBarFocused.value)
                                Color.Gray.copy(alpha = 0.5f)
                            else
                                Color.Gray.copy(alpha = 0.7f)
                        )
                        .padding(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Home,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }
    }
}
