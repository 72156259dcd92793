/*
 * Draws the splash screen as one centred column: the animated orb, the logo mark, the app name and
 * a tagline, with fixed spacers between them. It takes only a modifier and holds no state or
 * timing of its own, so how long it stays on screen is up to the caller.
 */
package id.valviria.ai.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.valviria.ai.ui.components.AnimatedOrb
import id.valviria.ai.ui.components.ValviriaLogoMark
import id.valviria.ai.ui.theme.ValviriaColors

/** Splash: orb beranimasi dan nama aplikasi, tampil sebentar sebelum Beranda. */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // At 220dp the orb is the largest element, and the logo and text stack below it with 18dp
        // and 12dp gaps.
        AnimatedOrb(diameter = 220.dp)
        Spacer(Modifier.height(18.dp))
        ValviriaLogoMark(markSize = 48.dp)
        Spacer(Modifier.height(12.dp))
        Text("VALVIRIA AI", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        Text("Kecerdasan Buatan Pribadi", color = ValviriaColors.TextMuted, fontSize = 13.sp)
    }
}
